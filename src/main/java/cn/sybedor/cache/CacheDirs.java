/*
 * Builds per-guid cache paths under a livespace folder. It uses external storage when that is
 * mounted and the app's internal cache otherwise. The context comes from the static setContext,
 * which the application calls only in its main process. getCacheDir needs that context and creates
 * the directory on demand; getFileName is a standalone path helper.
 */
package cn.sybedor.cache;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import cn.sybedor.skyworth.R;

import java.io.File;

public class CacheDirs {

    private static CacheDirs instance = null;
    private static Context context;

    /**
     * Created lazily. The object holds no state of its own, because the context is static.
     */
    public static CacheDirs getInstance() {
        if (instance == null) {
            instance = new CacheDirs();
        }
        return instance;
    }

    private CacheDirs() {
    }

    public static void setContext(Context appContext) {
        context = appContext;
    }

    /**
     * Examples: "/a/b/" strips the trailing slash and recurses on "/a/b", giving "b". "/" gives
     * "". "abc" has no slash, so index is -1 and the whole string is returned.
     */
    public static String getFileName(String path) {

        if (TextUtils.isEmpty(path)) {
            return "";
        }

        int strLen = path.length();
        int index = path.lastIndexOf("/");

        // path以分隔符结束
        if (strLen - 1 == index) {
            // 根目录没有name,返回空
            if (strLen == 1) {
                return "";
            }

            // 递归
            else {
                return getFileName(path.substring(0, strLen - 1));
            }
        }
        // 不以 "/" 结尾
        else {
            return path.substring(index + 1);
        }

    }

    public File getCacheFile(String fileName, String guid) {
        File f = new File(getCacheDir(guid), fileName);
        return f;
    }

    /**
     * The result has the form <external root>/<livespace>/<guid>, or <cache
     * dir>/<livespace>/<guid> when external storage is not mounted. mkdirs runs only when the path
     * is not already a directory.
     */
    public String getCacheDir(String guid) {
        String filePath = "";
        boolean sdCardExist = Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
        if (sdCardExist) {
            filePath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath()
                    + "/"
                    + context.getString(R.string.livespace)
                    + "/"
                    + guid;
        } else {
            filePath = context.getCacheDir().getAbsolutePath() + "/"
                    + context.getString(R.string.livespace) + "/" + guid;
        }
        File f = new File(filePath);
        if(!f.isDirectory()){
            f.mkdirs();
        }
        return filePath;
    }

    /**
     * Strips the cache directory prefix and keeps the leading slash: with cache dir "/x/ls/g", the
     * path "/x/ls/g/a.jpg" gives "/a.jpg". A path outside the directory, or equal to it, gives
     * null.
     */
    public File getRelativeFile(String path, String guid) {
        if (!path.startsWith(getCacheDir(guid))
                || path.length() <= getCacheDir(guid).length()) {
            return null;
        }
        return new File(path.substring(getCacheDir(guid).length()));
    }

}
