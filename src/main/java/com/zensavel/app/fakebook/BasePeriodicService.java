package com.zensavel.app.fakebook;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service that runs execTask on every start and can plan its own next start through the alarm
 * manager, getIntervalMS later.
 */
public abstract class BasePeriodicService extends Service {

	protected abstract long getIntervalMS();

	protected abstract void execTask();

	public abstract void makeNextPlan();

	/**
	 * Starts the concrete service class; the instance this is called on only names that class.
	 */
	public void startResident(Context context) {
		context.startService(new Intent(context, this.getClass()));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		execTask();
		return START_NOT_STICKY;
	}

	/**
	 * Sets an alarm that starts this service again after getIntervalMS.
	 */
	public void scheduleNextTime() {
		long now = System.currentTimeMillis();
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.set(AlarmManager.RTC, now + getIntervalMS(), alarmSender(this));
	}

	/**
	 * Cancels the planned start and stops the service.
	 */
	public void stopResident(Context context) {
		PendingIntent sender = alarmSender(context);
		AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		am.cancel(sender);
		sender.cancel();
		stopSelf();
	}

	private PendingIntent alarmSender(Context context) {
		return PendingIntent.getService(context, 0, new Intent(context, this.getClass()),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
