package com.google.android.gms.gcm;

// Stand-in for Google Play services' GoogleCloudMessaging, only the members the app calls: it
// reads the message type that a received push intent carries.

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED_MESSAGES = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private GoogleCloudMessaging() {
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		// New object each call, unlike the real singleton.
		return new GoogleCloudMessaging();
	}

	// The "message_type" extra names the type; a push without it is a plain message.
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
