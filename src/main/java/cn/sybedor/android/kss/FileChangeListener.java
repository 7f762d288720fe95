package cn.sybedor.android.kss;

public interface FileChangeListener {
	/**
	 * 文件变化回调
	 * @param rootPath 文件所在根目录
	 * @param path 文件路径
	 */
    public void OnFileChanged(String rootPath, String path);
    
}
