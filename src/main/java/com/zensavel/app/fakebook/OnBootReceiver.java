/*
 * At device boot, calls startResident on a new FacebookPeriodicService with the receiver's
 * context.
 */
package com.zensavel.app.fakebook;

import android.content.Context;

/**
 * ブート完了のブロードキャストを受信するための{@link android.content.BroadcastReceiver}です。<br />
 * このクラスのメソッドはUIスレッドで実行されます。
 */
public class OnBootReceiver extends BaseOnBootReceiver {

    @Override
    protected void onDeviceBoot(Context context) {
        new FacebookPeriodicService().startResident(context);
    }
}
