/*
 * Icons follow FileBrowserHelper.getCategory, so moving an extension into another category changes
 * its icon too. isOpenableBySybedor instead matches the extension against DocType names, apart
 * from the categories.
 */
package cn.sybedor.android.filebrowser;

import android.content.Context;
import android.widget.ImageView;

import cn.sybedor.android.utils.FormatUtils;
import cn.sybedor.skyworth.R;

import com.sybedor.client.DocType;

import java.io.File;

/**
 * Picks the icon of a file from its extension, by its FileCategory.
 */
public class FileIconHelper {

    public FileIconHelper(Context context) {
    }

    public void loadIcon(File file, ImageView view) {
        view.setImageResource(getIconResource(FormatUtils.getExtension(file.getName())));
    }

    /**
     * @param ext extension without the dot, as FormatUtils.getExtension gives it
     */
    public static int getIconResource(String ext) {
        // A null category, meaning an extension no group knows, gets the generic icon.
        FileCategory category = FileBrowserHelper.getCategory(ext);
        if (category == null) {
            return R.drawable.icon_file_other;
        }
        switch (category) {
        case Picture:
            return R.drawable.icon_file_picture;
        case Music:
            return R.drawable.icon_file_music;
        case Video:
            return R.drawable.icon_file_video;
        case Apk:
            return R.drawable.icon_file_apk;
        default:
            // Doc is the only category left for the default branch.
            return R.drawable.icon_file_doc;
        }
    }

    /**
     * Whether the server's document view (ViewDocumentActivity) can show this file: its extension
     * is one of DocType.
     */
    public static boolean isOpenableBySybedor(String name) {
        String ext = FormatUtils.getExtension(name);
        for (DocType type : DocType.values()) {
            // The match is exact and case-sensitive: the extension must equal a DocType's
            // toString.
            if (type.toString().equals(ext)) {
                return true;
            }
        }
        return false;
    }
}
