/*
 * Starts ReadyService on every broadcast delivered to this receiver; it reads nothing from the
 * intent and only logs that it was called.
 */
package com.ss.start;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StartReadyServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("restart", "received");
		context.startService(new Intent(context, ReadyService.class));
	}
}
