package com.ss.start;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the next start menu tree ready.
 */
public class ReadyService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		((StartApplication)getApplication()).prepareRoot();
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
