/*
 * Feeds data messages to the messaging service and checks the notification it posts. For each
 * activity value in the table, the notification's content intent must name the matching screen,
 * and the LocalDB new-data count under that row's flag must rise by one. Afterwards the test
 * checks the stored circular key, that a second studentQuery push carries its own key, and that a
 * message with no data is accepted.
 */
package com.rallenix.edu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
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
import com.rallenix.edu.fcm.MyFirebaseMessagingService;
import com.rallenix.edu.helper.LocalDB;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/** A push message posts a notification that opens its screen, and counts the new data. */
public class PushTest extends AppTest {

    @Test
    public void eachActivityValueOpensItsScreenAndCountsNewData() {
        // Each row holds the pushed activity value, the expected screen, and the LocalDB flag that
        // counts it; studentQuery and studentMessaging share the studentMessaging flag.
        Object[][] routes = {
                {"studentAttendance", UserCalendarActivity.class, "studentAttendance"},
                {"payment", FeeActivity.class, "payment"},
                {"homework", UserHomeworkActivity.class, "homework"},
                {"studentQuery", StudentQueryActivity.class, "studentMessaging"},
                {"studentCircular", UserCircularActivity.class, "circular"},
                {"dynamicContent", UserDynamicContentActivity.class, "dynamicContent"},
                {"studentMessaging", UserQueryActivity.class, "studentMessaging"},
                {"studyMaterial", UserStudyMaterialsActivity.class, "studyMaterial"},
                {"liveClass", UserLiveClassActivity.class, "liveClass"},
                {"staffCircular", StaffCircularActivity.class, "staffCircular"},
                {"staffAttendance", CalendarStaffActivity.class, "staffAttendance"}};
        // setupService creates the service and runs its onCreate, as the platform would.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Built on the service context so its counts can be read before and after each push.
        LocalDB localDB = new LocalDB(service);
        for (Object[] route : routes) {
            String flag = (String) route[2];
            // Read fresh before each push, because an earlier row that shares the flag has already
            // raised it.
            int before = localDB.getNewData(flag);
            Map<String, String> data = new HashMap<>();
            data.put("activity", (String) route[0]);
            data.put("title", "T " + route[0]);
            data.put("description", "D");
            data.put("key", "k1");
            service.onMessageReceived(new RemoteMessage(data));
            // Notification 0 is read after every push, so each push is expected to post or replace
            // the notification under that id.
            Notification notification = shadowOf(manager).getNotification(0);
            Intent open = shadowOf(notification.contentIntent).getSavedIntent();
            // The activity value is the assertion message, so a failure names its row.
            assertEquals((String) route[0], ((Class<?>) route[1]).getName(), open.getComponent().getClassName());
            assertEquals((String) route[0], before + 1, localDB.getNewData(flag));
        }
        // Key k1 from the studentCircular push is expected to be stored under circular.
        assertEquals("k1", localDB.getString("circular"));
        // a second push of a type opens its own item, not the first one's
        Map<String, String> second = new HashMap<>();
        second.put("activity", "studentQuery");
        second.put("key", "k2");
        service.onMessageReceived(new RemoteMessage(second));
        assertEquals("k2", shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent().getStringExtra("key"));
        // a push without an activity is taken without a crash
        service.onMessageReceived(new RemoteMessage(new HashMap<>()));
    }
}
