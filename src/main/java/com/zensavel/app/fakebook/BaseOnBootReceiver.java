package com.zensavel.app.fakebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the broadcasts of the manifest and hands the boot completion on to onDeviceBoot.
 */
public abstract class BaseOnBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			onDeviceBoot(context);
		}
	}

	protected abstract void onDeviceBoot(Context context);
}
