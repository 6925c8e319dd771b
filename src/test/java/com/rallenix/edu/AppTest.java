package com.rallenix.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.rallenix.edu.activity.LoginActivity;
import com.rallenix.edu.activity.OutActivity;
import com.rallenix.edu.activity.StaffDashboardActivity;
import com.rallenix.edu.helper.MyUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Base of the app's tests: each test starts from the launcher (OutActivity) on the center data in
 * data/center.json, given to the database stand-in, and walks the screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
    protected static final String C = "center/DEMO/";
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void seed() throws Exception {
        // A fresh database and sign-in service for each test: the screens of an earlier test keep
        // the old ones and their listeners.
        fresh(FirebaseDatabase.class);
        fresh(FirebaseAuth.class);
        FirebaseDatabase.getInstance().getReference().setValue(json(read("data/center.json")));
        idle();
    }

    private static void fresh(Class<?> service) throws Exception {
        Field instance = service.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void closeScreens() {
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                started.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // a screen that finished itself
            }
        }
        idle();
    }

    protected static void idle() {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
        }
    }

    /** Starts a screen with an intent and lets its reads arrive. */
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    /** The launcher, as a visitor. */
    protected OutActivity launch() {
        return start(OutActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    /** Follows the intent the screen started last to the screen it names. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return start(expected, next);
    }

    /** Picks an item of the staff home's drawer and gives the screen it opens. */
    protected <T extends Activity> T drawer(Activity home, int item, Class<T> screen) {
        ((NavigationView.OnNavigationItemSelectedListener) home).onNavigationItemSelected(
                ((NavigationView) home.findViewById(R.id.navigationView)).getMenu().findItem(item));
        idle();
        return follow(home, screen);
    }

    /** Signs a staff member of DEMO with the given flags in and opens an item of the staff home's drawer. */
    protected <T extends Activity> T drawer(String flags, int item, Class<T> screen) throws Exception {
        String email = "staff@x.example";
        String uid = account(email);
        put("user/" + uid + "/authorization/DEMO", "{" + flags + "}");
        put("user/" + uid + "/roles/DEMO", "{\"c1\":{\"name\":\"Class X\",\"batches\":{\"b1\":\"Morning\"}}}");
        put(C + "staff/profile/" + uid, "{\"name\":\"Ravi Kumar\",\"id\":\"T1\"}");
        return drawer(signIn(email, StaffDashboardActivity.class), item, screen);
    }

    /** Deletes the first row through its icon and the confirm dialog. */
    protected static void delete(RecyclerView rows) {
        row(rows, 0).findViewById(R.id.imageViewDelete).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
    }

    /** Leaves a screen for the one above it and comes back, as Back from that screen does. */
    protected void comeBack(Activity activity) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == activity) {
                controller.pause().stop().restart().start().resume();
            }
        }
        idle();
    }

    /** Leaves a screen for good, as Back from it does. */
    protected void leave(Activity activity) {
        for (int i = started.size() - 1; i >= 0; i--) {
            if (started.get(i).get() == activity) {
                started.remove(i).pause().stop().destroy();
            }
        }
        idle();
    }

    /** Changes the signed-in staff member's record, which reloads a staff list; the list shown before stops. */
    protected static void aReloadStopsTheListShownBefore(RecyclerView rows) throws Exception {
        RecyclerView.Adapter<?> before = rows.getAdapter();
        put("user/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/authorization/DEMO/r_logs", "true");
        assertNotSame(before, rows.getAdapter());
        assertEquals(0, before.getItemCount());
    }

    protected Intent nextIntent(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Lays a list out so its rows are bound, and gives the row at a position. */
    protected static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 20000);
        idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    /** "start" and "end" of a paper running now: from an hour ago to an hour on, or all day around midnight. */
    protected static String runningTimes() {
        long now = System.currentTimeMillis();
        long start = MyUtils.getLongTime(MyUtils.get24Time(now - 3600000L));
        long end = MyUtils.getLongTime(MyUtils.get24Time(now + 3600000L));
        if (end < start) {
            start = MyUtils.getLongTime("00:00");
            end = MyUtils.getLongTime("23:59");
        }
        return "\"start\":" + start + ",\"end\":" + end;
    }

    /** Makes an account in the sign-in stand-in, as the sign-in screen's Register does, and signs it out. */
    protected static String account(String email) {
        Task<?> task = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseAuth.getInstance().signOut();
        idle();
        return uid;
    }

    /** Signs in through the launcher's Register button and the sign-in screen; gives the screen it opens. */
    protected <T extends Activity> T signIn(String email, Class<T> home) {
        OutActivity out = launch();
        click(out, R.id.buttonRegister);
        LoginActivity login = follow(out, LoginActivity.class);
        type(login, R.id.editTextEmail, email);
        type(login, R.id.editTextPassword, "secret1");
        click(login, R.id.buttonSignIn);
        return follow(login, home);
    }

    /** Writes JSON at a path of the database stand-in. */
    protected static void put(String path, String json) throws Exception {
        Object value = json.trim().startsWith("{") ? json(json) : new JSONObject("{\"v\":" + json + "}").get("v");
        FirebaseDatabase.getInstance().getReference().child(path).setValue(value);
        idle();
    }

    /** Deletes a path of the database stand-in. */
    protected static void remove(String path) {
        FirebaseDatabase.getInstance().getReference().child(path).removeValue();
        idle();
    }

    /** Reads a value of the database stand-in, as plain maps, lists and boxed values. */
    protected static Object get(String path) {
        final Object[] out = new Object[1];
        final boolean[] done = new boolean[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                out[0] = snapshot.getValue();
                done[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                done[0] = true;
            }
        });
        idle();
        assertEquals(true, done[0]);
        return out[0];
    }

    protected static String read(String resource) {
        InputStream in = AppTest.class.getClassLoader().getResourceAsStream(resource);
        assertNotNull(resource, in);
        return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
    }

    protected static Map<String, Object> json(String text) throws Exception {
        return map(new JSONObject(text));
    }

    private static Map<String, Object> map(JSONObject object) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, plain(object.get(key)));
        }
        return map;
    }

    private static Object plain(Object value) throws Exception {
        if (value instanceof JSONObject) {
            return map((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(plain(((JSONArray) value).get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
