/*
 * Remote callback that drives the activity's one-at-a-time delete chain: each finished delete
 * posts message 3 (result has an error) or 4 to deleteHandler, then posts 5 if deleteAborted is
 * set, else calls deleteNextFile.
 */
package cn.sybedor.android.gallery;

import cn.sybedor.android.kss.ICallback;
import cn.sybedor.android.kss.Result;

class DeleteCallback extends ICallback.Stub {
    final GalleryItemActivity activity;

    DeleteCallback(GalleryItemActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void done(Result result) {// 更新正在删除到下一个
        if (result.getError() != null) {
            activity.deleteHandler.sendEmptyMessage(3);
        } else {
            activity.deleteHandler.sendEmptyMessage(4);
        }

        if (activity.deleteAborted) {
            // 已经取消
            activity.deleteHandler.sendEmptyMessage(5);
        } else {
            activity.deleteNextFile();
        }
    }
}
