/*
 * Decides when to check for a new app version, runs the check, and keeps its settings in the
 * account session preferences. startCheck starts a CheckThread that calls performCheck.
 * performCheck builds a request describing this device and app, sends it through SybedorApi, and
 * reports through the callback whether the server offers a higher version code. shouldCheck
 * combines the time since the last recorded check with a network test, using the interval and
 * network flag written by saveCheckDuration.
 */
package cn.sybedor.android.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import cn.sybedor.android.utils.AccountSession;
import cn.sybedor.android.utils.FormatUtils;
import cn.sybedor.android.utils.NetworkUtils;
import cn.sybedor.android.utils.PrefsEditor;

import com.sybedor.client.SybedorApi;
import com.sybedor.client.model.FileMetadata2;
import com.sybedor.client.model.VersionInfo;

public class UpdateChecker {
	
	/**
	 * Fills FileMetadata2 fields by position: name holds the SDK level, path the installed version
	 * code, size the session id or an empty string, modifiedTime the channel meta-data, hash the
	 * device id, and revision the screen size as width_height.
	 */
	private static FileMetadata2 buildRequest(Context context, String sid) {
		FileMetadata2 rq = new FileMetadata2();
		// If a lookup fails, the fallbacks are SDK 9 and the largest int as the version code.
		int sdk = 9;
		int appVer = Integer.MAX_VALUE;
		try {
			sdk = Integer.valueOf(Build.VERSION.SDK);
		    PackageInfo pinfo = context.getPackageManager().getPackageInfo(
		    		context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
		    appVer = pinfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		rq.name = String.valueOf(sdk);
		rq.path = String.valueOf(appVer);
		rq.size = (sid == null)? "": sid;
		
		try {
			rq.modifiedTime = FormatUtils.getMetaData(context, "UMENG_CHANNEL");
		}catch(Exception e) {
			rq.modifiedTime = "MyChannel";
	 		e.printStackTrace();
		}
		
        try {
        	TelephonyManager telephone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
        	rq.hash = telephone.getDeviceId();
        }catch(Exception e) {
     		e.printStackTrace();
     		rq.hash = "null";
        }
        
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        rq.revision = dm.widthPixels + "_" + dm.heightPixels;
		return rq;
	}
	
	/**
	 * Always ends with exactly one callback, on the calling thread: onUpdateAvailable for a newer
	 * version, otherwise onNoUpdate, including after any failure.
	 */
	static void performCheck(Context context, String sid,
			UpdateCallback callback) {
		VersionInfo info = null;
		try {
			FileMetadata2 rq = buildRequest(context, sid);
			VersionInfo ret = new SybedorApi(null).checkUpdate(rq);
			if(ret != null && "ok".equalsIgnoreCase(ret.status)){
				// The server's version is parsed as a decimal string: 42 against an installed 41
				// gives an update, an equal or lower value gives none, and a non-numeric value
				// throws into the catch.
				int lastVerCode = Integer.parseInt(ret.version);
				int currVerCode = context.getPackageManager().getPackageInfo(
						context.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionCode;
				if(lastVerCode > currVerCode)
					info = ret;
			}
			
			// The last-check time is stored only when every earlier step succeeded, so a failed
			// check is not counted by shouldCheck.
			PrefsEditor prefsEditor = (PrefsEditor) AccountSession.getInstance(context).edit();
			prefsEditor.putLong("config_update_lastcheck", System.currentTimeMillis());
			prefsEditor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (info != null)
			callback.onUpdateAvailable(info);
		else
			callback.onNoUpdate();
	}
	
	public static void saveCheckDuration(Context context, long duration, boolean checkIn3G) {
		PrefsEditor prefsEditor = (PrefsEditor) AccountSession.getInstance(context).edit();
		prefsEditor.putLong("config_update_checkduration", duration)
			.putBoolean("config_update_checkwith3g", checkIn3G)
			.commit();
	}
	
	public static void startCheck(Context context, String sid, UpdateCallback callback) {
		new CheckThread(context, sid, callback).start();
	}
	
	/**
	 * When nothing is stored, lastCheck is 0, so the interval always counts as passed and only the
	 * network test decides.
	 */
	public static boolean shouldCheck(Context context) {
		AccountSession session = AccountSession.getInstance(context);
        long lastCheck = session.getLong("config_update_lastcheck", 0L);
        // defaults to one day
        long checkDurtion = session.getLong("config_update_checkduration", 86400000L);
        boolean durationReached = System.currentTimeMillis() - lastCheck > checkDurtion;
        
        boolean hasChecked3G = session.getBoolean("config_update_checkwith3g", true);
        boolean networkReached = NetworkUtils.isNetworkUsable(context, hasChecked3G, true);
        return durationReached && networkReached;
	}

}
