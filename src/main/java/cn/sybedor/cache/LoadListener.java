package cn.sybedor.cache;

/**
 * Callback for the end of an image load. success reports the outcome.
 */
public interface LoadListener {
    
    /**
     * 图片加载结束的提示
     * 
     * @param key the image's cache key (its sha1)
     * @param path the image's remote path
     * @param success 是否加载成功.
     */
    void onLoaded(String key, String path, boolean success); 
    
}
