/*
 * For each watched root, keeps a list of DirectoryObservers covering the root and every non-hidden
 * subdirectory beneath it. Observers report back through dispatchEvent. A directory created under
 * a root that is still watched gets its own observer. A file moved in or closed after writing is
 * passed, with its root, to the single FileChangeListener. unwatch and stopAll stop the observers
 * and drop their roots.
 */
package cn.sybedor.android.kss;

import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * 文件观察者管理。当文件变化发生时，通知文件变化监听器
 */
public class FileWatcherManager {
    // 事件对象为目录的标记位（inotify 的 IN_ISDIR）
    static final int ISDIR = 0x40000000;

    //监听的文件路径
    HashMap<String /* root */, List<DirectoryObserver>> watchersByRoot = new HashMap<String, List<DirectoryObserver>>();
    //文件变化监听器
    FileChangeListener listener ;
   
    /**
     * 文件观察者管理创建，要求包含一个文件变化监听器
     * @param listener 文件变化监听器
     */
    public FileWatcherManager(FileChangeListener listener){
        this.listener = listener;
    }

    /**
     * 停止所有观察者
     */
    public void stopAll(){
        if (watchersByRoot != null){
            // Stops every observer under every root, then clears the map so a later watch rescans.
            for (Map.Entry<String, List<DirectoryObserver>> shareLibEntry : watchersByRoot.entrySet()) {
                List<DirectoryObserver> list = shareLibEntry.getValue();
                for(int i = 0; i < list.size(); i ++) {
                    list.get(i).stopWatching();
                }
            }
            watchersByRoot.clear();
        }
    }

    /**
     * 文件变化调用，记录文件变化
     * @param event 文件变化动作类型
     * @param path 文件变化路径
     * @param root 文件变化路径所在根目录
     */
    public void dispatchEvent(int event, String path, String root){
        switch (event) {
        // Matched by exact value. The new observer covers only the created directory, not its
        // subdirectories. The root check ignores events that arrive after unwatch.
        case FileObserver.CREATE | ISDIR:
            // add a new watcher
            if (watchersByRoot.containsKey(root)) {
                DirectoryObserver watch = new DirectoryObserver(this,path,root);
                watchersByRoot.get(root).add(watch);
                watch.startWatching();
            }
            break;

        // Matched by exact value, so a directory moved in (MOVED_TO with ISDIR) matches neither
        // case and is ignored.
        case FileObserver.MOVED_TO:
        case FileObserver.CLOSE_WRITE:
           	if (listener!=null){
                listener.OnFileChanged(root, path);
            }
            break;

        }
    }
    
    /**
     * 添加文件夹观察者
     * 
     * @param folderPath 文件夹路径
     */
    public void watch(String folderPath) {
        // Roots are keyed by exact string, so "/a" and "/a/" count as different roots.
        if (watchersByRoot.containsKey(folderPath)) {
            // 已经在watch中
            return;
        }

        // 深度优先的方式来添加子目录的Observer
        List<DirectoryObserver> watchers = new ArrayList<DirectoryObserver>();
        Stack<String> stack = new Stack<String>();
        stack.push(folderPath);
        while (!stack.isEmpty()) {
            String path = stack.pop();

            // An observer is added even when listFiles returns null; only that directory's
            // children are skipped.
            watchers.add(new DirectoryObserver(this, path, folderPath));
            File[] files = new File(path).listFiles();
            if (files == null)
                continue;
            for (File f : files) {
                if (f.isDirectory() && !f.isHidden())
                    stack.push(f.getPath());
            }
        }

        // Observers start only after the whole tree has been collected.
        for (DirectoryObserver w : watchers) {
            w.startWatching();
        }
        if (watchersByRoot == null) {
            watchersByRoot = new HashMap<String , List<DirectoryObserver>>();
        }
        watchersByRoot.put(folderPath, watchers);
    }

    /**
     * 删除文件夹观察者
     * 
     * @param folderPath 文件夹路径
     */
    public void unwatch(String folderPath) {
        if (watchersByRoot.containsKey(folderPath)) {
        	//删除文件夹下所有文件路径
            List<DirectoryObserver> watchers = watchersByRoot.get(folderPath);
            for (int i = 0; i < watchers.size(); i++) {
                DirectoryObserver watch = watchers.get(i);
                watch.stopWatching();
            }
            watchersByRoot.get(folderPath).clear();
            //从监听管理器中删除文件夹对应文件夹下所有文件监听
            watchersByRoot.remove(folderPath);
        }
    }

}
