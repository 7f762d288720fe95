/*
 * Checks that AutoBackupSettings keeps its enabled flag and backup list for each account. A fresh
 * instance for the same account reads both back, while another account gets the defaults. External
 * storage is reported mounted before any settings object is built.
 */
package cn.sybedor.android.kss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import cn.sybedor.android.utils.AccountSession;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** Backup settings are stored per account, as a Bundle of parcelables, and read back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AutoBackupSettingsTest {

    @Test
    public void settingsSurviveReloadAndStayWithTheirAccount() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        AutoBackupSettings settings = new AutoBackupSettings("a@x.com", context);
        settings.setEnabled(true);
        BackupInfo info = new BackupInfo();
        info.path = "/backup/photos";
        info.finished = true;
        settings.addOrUpdateBackup(info);

        // A second instance for the same account has to get its values from storage. Equality with
        // the finished BackupInfo therefore shows the full save-and-load round trip.
        AutoBackupSettings reloaded = new AutoBackupSettings("a@x.com", context);
        assertTrue(reloaded.isEnabled());
        assertEquals(Collections.singletonList(info), reloaded.getBackupListByState(true));

        // A different account starts disabled, which shows the flag is stored per account and not
        // globally.
        assertFalse(new AutoBackupSettings("b@x.com", context).isEnabled());
        // The session taken from the context alone holds no bundle under config_backup_user, so
        // the values were not written there.
        assertNull(AccountSession.get(context).getBundle("config_backup_user", null));
    }
}
