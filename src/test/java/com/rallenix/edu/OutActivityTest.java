/*
 * Checks the public launcher screen against seeded center data plus a few records written per
 * test: the center's name, address and description, its contact buttons, and the circular,
 * study-material, package and exam lists. Each test launches the screen, then reads views or the
 * intent the screen started. Where that intent leads on, the test follows it to the next activity
 * and checks that screen's own content. Extra circulars and exam papers are written under the
 * center prefix C before launch, so the screen's first read sees them.
 */
package com.rallenix.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.rallenix.edu.activity.OutActivity;
import com.rallenix.edu.activity.UserCircularActivity;
import com.rallenix.edu.activity.UserExaminationActivity;
import com.rallenix.edu.activity.UserStudyMaterialsActivity;
import com.rallenix.edu.activity.WebViewActivity;

import org.junit.Test;

/** The public landing screen a visitor sees. */
public class OutActivityTest extends AppTest {

    @Test
    public void showsTheCentersPage() {
        OutActivity out = launch();
        assertEquals("Demo Learning Center", text(out, R.id.textViewCenterName));
        assertEquals("1 School Road", text(out, R.id.textViewCenterAddress));
        assertEquals("Classes for school students", text(out, R.id.textViewCenterDescription));
    }

    @Test
    public void contactLinksOpenMapMailPhoneAndWebsite() {
        OutActivity out = launch();
        click(out, R.id.imageViewMap);
        // The map link carries the center's latitude and longitude as a loc: query.
        assertEquals("http://maps.google.com/maps?q=loc:12.9,77.6", nextIntent(out).getDataString());
        // Registers a fake mail app for a mailto: SENDTO intent so the email button has a handler
        // to resolve before it starts its intent.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail";
        mailApp.activityInfo.name = "Mail";
        shadowOf(out.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
        click(out, R.id.imageButtonEmail);
        assertEquals("office@center.example", nextIntent(out).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        click(out, R.id.imageButtonCall);
        // Only the start of the dial URI is checked, beginning with the center's number.
        assertTrue(nextIntent(out).getDataString().startsWith("tel:5550100"));
        click(out, R.id.imageButtonWebsite);
        WebViewActivity web = follow(out, WebViewActivity.class);
        // The website opens inside the app's own WebView screen, so the test checks the URL that
        // WebView last loaded.
        assertEquals("https://center.example", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void showsOnlyTheFourLatestCircularsNewestFirstAndOpensAll() throws Exception {
        // Three circulars dated 500, 4000 and 3000 are added. Exams, with the largest date (4000),
        // is expected at position 3, and Term begins at position 0.
        put(C + "announcements/circular/n3", "{\"title\":\"Sports day\",\"description\":\"d\",\"date\":500}");
        put(C + "announcements/circular/n4", "{\"title\":\"Exams\",\"description\":\"d\",\"date\":4000}");
        put(C + "announcements/circular/n5", "{\"title\":\"Results\",\"description\":\"d\",\"date\":3000}");
        OutActivity out = launch();
        RecyclerView list = out.findViewById(R.id.recyclerViewCircular);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Exams", ((TextView) row(list, 3).findViewById(R.id.textViewPostTitle)).getText().toString());
        assertEquals("Term begins", ((TextView) row(list, 0).findViewById(R.id.textViewPostTitle)).getText().toString());
        click(out, R.id.buttonViewAllCircular);
        follow(out, UserCircularActivity.class);
    }

    @Test
    public void listsLatestStudyMaterialsAndOpensAllForTheOpenBatch() {
        OutActivity out = launch();
        RecyclerView list = out.findViewById(R.id.recyclerViewLearning);
        assertEquals(1, list.getAdapter().getItemCount());
        click(out, R.id.buttonViewAllStudyMaterials);
        Intent all = nextIntent(out);
        assertEquals(UserStudyMaterialsActivity.class.getName(), all.getComponent().getClassName());
        // The view-all intent carries the open batch's key, b1, as the batchKey extra.
        assertEquals("b1", all.getStringExtra("batchKey"));
    }

    @Test
    public void showsPackages() {
        OutActivity out = launch();
        RecyclerView list = out.findViewById(R.id.recyclerViewPackages);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void todaysRunningPaperOpensTheExam() throws Exception {
        // Dating the paper at the current time makes it one of today's papers.
        long now = System.currentTimeMillis();
        put(C + "exam/structure/b1/e1", "{\"name\":\"Unit test\",\"min\":10,\"weight\":1}");
        // Marks paper math of exam e1 as open for batch b1.
        put(C + "exam/open/b1/e1/math", "true");
        put(C + "exam/subjects/e1/math", "{\"date\":" + now + ",\"max\":50,\"min\":10," + runningTimes() + ",\"open\":false}");
        OutActivity out = launch();
        RecyclerView list = out.findViewById(R.id.recyclerViewExams);
        assertEquals(1, list.getAdapter().getItemCount());
        View paper = row(list, 0);
        assertEquals(View.VISIBLE, paper.getVisibility());
        // Tapping the paper's layout passes exam key e1 and paper key math to the exam screen.
        paper.findViewById(R.id.linearLayoutExam).performClick();
        Intent exam = nextIntent(out);
        assertEquals(UserExaminationActivity.class.getName(), exam.getComponent().getClassName());
        assertEquals("e1", exam.getStringExtra("key"));
        assertEquals("math", exam.getStringExtra("key2"));
        // coming back reads the papers again, and lists each once
        comeBack(out);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void sharesTheAppAndOpensAbout() {
        OutActivity out = launch();
        click(out, R.id.imageViewShare);
        assertEquals(Intent.ACTION_SEND, nextIntent(out).getAction());
        NavigationView drawer = out.findViewById(R.id.nav_view);
        MenuItem about = drawer.getMenu().findItem(R.id.nav_about);
        // The about item is handed straight to the drawer handler instead of being clicked.
        out.onNavigationItemSelected(about);
        idle();
        // The about intent passes the site address in the URL extra.
        assertEquals("https://www.learning-center.example", nextIntent(out).getStringExtra("URL"));
    }
}
