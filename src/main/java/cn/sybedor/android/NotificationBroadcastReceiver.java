/*
 * Turns backup-progress broadcasts into status-bar notifications. onReceive reads the backup_state
 * extra and picks a title, message, flag and notification id, then hands them to showNotification;
 * for some states it cancels notifications instead. Three ids are used: 1100 for ordinary
 * progress, 1101 for failures and 1102 for running out of space. Posting again under the same id
 * replaces the earlier notification, so progress updates overwrite one another.
 */
package cn.sybedor.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.sybedor.android.home.HomeActivity;
import cn.sybedor.android.kss.KssActions;
import cn.sybedor.android.kss.KssBackupService;
import cn.sybedor.android.kss.KssService;
import cn.sybedor.skyworth.R;

public class NotificationBroadcastReceiver extends BroadcastReceiver{
	private void cancelNotification(Context context, int type){
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); 
		notificationManager.cancel(type); 
	}
	
	/**
	 * The ticker text is always the auto-backup title, whatever title is passed. Only id 1101 gets
	 * a tap action that sends ACTION_BACKUP_RETRY to KssService; every other id opens
	 * HomeActivity. Both pending intents use request code 0 and FLAG_ONE_SHOT.
	 */
	private void showNotification(Context context, String title, String message, int flag, int type){
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		notification.icon = R.drawable.icon_logo_small;
		notification.tickerText = context.getString(R.string.notification_title_autobackup);
		notification.flags = flag;
		
		if(type == 1101){
            Intent intent = new Intent(context,KssService.class);
            intent.setAction(KssActions.ACTION_BACKUP_RETRY);
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            notification.setLatestEventInfo(context,title,message, pendingIntent);
            notificationManager.notify(type, notification);
		}else {
            Intent intent = new Intent(context,HomeActivity.class);    
            PendingIntent pendingIntent = PendingIntent.getActivity(context,0, intent, PendingIntent.FLAG_ONE_SHOT);
            notification.setLatestEventInfo(context, title, message, pendingIntent);
            notificationManager.notify(type, notification);
        }
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Bundle bundle = intent.getExtras();
		String title = "";
		String message = "";
		// By default the notification is ongoing, so the user cannot swipe it away, and it goes
		// under id 1100. Only states 0 and 3 keep the ongoing flag; every other path that posts
		// switches to FLAG_AUTO_CANCEL.
		int flag = Notification.FLAG_ONGOING_EVENT;
		int type = 1100;
		
		if (KssBackupService.ACTION_BACKUP_NOTIFICATION.equals(action)) {
			if (bundle.containsKey("backup_state")) {
				
				switch (bundle
						.getInt("backup_state")) {
				case 0:
					title = context.getString(R.string.notification_title_autobackup);
					message = context.getString(R.string.backup_message_start);
					break;
				// Example: with wait_task_num 4 and running_task set, the title is formatted with
				// 4 and the message names the task. It stays ongoing under 1100, so it replaces
				// the start notice.
				case 3:
					title = String.format(
							context.getString(R.string.backup_title_running),
							bundle.getInt("wait_task_num"));
					message = String
							.format(context.getString(R.string.backup_message_running),bundle.getString("running_task"));
					break;
				case 2:
				    flag = Notification.FLAG_AUTO_CANCEL;
					title = context.getString(R.string.backup_title_completed);
					message = context.getString(R.string.backup_message_completed);
					break;
				// Returns before showNotification, so this state only removes the progress
				// notification and posts nothing.
				case 5:
					cancelNotification(context, 1100);
					return;
				case 4:
				    flag = Notification.FLAG_AUTO_CANCEL;
					title = context.getString(R.string.backup_title_stop);
					message = context.getString(R.string.backup_message_stop);
					break;
				case 1:
				    flag = Notification.FLAG_AUTO_CANCEL;
					title = context.getString(R.string.backup_title_pause);
					message = context.getString(R.string.backup_message_pause);
					break;
				// Clears both the progress and the failure notifications first. It then posts
				// under its own id 1102, so later progress updates under 1100 do not replace it.
				case 6:
					cancelNotification(context, 1101);
					cancelNotification(context, 1100);
					type = 1102;
				    flag = Notification.FLAG_AUTO_CANCEL;
					title = context.getString(R.string.backup_title_overspace);
					message = context.getString(R.string.backup_message_overspace);
					break;
				// Failures go under id 1101, the only id whose tap triggers a retry in
				// showNotification. Progress updates under 1100 leave it in place.
				case 7:
					type = 1101;
				    flag = Notification.FLAG_AUTO_CANCEL;
					title = String.format(
							context.getString(R.string.backup_title_fail),
							bundle.getInt("faild_task_num"));
					message = String
							.format(context.getString(R.string.backup_message_fail),
									bundle.getString("faild_task"));
					break;
				// Unknown states still post under 1100, but with an empty title and message.
				default:
				    flag = Notification.FLAG_AUTO_CANCEL;
					break;
				}
			} else {
			    // Without backup_state, the same empty auto-cancel notification is posted.
			    flag = Notification.FLAG_AUTO_CANCEL;
			}
			showNotification(context, title, message, flag, type);
		}
	}
}
