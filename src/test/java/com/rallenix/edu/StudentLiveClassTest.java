/*
 * Checks the live-class list a parent opens from the dashboard for batch b1, where k1 carries a
 * meeting url and k2 a video id. setClasses puts both entries before each test, and classes()
 * signs in, taps the live-class card and returns the list of the screen it starts. START CLASS
 * must start an ACTION_VIEW intent for the url. With Robolectric's activity check turned on, the
 * same tap must end in a toast instead. The video button must open ActivityClassroom, and a push
 * message delivered before sign-in must leave no liveClass value in LocalDB once the list is
 * shown.
 */
package com.rallenix.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.activity.ActivityClassroom;
import com.rallenix.edu.activity.UserDashboardActivity;
import com.rallenix.edu.activity.UserLiveClassActivity;
import com.rallenix.edu.fcm.MyFirebaseMessagingService;
import com.rallenix.edu.helper.LocalDB;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** The student's live classes and a class's video. */
public class StudentLiveClassTest extends AppTest {

    @Before
    public void setClasses() throws Exception {
        put(C + "batch/classroom/b1", "{\"k1\":{\"title\":\"Physics live\",\"description\":\"Optics\",\"date\":1000,\"url\":\"https://meet.example/physics\"},"
                + "\"k2\":{\"title\":\"Maths recap\",\"description\":\"Algebra\",\"date\":2000,\"video\":\"vid42\"}}");
    }

    /**
     * Signs in a parent linked to s1 of DEMO, taps the live-class card and gives the RecyclerView
     * of the live-class screen.
     */
    private RecyclerView classes() throws Exception {
        String email = "parent@live.example";
        put("user/" + account(email) + "/students/s1", "\"DEMO\"");
        UserDashboardActivity home = signIn(email, UserDashboardActivity.class);
        click(home, R.id.cardViewLiveClass);
        return follow(home, UserLiveClassActivity.class).findViewById(R.id.recyclerView);
    }

    @Test
    public void startClassOpensTheClassLink() throws Exception {
        RecyclerView list = classes();
        assertEquals(2, list.getAdapter().getItemCount());
        // Row 0 is k1, the entry with a url, so its button reads START CLASS.
        TextView start = row(list, 0).findViewById(R.id.buttonResponse);
        assertEquals("START CLASS", start.getText().toString());
        start.performClick();
        // The list's context is the live-class activity, so the cast yields the activity whose
        // started intent is checked.
        Intent link = nextIntent((UserLiveClassActivity) list.getContext());
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://meet.example/physics", link.getDataString());
        // a link that no installed app opens is told, not thrown
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        start.performClick();
        assertEquals("unable to open link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoOpensTheClassroomPlayer() throws Exception {
        RecyclerView list = classes();
        // Row 1 is k2, which has a video id instead of a url; its play button opens the classroom
        // player.
        row(list, 1).findViewById(R.id.ImageButtonYoutubePlay).performClick();
        ActivityClassroom classroom = follow((UserLiveClassActivity) list.getContext(), ActivityClassroom.class);
        // The classroom screen's toolbar carries the class title.
        assertEquals("Maths recap", ((Toolbar) classroom.findViewById(R.id.toolbar)).getTitle().toString());
        ViewGroup player = classroom.findViewById(R.id.youTubePlayerView);
        // The player view's first child is a text view naming the id vid42 and reporting it as
        // playing.
        assertEquals("Video: vid42 (playing)", ((TextView) player.getChildAt(0)).getText().toString());
    }

    @Test
    public void notifiedClassIsTakenForTheHighlight() throws Exception {
        // Data of a liveClass notification for k2, with the title and description the list also
        // shows.
        Map<String, String> data = new HashMap<>();
        data.put("activity", "liveClass");
        data.put("key", "k2");
        data.put("title", "Maths recap");
        data.put("description", "Algebra");
        // Robolectric creates the messaging service and the message is handed straight to
        // onMessageReceived, before any screen is open.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        RecyclerView list = classes();
        // Once the list has been shown, LocalDB holds no liveClass value, so the notified key has
        // been taken for the highlight.
        assertNull(new LocalDB(list.getContext()).getString("liveClass"));
    }
}
