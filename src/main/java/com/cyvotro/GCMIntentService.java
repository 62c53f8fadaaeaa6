/*
 * Turns incoming Google Cloud Messaging intents into status-bar notifications. onHandleIntent
 * keeps only regular data messages and hands their "msg" extra to sendNotification.
 * sendNotification splits off a two-character type prefix, builds the text from the first argument
 * and a string resource, and picks a numeric type. It then creates the shared JouleeatDB in
 * JouleeatGlobal if needed, reads the active account, and posts a notification that opens
 * TabActivity with that account's user ID. The type number is also the notification ID, so each
 * message type occupies one notification slot.
 */
package com.cyvotro;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cyvotro.account.Account;
import com.cyvotro.utils.JouleeatDB;
import com.cyvotro.utils.JouleeatGlobal;
import com.cyvotro.views.TabActivity;

import java.util.StringTokenizer;

public class GCMIntentService extends IntentService
{
    private NotificationManager mNotificationManager;
    /**
     * Type codes chosen from the message prefix. The chosen code is also passed to notify() as the
     * ID, so a new message of one type replaces a still-shown notification of that same type,
     * while different types stack.
     */
    final static int NOTI_FOLLOW_UPLOAD = 1;
    final static int NOTI_BUY = 2;
    final static int NOTI_LIKE = 4;
    final static int NOTI_FOLLOW = 8;
    final static int NOTI_MISSION_NOTI = 16;
    final static int NOTI_NOTICE = 32;
    final static int NOTI_EXPIRE = 34;
    final static int NOTI_REFUND = 35;
    final static int NOTI_SELECT = 36;
    final static int NOTI_APPLY = 38;
    
    public static final String TAG = "GCM Demo";
    private static final String tag = "jouleeat";
    static final String REGIST_URL = "https://app.example/mobile/xml/regist_token.php";
    private static final String PROJECT_ID = "YOUR_GCM_SENDER_ID";
    private static final String REGIST_TOKEN = "regist_token";
    private static final String REGIST_RESULT = "result";
    
    public GCMIntentService(String name) {
        super(name);
    }

    public GCMIntentService() {
        super("GcmIntentService");
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. Send-error and
     * deleted-messages notices are dropped, and only MESSAGE_TYPE_MESSAGE reaches
     * sendNotification.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that
             * GCM will be extended in the future with new message types, just
             * ignore any message types you're not interested in, or that you
             * don't recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
             .equals(messageType)) {
                // ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED_MESSAGES
            .equals(messageType)) {
                // ignored
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
            .equals(messageType)) {
                // Post notification of received message.
                Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
                Log.i(TAG, "Received: " + extras.get("msg"));
                sendNotification((String) extras.get("msg"));
            }
        }
    }

    private void sendNotification(String messageData)
    {
        // Message format: two-character type prefix ("@U", "@B", ...) followed by "@@"-separated arguments
        String MSG = null;

        int nNotiType = 0;
        String strHead = messageData.substring(0, 2);
        String strBody = messageData.substring(2);



        // StringTokenizer treats each '@' as a separate delimiter character, so "@@", a single "@"
        // and runs of them all split the same way, and empty tokens are never returned; for
        // example "@LAlice@@12" gives head "@L", body "Alice@@12" and tokens "Alice" and "12".
        StringTokenizer st = new StringTokenizer(strBody,"@@");


        // Only the first token is used. With an empty body ARG is null, and the sender-name
        // branches below would then start the text with "null".
        String ARG = st.hasMoreTokens() ? st.nextToken() : null;
        if( ARG != null ) Log.d(tag	, "ARG "+ " : " + ARG);

        // startsWith on the two-character head compares the whole head. The first five types put
        // ARG in front of the resource text ("@LAlice@@12" gives "Alice " plus LikeNotification),
        // and the rest show only the resource text. An unknown prefix leaves nNotiType at 0 and
        // MSG null.
        if(strHead.startsWith("@U"))
        {
            Log.d(tag	, "NOTI_FOLLOW_UPLOAD");
            nNotiType = NOTI_FOLLOW_UPLOAD;
            MSG = ARG + " " + this.getResources().getString(R.string.FollowingUploadedNotification);
        }
        else if(strHead.startsWith("@B"))
        {
            Log.d(tag	, "NOTI_BUY");
            nNotiType = NOTI_BUY;
            MSG = ARG + " " + this.getResources().getString(R.string.BuyNotification);
        }
        else if(strHead.startsWith("@L"))
        {
            Log.d(tag	, "NOTI_LIKE");
            nNotiType = NOTI_LIKE;
            MSG = ARG + " " + this.getResources().getString(R.string.LikeNotification);
        }
        else if(strHead.startsWith("@F"))
        {
            Log.d(tag	, "NOTI_FOLLOW");
            nNotiType = NOTI_FOLLOW;
            MSG = ARG + " " + this.getResources().getString(R.string.FollowNotification);
        }

        else if(strHead.startsWith("@M"))
        {
            Log.d(tag	, "NOTI_MISSION_NOTI");
            nNotiType = NOTI_MISSION_NOTI;
            MSG = ARG + " " + this.getResources().getString(R.string.MissionNotification);
        }
        else if(strHead.startsWith("@N"))
        {
            Log.d(tag	, "NOTI_NOTICE");
            nNotiType = NOTI_NOTICE;
            MSG = this.getResources().getString(R.string.NoticeNotification);
        }
        else if(strHead.startsWith("@E"))
        {
            Log.d(tag	, "NOTI_EXPIRE");
            nNotiType = NOTI_EXPIRE;
            MSG = this.getResources().getString(R.string.ExpireNotification);
        }
        else if(strHead.startsWith("@R"))
        {
            Log.d(tag	, "NOTI_REFUND");
            nNotiType = NOTI_REFUND;
            MSG = this.getResources().getString(R.string.RefundNotification);
        }
        else if(strHead.startsWith("@S"))
        {
            Log.d(tag	, "NOTI_SELECT");
            nNotiType = NOTI_SELECT;
            MSG = this.getResources().getString(R.string.SelectedNotification);
        }
        else if(strHead.startsWith("@A"))
        {
            Log.d(tag	, "NOTI_APPLY");
            nNotiType = NOTI_APPLY;
            MSG = this.getResources().getString(R.string.ApplyNotification);
        }
        // JouleeatGlobal.jDB is shared and may already be set elsewhere; it is created here only
        // when it is still null.
        if (JouleeatGlobal.jDB == null) JouleeatGlobal.jDB = new JouleeatDB(this);

        Account account = JouleeatGlobal.jDB.getActiveAccount();

        Intent intent = new Intent(this, TabActivity.class);
        intent.putExtra("userid", account.UserID);
        intent.putExtra("from_noti", "1");
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // whose extras are overwritten by the latest call, so tapping an older notification still
        // delivers the newest user ID.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        CharSequence title = "Cyvotro";
        CharSequence ticker = MSG;
        CharSequence text = MSG;

        Notification notification = new Notification(R.drawable.ic_launcher, ticker,
                System.currentTimeMillis());
        notification.setLatestEventInfo(this, title, text, contentIntent);
        // Sound, lights and vibration use the device defaults, OR-ed in so bits already set are
        // kept.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        // FLAG_AUTO_CANCEL removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Converting the int to a string and back yields nNotiType unchanged, e.g. 8 for "@F".
        int NOTI_ID = Integer.parseInt(String.valueOf(nNotiType));
        Log.d(tag	, "NOTI ID " + NOTI_ID);
        nm.notify(NOTI_ID, notification);
    }
}
