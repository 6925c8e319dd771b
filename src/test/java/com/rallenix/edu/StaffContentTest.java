/*
 * Tests content categories and articles from the staff side. The content helper seeds category k1
 * with one article, a1, then signs in through the drawer with the given flags and opens the
 * content list. That list picks a category with its spinner and lists that category's articles in
 * its recycler. Tests add a category and post into it, delete the seeded article, and post an
 * article that a parent then reads from the student home's dynamic content section after switching
 * accounts.
 */
package com.rallenix.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.rallenix.edu.activity.AddContentCategoryActivity;
import com.rallenix.edu.activity.ContentAddActivity;
import com.rallenix.edu.activity.ContentListActivity;
import com.rallenix.edu.activity.UserDashboardActivity;
import com.rallenix.edu.activity.UserDynamicContentActivity;

import org.junit.Test;

import java.util.Map;

/**
 * Content categories and articles as the staff post and remove them.
 */
public class StaffContentTest extends AppTest {

    @Test
    @SuppressWarnings("unchecked")
    public void addsACategoryToTheCategoryList() throws Exception {
        ContentListActivity list = content("\"w_content\":true");
        click(list, R.id.buttonAddCategory);
        AddContentCategoryActivity add = follow(list, AddContentCategoryActivity.class);
        type(add, R.id.editTextName, "Events");
        type(add, R.id.editTextDescription, "What is on");
        type(add, R.id.editTextImage, "https://files.example/events.png");
        click(add, R.id.buttonSubmit);
        // Seeded k1 plus the new category gives two spinner entries.
        assertEquals(2, ((Spinner) list.findViewById(R.id.spinnerCategory)).getAdapter().getCount());
        Map<?, ?> categories = (Map<?, ?>) get(C + "dynamic/categories");
        // The new category's key is generated, so k1 is removed from the read-back map to leave
        // only the new entry.
        categories.remove("k1");
        Map<?, ?> category = (Map<?, ?>) categories.values().iterator().next();
        assertEquals("Events", category.get("name"));
        assertEquals("What is on", category.get("description"));
        assertEquals("https://files.example/events.png", category.get("image"));
        // the new, empty category shows an article posted to it
        Spinner spinner = list.findViewById(R.id.spinnerCategory);
        // Selects the new category by its name's adapter position, so the list switches to that
        // category's empty article set.
        spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition("Events"));
        idle();
        list.onOptionsItemSelected(((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_add));
        ContentAddActivity article = follow(list, ContentAddActivity.class);
        Spinner articleCategory = article.findViewById(R.id.spinnerCategory);
        // The add screen has its own category spinner, which must also be set to Events so the
        // article is filed under the new category.
        articleCategory.setSelection(((ArrayAdapter<String>) articleCategory.getAdapter()).getPosition("Events"));
        type(article, R.id.editTextTitle, "Fair");
        click(article, R.id.buttonSubmit);
        // Row 0 of the list now holds the article posted to the new category.
        assertEquals("Fair", title(row((RecyclerView) list.findViewById(R.id.recyclerView), 0)));
    }

    @Test
    public void listsACategorysArticlesAndTheContentRightDeletesOne() throws Exception {
        ContentListActivity list = content("\"r_content\":true,\"w_content\":true");
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        // Row 0 is the seeded Sports day article, and deleting it must remove a1 from storage.
        assertEquals("Sports day", title(row(rows, 0)));
        delete(rows);
        assertNull(get(C + "dynamic/articles/k1/a1"));
    }

    @Test
    public void postsAnArticleThatTheStudentReads() throws Exception {
        ContentListActivity list = content("\"w_content\":true");
        list.onOptionsItemSelected(((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_add));
        ContentAddActivity add = follow(list, ContentAddActivity.class);
        type(add, R.id.editTextTitle, "Prize list");
        click(add, R.id.buttonSubmit);
        // With no category chosen, the article appears in k1's list beside the seeded one, making
        // two rows.
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        FirebaseAuth.getInstance().signOut();
        // Links the parent to s1 under DEMO before sign-in, so the student home loads.
        put("user/" + account("parent@x.example") + "/students/s1", "\"DEMO\"");
        UserDashboardActivity home = signIn("parent@x.example", UserDashboardActivity.class);
        // The first child of the dynamic content layout is k1's card, titled News.
        ViewGroup category = (ViewGroup) ((ViewGroup) home.findViewById(R.id.linearLayoutDynamicContent)).getChildAt(0);
        assertEquals("News", ((TextView) category.findViewById(R.id.textViewName)).getText().toString());
        category.findViewById(R.id.cardViewContainer).performClick();
        UserDynamicContentActivity articles = follow(home, UserDynamicContentActivity.class);
        // Row 1 holds the new article, and the seeded one is row 0.
        assertEquals("Prize list", title(row((RecyclerView) articles.findViewById(R.id.recyclerView), 1)));
    }

    /** Signs a staff member with the given flags in, with one article in category k1, and opens Content from the drawer. */
    private ContentListActivity content(String flags) throws Exception {
        put(C + "dynamic/categories/k1", "{\"name\":\"News\",\"description\":\"School news\",\"image\":\"\"}");
        put(C + "dynamic/articles/k1/a1", "{\"title\":\"Sports day\",\"description\":\"On the field\",\"date\":1000}");
        return drawer(flags, R.id.nav_content, ContentListActivity.class);
    }

    private static String title(android.view.View row) {
        return ((TextView) row.findViewById(R.id.textViewPostTitle)).getText().toString();
    }
}
