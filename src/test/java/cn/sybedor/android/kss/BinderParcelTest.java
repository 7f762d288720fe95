package cn.sybedor.android.kss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Parcel;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** What services hand back and what the backup settings store must survive a real Parcel. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BinderParcelTest {

    @Test
    public void callbackResultCrossesProxyToStub() throws Exception {
        final List<Result> got = new ArrayList<Result>();
        ICallback proxy = new ICallback.Stub.Proxy(new ICallback.Stub() {
            public void done(Result result) {
                got.add(result);
            }
        });
        UserInfo info = new UserInfo();
        info.update(7, "a@b.cn", 100, 1000, 250, 0);
        Result ok = new Result();
        ok.setResult(info);
        ok.getBundle().putString("url", "http://s/x");
        Result failed = new Result();
        failed.setError(new FileNotFoundException("/gone"));

        proxy.done(ok);
        proxy.done(null);
        proxy.done(failed);

        assertEquals(3, got.size());
        UserInfo back = (UserInfo) got.get(0).getResult();
        assertEquals("http://s/x", got.get(0).getBundle().getString("url"));
        assertEquals("a@b.cn", back.getAccount());
        assertEquals(7, back.getUserId());
        assertEquals(100, back.getMaxUploadSize());
        assertEquals(1000, back.getTotalSpace());
        assertEquals(250, back.getUsedSpace());
        assertNull(got.get(1));
        assertEquals("/gone", got.get(2).getError().getMessage());
    }

    @Test
    public void backupInfoIsFoundByPathAfterParcelling() {
        BackupInfo camera = new BackupInfo();
        camera.path = "/sdcard/DCIM/Camera";
        camera.name = "Camera";
        camera.isDefault = true;
        camera.addFolder = true;
        Bundle settings = new Bundle();
        settings.putParcelableArrayList("extra_info", new ArrayList<BackupInfo>(List.of(camera)));

        Parcel p = Parcel.obtain();
        settings.writeToParcel(p, 0);
        p.setDataPosition(0);
        Bundle stored = p.readBundle(BackupInfo.class.getClassLoader());
        p.recycle();
        ArrayList<BackupInfo> list = stored.getParcelableArrayList("extra_info");

        BackupInfo copy = list.get(0);
        assertEquals("Camera", copy.name);
        assertTrue(copy.isDefault && copy.addFolder && !copy.finished);
        BackupInfo same = new BackupInfo();
        same.path = camera.path;
        assertTrue(list.contains(same));
        assertEquals(0, list.indexOf(same));
        assertTrue(list.remove(same));
        assertFalse(list.contains(camera));
    }
}
