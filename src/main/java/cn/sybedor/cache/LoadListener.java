package cn.sybedor.cache;

/**
 * Callback for the end of an image load. success reports the outcome.
 */
public interface LoadListener {
    
    /**
     * 图片加载结束的提示
     * 
     * @param KssUrl
     * @param imGuid 对应图片的guid
     * @param success 是否加载成功.
     */
    void onLoaded(String KssUrl, String imGuid, boolean success); 
    
}
