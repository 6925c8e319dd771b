/*
 * Covers one circular row that holds every kind of content. openPost writes a post with a long
 * repeated description, a video id, one file and two images. It then launches the landing screen,
 * opens the full circular list, and keeps row 2 as the post under test. The tests check the
 * description toggling between four lines and unlimited, an attachment download through the
 * DownloadManager shadow followed by opening the saved copy, the play button opening the video
 * screen, and an image tap opening the pager at that image.
 */
package com.rallenix.edu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.rallenix.edu.activity.ActivityVideo;
import com.rallenix.edu.activity.ImageDetailsActivity;
import com.rallenix.edu.activity.OutActivity;
import com.rallenix.edu.activity.UserCircularActivity;
import com.rallenix.edu.helper.ExpandableTextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/** A post row on the circulars list (launcher, "view all"): long text, attachment, video, images. */
public class PostRowsTest extends AppTest {
    /**
     * Attachment URL; its last path segment, notes.pdf, is the name shown in the row and the file
     * name under Download.
     */
    private static final String FILE = "https://files.example/notes.pdf";
    private UserCircularActivity circulars;
    private View post;

    @Before
    public void openPost() throws Exception {
        // Fourteen characters repeated 20 times give a 280-character description, which the test
        // expects to start collapsed at four lines.
        put(C + "announcements/circular/n3", "{\"title\":\"Sports day\",\"description\":\"" + "Run and jump. ".repeat(20)
                + "\",\"date\":3000,\"video\":\"vid42\",\"files\":{\"f1\":\"" + FILE + "\"},"
                + "\"images\":{\"i1\":\"https://img.example/a.png\",\"i2\":\"https://img.example/b.png\"}}");
        OutActivity out = launch();
        click(out, R.id.buttonViewAllCircular);
        circulars = follow(out, UserCircularActivity.class);
        // Index 2 is the position this post is expected to take in the full list.
        post = row(circulars.findViewById(R.id.recyclerView), 2);
    }

    @Test
    public void longPostExpandsAndCollapses() {
        ExpandableTextView text = post.findViewById(R.id.textViewPostDescription);
        Button more = post.findViewById(R.id.buttonExpandCollapse);
        // Collapsed shows four lines; expanding lifts the limit to Integer.MAX_VALUE, and the
        // button text switches between show more and show less.
        assertEquals(4, text.getMaxLines());
        more.performClick();
        assertEquals(Integer.MAX_VALUE, text.getMaxLines());
        assertEquals(circulars.getString(R.string.show_less), more.getText().toString());
        more.performClick();
        assertEquals(4, text.getMaxLines());
        assertEquals(circulars.getString(R.string.show_more), more.getText().toString());
    }

    @Test
    public void attachmentDownloadsThenOpensTheCachedCopy() throws Exception {
        // as on a device, the Downloads folder lies on the external storage
        Path sdcard = Files.createTempDirectory("sdcard");
        // Both the storage root and the public directory point at the temp folder, so the download
        // destination resolves inside it.
        ShadowEnvironment.setExternalStorageDirectory(sdcard);
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard);
        View attachment = ((ViewGroup) post.findViewById(R.id.linearLayoutAttachment)).getChildAt(0);
        assertEquals("notes.pdf", ((TextView) attachment.findViewById(R.id.textViewAttachment)).getText().toString());
        attachment.findViewById(R.id.imageButtonDownloadAttachment).performClick();
        idle();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) circulars.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals(FILE, shadowOf(request).getUri().toString());
        // The shadow does not fetch anything, so the test marks the request successful and creates
        // the destination file itself.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        File saved = new File(shadowOf(request).getDestination().getPath());
        saved.getParentFile().mkdirs();
        saved.createNewFile();
        // as on a device, a receiver registered on the screen hears the broadcast with that screen
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
        // Delivers the completion broadcast to the first receiver registered for it, using the
        // same id 0 that read the request above.
        shadowOf(circulars.getApplication()).getReceiversForIntent(done).get(0).onReceive(circulars, done);
        Intent open = nextIntent(circulars);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The view intent goes through a content URI from the app's file provider, pointing at
        // Download/notes.pdf.
        assertEquals("content://com.rallenix.edu.provider/external_files/Download/notes.pdf", open.getDataString());
        // a second tap opens the cached copy without downloading again
        attachment.findViewById(R.id.imageButtonDownloadAttachment).performClick();
        idle();
        // The request count stays at 1, so the second tap queued no new download.
        assertEquals(1, downloads.getRequestCount());
        assertEquals(open.getDataString(), nextIntent(circulars).getDataString());
    }

    @Test
    public void playButtonOpensTheVideo() {
        post.findViewById(R.id.ImageButtonYoutubePlay).performClick();
        ActivityVideo video = follow(circulars, ActivityVideo.class);
        assertEquals("Sports day", text(video, R.id.textViewTitle));
        TextView player = (TextView) ((ViewGroup) video.findViewById(R.id.youTubePlayerView)).getChildAt(0);
        // The player view's first child is a TextView whose text shows the video id and the
        // playing state.
        assertEquals("Video: vid42 (playing)", player.getText().toString());
    }

    @Test
    public void imageOpensThePagerAtTheTappedImage() {
        // Taps the second image (index 1), so the pager should open at item 1 of 2.
        row(post.findViewById(R.id.recyclerViewImage), 1).findViewById(R.id.imageViewSingleRecyclerImage).performClick();
        ImageDetailsActivity details = follow(circulars, ImageDetailsActivity.class);
        ViewPager pager = details.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }
}
