package com.cyvotro;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Receives a GCM push (com.google.android.c2dm.intent.RECEIVE, registered in the manifest) and
 * hands the same intent to GCMIntentService, which reads its message type and posts the
 * notification.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Setting the component makes the intent explicit, so it starts GCMIntentService in this
		// package instead of being resolved by its action.
		ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
		context.startService(intent.setComponent(comp));
	}
}
