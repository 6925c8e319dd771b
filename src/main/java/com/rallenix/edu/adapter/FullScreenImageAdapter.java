/*
 * A ViewPager adapter that shows each image URL from the list full screen in a zoomable PhotoView,
 * with a download button on every page. Tapping the button first checks storage permission; with
 * it, a local URI cached in LocalDB under the image URL is opened if its file still exists,
 * otherwise a DownloadManager download is enqueued. Each download id is mapped to its URL in
 * downloadIdUrlMap. A completion receiver, registered on the first download, stores the local URI
 * in LocalDB, opens the file when the download succeeded, and unregisters once no mapped downloads
 * remain. Opening turns file URIs into FileProvider content URIs and launches an ACTION_VIEW
 * intent.
 */
package com.rallenix.edu.adapter;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FullScreenImageAdapter extends PagerAdapter {

    /**
     * Maps each enqueued DownloadManager id to the URL it was started for, so the completion
     * receiver can save the resulting local URI under that URL; entries are removed as completion
     * broadcasts arrive.
     */
    private HashMap<Long, String> downloadIdUrlMap = new HashMap<>();
    private Context context;
    private ArrayList<String> imageArrayList;
    private LocalDB localDB;
    /**
     * Ensures the completion receiver is registered once, however many downloads run in parallel,
     * and unregistered only once.
     */
    private boolean receiverRegistered = false;


    public FullScreenImageAdapter(Context context, ArrayList<String> imagesArrayList) {
        this.context = context;
        localDB = new LocalDB(context);
        this.imageArrayList = imagesArrayList;
    }

    @Override
    public int getCount() {
        return this.imageArrayList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page is keyed by its inflated root view, which instantiateItem returns as the page
        // object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewLayout = inflater.inflate(R.layout.content_fullscreen_image, container, false);

        PhotoView imgDisplay = viewLayout.findViewById(R.id.imageViewFullScreenImage);
        ImageButton btnDownload = viewLayout.findViewById(R.id.imageButtonDownload);

        MyUtils.loadFullImage(context, imgDisplay, imageArrayList.get(position));

        // The same URL is the LocalDB key for the cached local copy and the input for guessing the
        // MIME type when that copy is opened.
        String attachmentUrl = imageArrayList.get(position);
        Uri attachmentUri = Uri.parse(attachmentUrl);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without storage permission nothing is downloaded or opened; the user sees a
                // message and a permission request and must tap again afterwards.
                if (!MyUtils.hasStoragePermission(context)) {
                    Toast.makeText(context, context.getResources().getString(R.string.requires_storage_permission), Toast.LENGTH_SHORT).show();
                    MyUtils.requestStoragePermission(context);
                } else {
                    // A non-null value is a local URI saved earlier by the completion receiver; it
                    // is reused only when it has a path and that file still exists, otherwise the
                    // image is downloaded again.
                    String storedURI = localDB.getString(attachmentUrl);
                    if (storedURI != null) {
                        Uri attachmentLocalUri = Uri.parse(localDB.getString(attachmentUrl));
                        if (attachmentLocalUri.getPath() == null) {
                            downloadFile(attachmentUrl);
                        } else {
                            File file = new File(attachmentLocalUri.getPath());
                            if (file.exists()) {
                                String mimeType = MyUtils.getMimeType(attachmentUri.toString());
                                openDownloadedAttachment(context, attachmentLocalUri, mimeType);
                            } else {
                                downloadFile(attachmentUrl);
                            }
                        }
                    } else {
                        downloadFile(attachmentUrl);
                    }
                }
            }
        });


        (container).addView(viewLayout);

        return viewLayout;

    }

    /**
     * Enqueues a download into the public Downloads folder and registers the completion receiver
     * on the context when it is not already registered.
     */
    private void downloadFile(String attachmentUrl) {
        Uri attachmentUri = Uri.parse(attachmentUrl);

        String mimeType = MyUtils.getMimeType(attachmentUri.toString());
        // The extension runs from the last dot of the URL's last path segment, and a dot at index
        // 0 or no dot leaves it empty; for example "a/pic.jpg?alt=media" gives ".jpg?alt=media",
        // which the query cut below trims to ".jpg".
        String fileName = new File(attachmentUrl).getName();
        int lastDotIndex = fileName.lastIndexOf(".");
        String extension = "";
        if (lastDotIndex > 0) {
            extension = fileName.substring(lastDotIndex);
        }

        if (extension.contains("?")) {
            extension = extension.substring(0, extension.indexOf("?"));
        }

        int lastSlashIndex = fileName.lastIndexOf("%2F");
        // When MyUtils.getFileName gives null or an empty name, a fallback such as "file
        // 12345.jpg" is built from the current millisecond time and the extension.
        fileName = MyUtils.getFileName(context, attachmentUri);
        if (fileName == null) {
            fileName = "file " + System.currentTimeMillis() + extension;
        } else if (fileName.length() < 1) {
            fileName = "file " + System.currentTimeMillis() + extension;
        }

        // The receiver is registered before the request is enqueued, so this download's completion
        // broadcast cannot arrive while nothing is listening.
        if (!receiverRegistered) {
            context.registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            receiverRegistered = true;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(attachmentUrl));
        request.setDescription(context.getResources().getString(R.string.downloading));
        request.setTitle(fileName);
        request.allowScanningByMediaScanner();
        request.setMimeType(mimeType);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file is saved in the public Downloads folder under the chosen name, and the system
        // notification stays visible after completion.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = manager.enqueue(request);

        // Recording the id lets the receiver map the finished download back to its URL and stay
        // registered while other ids are still pending.
        downloadIdUrlMap.put(id, attachmentUrl);
        Toast.makeText(context, context.getResources().getString(R.string.download_started), Toast.LENGTH_SHORT).show();
    }

    BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                // The map entry is removed only after openDownloadedAttachment has read it to
                // store the local URI; when the map becomes empty the receiver unregisters from
                // the adapter's own context, not the one passed to onReceive.
                openDownloadedAttachment(context, downloadID);
                downloadIdUrlMap.remove(downloadID);
                if (downloadIdUrlMap.isEmpty() && receiverRegistered) {
                    FullScreenImageAdapter.this.context.unregisterReceiver(this);
                    receiverRegistered = false;
                }
            }
        }
    };

    /**
     * Queries the single DownloadManager row for this id. The local URI is saved under the
     * originating URL whenever that URL is known and longer than one character, whatever the
     * status. The file is opened only on STATUS_SUCCESSFUL with a non-null local URI, and the
     * cursor is closed whether or not a row was found.
     */
    private void openDownloadedAttachment(Context context, long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

            String url = downloadIdUrlMap.get(downloadId);
            if (url != null) {
                if (url.length() > 1) {
                    localDB.setString(url, downloadLocalUri);
                }
            }

            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && (downloadLocalUri != null)) {
                openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
            }
        }
        cursor.close();
    }

    /**
     * A file: URI is rewritten to a content URI through the "<package>.provider" FileProvider
     * authority so the viewer can read it with the granted read permission; other schemes pass
     * unchanged, a null URI does nothing, and a missing viewer app yields a toast.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {
            // Get Content Uri.
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                // FileUri - Convert it to contentUri.
                File file = new File(attachmentUri.getPath());
                attachmentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
            }

            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "unable to open file", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast expects content_fullscreen_image to have a RelativeLayout root, since that root
        // is what instantiateItem returned as the page object.
        container.removeView((RelativeLayout) object);

    }
}
