package cn.sybedor.android.kss;

import android.os.FileObserver;

/**
 * 文件夹观察者
 */
class DirectoryObserver extends FileObserver {
    final FileWatcherManager manager ;
    String path;
    String rootPath;

    /**
     * 构造函数
     * @param manager 文件观察者管理类
     * @param path 文件夹路径
     * @param rootPath 文件所在根目录
     */
    public DirectoryObserver(FileWatcherManager manager , String path, String rootPath) {
        // ISDIR in the mask makes directory creation arrive as CREATE | ISDIR, which dispatchEvent
        // matches.
        super(path,
                FileWatcherManager.ISDIR | CREATE | MOVED_TO | CLOSE_WRITE);
        this.manager = manager ;
        this.path = path;
        this.rootPath = rootPath;
    }

    /**
     * 处理文件变化
     * 
     * @param event 文件变化动作类型
     * @param name 文件名称
     */
    @Override
    public void onEvent(int event, String name) {
        // Events without a name are ignored. Otherwise the full path is the directory plus "/"
        // plus the name.
        if (name != null) {
        	manager.dispatchEvent(event, this.path + "/" + name,rootPath) ;
        }
    }

}
