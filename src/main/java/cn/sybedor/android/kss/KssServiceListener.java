/*
 * Declares hooks for service create and destroy, received actions, login, logout, account deletion
 * and current-account changes, network changes and user-data clearing. getNeedHandleAction takes a
 * set of action strings, and needKeepService and computeUserDataSize return longs.
 */
package cn.sybedor.android.kss;

import android.content.Intent;

import java.util.Set;

public interface KssServiceListener {
	void getNeedHandleAction(Set<String> actions);

	void onCreate();

	void onReceiveAction(Intent data);

	void onLogined(String account);

	void onLogout(String account);

	void onDeleteAccount(String account);

	void onClearUserData(String currentAccount, boolean serviceCache);

	long needKeepService();

	void onNetChanged();

	long computeUserDataSize(String currentAccount);

	void onDataCleared(String currentAccount);

	void onCurrentAccountChanged(String oldAccount, String newAccount);

	void onDestroy();
}
