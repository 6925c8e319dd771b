/*
 * Turns each incoming FCM data message into a local notification. The "activity" field picks the
 * target screen. Most branches record the type in LocalDB, some also store the item key, and most
 * pass the key as an intent extra before calling showNotification with a per-type code. The
 * context, bundle and LocalDB fields are rebuilt at the start of every message, and
 * showNotification depends on context having been set there. Every notification is posted with id
 * 0.
 */
package com.rallenix.edu.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.rallenix.edu.R;
import com.rallenix.edu.activity.CalendarStaffActivity;
import com.rallenix.edu.activity.FeeActivity;
import com.rallenix.edu.activity.StaffCircularActivity;
import com.rallenix.edu.activity.StudentQueryActivity;
import com.rallenix.edu.activity.UserCalendarActivity;
import com.rallenix.edu.activity.UserCircularActivity;
import com.rallenix.edu.activity.UserDynamicContentActivity;
import com.rallenix.edu.activity.UserHomeworkActivity;
import com.rallenix.edu.activity.UserLiveClassActivity;
import com.rallenix.edu.activity.UserQueryActivity;
import com.rallenix.edu.activity.UserStudyMaterialsActivity;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private Context context;
    /**
     * Analytics parameters; each message puts its activity value under CONTENT_TYPE.
     */
    private Bundle bundle;
    private LocalDB localDB;
    private static final String NOTIFICATION_KEY = "key";
    private static final String NOTIFICATION_KEY_STATUS = "status";
    private static final String NOTIFICATION_KEY_AMOUNT = "amount";
    private static final String NOTIFICATION_KEY_STUDENT_ID = "studentid";
    private static final String NOTIFICATION_KEY_TITLE = "title";
    private static final String NOTIFICATION_KEY_DESCRIPTION = "description";
    private static final String NOTIFICATION_KEY_TYPE = "type";

    private static final String VALUE_ATTENDANCE = "attendance";
    private static final String VALUE_PAYMENT = "payment";
    private static final String VALUE_MESSAGE = "message";


    /**
     * Each value is passed to showNotification as the PendingIntent request code; 800 is used by
     * both the studentQuery and studentMessaging branches.
     */
    private static final int CODE_STUDENT_ATTENDANCE = 100;
    private static final int CODE_PAYMENT = 200;
    private static final int CODE_SCORE = 300;
    private static final int CODE_MESSAGE = 400;
    private static final int CODE_STUDY_MATERIAL = 500;
    private static final int CODE_LIVE_CLASS = 501;
    private static final int CODE_HOMEWORK = 600;
    private static final int CODE_CIRCULAR = 700;
    private static final int CODE_STUDENT_MESSAGING = 800;
    private static final int CODE_CAREER = 900;
    private static final int CODE_DYNAMIC_CONTENT = 610;
    private static final int CODE_STAFF_CIRCULAR = 601;
    private static final int CODE_STAFF_MESSAGING = 602;
    private static final int CODE_STAFF_ATTENDANCE = 603;
    /**
     * Obtained when the service object is created, so it is available before the first message.
     */
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    private FirebaseAnalytics firebaseAnalytics;

    private static final String VALUE_CLASSUPDATE = "classupdate",
            VALUE_SCORE = "score",
            VALUE_BULLETIN = "bulletin";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Rebuilt for every message, so nothing from an earlier message carries over in these
        // fields.
        bundle = new Bundle();
        context = MyFirebaseMessagingService.this;
        localDB = new LocalDB(context);
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // Map.get returns null for absent keys, so title, description and key may each be null in
        // the branches below.
        Map<String, String> data = remoteMessage.getData();
        MyUtils.logThis("Notification received notification data = " + data.toString());
        // The route comes from "activity", not NOTIFICATION_KEY_TYPE; a missing value goes to the
        // default case.
        String type = data.get("activity");
        String title = data.get("title");
        String description = data.get("description");
        String key = data.get("key");
        // Breadcrumb for Crashlytics so that later crash reports include the last message's
        // fields.
        crashlytics.log("snap activity=" + type + " , title=" + title + " , description=" + description + " , key=" + key);
        String studentId, status, amount;
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        Intent intent;
        // Switching on a null String throws NullPointerException, hence the mapping of null to "".
        switch (type == null ? "" : type) {
            case "studentAttendance":
                intent = new Intent(context, UserCalendarActivity.class);
                localDB.setNewData("studentAttendance");
                showNotification(title, description, title, description, CODE_STUDENT_ATTENDANCE, intent);
                break;

            case "payment":
                studentId = data.get(NOTIFICATION_KEY_STUDENT_ID);
                status = data.get(NOTIFICATION_KEY_STATUS);
                amount = data.get(NOTIFICATION_KEY_AMOUNT);
                MyUtils.logThis("description = " + description);
                intent = new Intent(context, FeeActivity.class);
                localDB.setNewData(VALUE_PAYMENT);
                // Both big fields are null, so a payment notification never gets the expanded text
                // style, only the collapsed title and text.
                showNotification(title, description, null, null, CODE_PAYMENT, intent);
                break;

            case "homework":
                intent = new Intent(context, UserHomeworkActivity.class);
                intent.putExtra("key", key);
                localDB.setNewData("homework");
                localDB.setString("homework", key);
                // The collapsed form shows the fixed heading "New Homework"; the sender's title
                // appears only as the expanded heading.
                showNotification("New Homework", description, title, description, CODE_HOMEWORK, intent);
                break;

            case "studentQuery":
                intent = new Intent(context, StudentQueryActivity.class);
                intent.putExtra("key", key);
                // A student query records under "studentMessaging", the same LocalDB names the
                // studentMessaging branch writes.
                localDB.setNewData("studentMessaging");
                localDB.setString("studentMessaging", key);
                showNotification("New Query", description, title, description, CODE_STUDENT_MESSAGING, intent);
                break;

            case "studentCircular":
                intent = new Intent(context, UserCircularActivity.class);
                intent.putExtra("key", key);
                localDB.setNewData("circular");
                localDB.setString("circular", key);
                // Here the collapsed text is the title, and the description appears only in the
                // expanded form.
                showNotification("New Circular", title, title, description, CODE_CIRCULAR, intent);
                break;

            case "dynamicContent":
                intent = new Intent(context, UserDynamicContentActivity.class);
                intent.putExtra("key", key);
                // The key goes out as an extra but is not written to LocalDB, unlike most other
                // branches.
                localDB.setNewData("dynamicContent");
                showNotification("New Article", description, title, description, CODE_DYNAMIC_CONTENT, intent);
                break;

            case "studentMessaging":
                intent = new Intent(context, UserQueryActivity.class);
                intent.putExtra("key", key);
                localDB.setNewData("studentMessaging");
                localDB.setString("studentMessaging", key);
                showNotification(title, description, title, description, CODE_STUDENT_MESSAGING, intent);
                break;

            case "studyMaterial":
                intent = new Intent(context, UserStudyMaterialsActivity.class);
                intent.putExtra("key", key);
                localDB.setNewData("studyMaterial");
                localDB.setString("studyMaterial", key);
                showNotification("New Study Material", description, title, description, CODE_STUDY_MATERIAL, intent);
                break;
            case "liveClass":
                intent = new Intent(context, UserLiveClassActivity.class);
                intent.putExtra("key", key);
                localDB.setNewData("liveClass");
                localDB.setString("liveClass", key);
                showNotification("Live Class", description, title, description, CODE_LIVE_CLASS, intent);
                break;

            case "staffCircular":
                intent = new Intent(context, StaffCircularActivity.class);
                intent.putExtra("key", key);
                localDB.setNewData("staffCircular");
                localDB.setString("staffCircular", key);
                showNotification("New Circular", title, title, description, CODE_STAFF_CIRCULAR, intent);
                break;
            case "staffAttendance":
                // No key extra is attached, so the opened calendar gets only the class target.
                intent = new Intent(context, CalendarStaffActivity.class);
                localDB.setNewData("staffAttendance");
                showNotification(title, description, title, description, CODE_STAFF_ATTENDANCE, intent);
                break;
            default:
                MyUtils.logThis("MyFirebaseMessagingService => invalid notification");
                break;
        }


    }


    /**
     * Builds and posts one notification on channel "edu". The expanded text style is applied only
     * when both bigTitle and bigText are non-null; for example, a homework message with no
     * description gets no expanded style.
     */
    private void showNotification(String title, String content, String bigTitle, String bigText, int notificationCode, Intent intent) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), "edu");
        // The code is the request code, so each type has its own PendingIntent; a type sent again
        // updates it with the new extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.ic_notification_icon);
        builder.setContentTitle(title);
        builder.setContentText(content);
        // Priority applies before Android O; from O on, the channel importance set below governs
        // instead.
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        if (bigTitle != null && bigText != null) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(bigTitle);
            // Overrides ContentText in the big form of the template.
            bigTextStyle.bigText(bigText);
            builder.setStyle(bigTextStyle);
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Re-creating a channel with an existing id does not change its importance, so this
            // call on every message keeps the first settings.
            NotificationChannel notificationChannel = new NotificationChannel("edu", "edu", importance);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId("edu");
        }
        // The fixed id 0 means each new notification replaces any earlier one from this service
        // that is still shown.
        notificationManager.notify(0, builder.build());


    }


}
