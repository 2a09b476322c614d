/*
 * Schedules a repeating wake-up alarm that broadcasts to this receiver. Each broadcast fetches a
 * text list over HTTP on a new thread and, when the list is not blank, posts it as a notification.
 * initAlarm should run only after DelayTimeSeed is set, because that value is both the first delay
 * and the interval.
 */
package com.cn.garrania.alarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cn.garrania.jallano.uc.R;
import com.cn.utils.HttpUtil;

/**
 * 定时提醒：每DelayTimeSeed毫秒从服务器取一次提醒列表，以通知栏消息显示
 */
@SuppressWarnings("deprecation")
public class MyAlarm extends BroadcastReceiver {
	/** 两次提醒的间隔（毫秒），来自serverVersions.xml的alarmDelayTime */
	public static long DelayTimeSeed = 0;
	/** 提醒列表地址，来自serverVersions.xml的alarmListUrl */
	public static String ALARM_LIST_URL = "";

	public static void initAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, MyAlarm.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		// The same request code and Intent yield the same PendingIntent on every call, so
		// AlarmManager replaces an earlier alarm instead of adding another.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + DelayTimeSeed, DelayTimeSeed, pi);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final Context app = context.getApplicationContext();
		// The list URL is read from the "app" preferences, not from ALARM_LIST_URL.
		final String url = app.getSharedPreferences("app", Context.MODE_PRIVATE).getString("alarmListURL", "");
		// The HTTP call runs off the main thread, and the application context is captured because
		// it outlives this receive call.
		new Thread(new Runnable() { public void run() {
			String text = HttpUtil.get(url, "");
			Log.i("MyAlarm", "alarm list: " + text);
			if (text != null && text.trim().length() > 0) {
				// The fixed notification id 1 means each new list replaces the previous
				// notification.
				Notification n = new Notification.Builder(app)
						.setSmallIcon(android.R.drawable.ic_dialog_info)
						.setContentTitle(app.getString(R.string.app_name))
						.setContentText(text.trim())
						.setAutoCancel(true)
						.build();
				((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, n);
			}
		}}).start();
	}
}
