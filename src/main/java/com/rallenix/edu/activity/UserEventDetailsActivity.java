/*
 * Shows one event to the student that LocalDB holds as the default, and lets them register, watch
 * the event video, download and open attachments, and browse event images. onCreate binds the
 * views, then starts two independent Firebase chains. readEvent reads the student's short profile
 * to get the batch, then listens live to that batch's event node and rebuilds the screen on every
 * change. readEventSubmission reads the full profile and marks the register button as done when a
 * submission node exists. Attachment taps either open a file whose local URI LocalDB has saved for
 * that URL, or start a DownloadManager download; the completion broadcast maps the download id
 * back to the URL through downloadIdUrlMap, saves the local URI and opens the file.
 */
package com.rallenix.edu.activity;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.ImageViewHolder;
import com.rallenix.edu.model.EventModel;
import com.rallenix.edu.model.StudentModel;
import com.rallenix.edu.model.StudentShortModel;
import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The fields hold views and helpers that the nested database, click and download callbacks share,
 * so each callback reaches them through the enclosing activity instead of passing them along.
 */
public class UserEventDetailsActivity extends AppCompatActivity {
    private Context context;
    public YouTubeThumbnailView youTubeThumbnailView;
    public RelativeLayout relativeLayoutYoutubeThumbnailContainer;
    public ImageButton ImageButtonYoutubePlay;
    public LinearLayout linearLayoutAttachment;
    public Button buttonRegister;
    /**
     * Keyed by thumbnail view and filled on each successful thumbnail initialization, so onDestroy
     * can release every loader collected here.
     */
    private Map<View, YouTubeThumbnailLoader> mThumbnailViewToLoaderMap;
    public RecyclerView recyclerViewImage;
    private LocalDB localDB;
    private ProgressDialog progressDialog;
    private TextView textViewEventTitle, textViewEventDate, textViewEventTime, textViewEventAddress, textViewEventDescription;
    /**
     * Firebase key of the event, taken from the launching intent's "key" extra; it is read only
     * inside database callbacks, never while onCreate runs.
     */
    private String eventKey;
    private DatabaseReference eventReference, submissionReference;
    private ValueEventListener eventListener, submissionListener;

    /**
     * The order matters: init creates localDB, which both readers need to build their database
     * paths, and binds the views their callbacks fill.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        init();
        readEvent();
        readEventSubmission();
        // Assigning eventKey after the two readers start still works, because they read it only in
        // their onDataChange callbacks, which Firebase posts to the main thread after onCreate has
        // returned.
        eventKey = getIntent().getStringExtra("key");
    }

    /**
     * Creates the shared helpers and binds every view. The progress dialog shown here can be
     * closed with back but not by touching outside it, and it stays up until a database callback
     * hides it.
     */
    private void init() {
        context = this;
        localDB = new LocalDB(context);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        textViewEventTitle = findViewById(R.id.textViewEventTitle);
        textViewEventDate = findViewById(R.id.textViewEventDate);
        textViewEventTime = findViewById(R.id.textViewEventTime);
        textViewEventAddress = findViewById(R.id.textViewEventAddress);
        textViewEventDescription = findViewById(R.id.textViewEventDescription);
        relativeLayoutYoutubeThumbnailContainer = findViewById(R.id.relativeLayoutYoutubeThumbnailContainer);
        youTubeThumbnailView = findViewById(R.id.youTubeThumbnailView);
        ImageButtonYoutubePlay = findViewById(R.id.ImageButtonYoutubePlay);
        linearLayoutAttachment = findViewById(R.id.linearLayoutAttachment);
        buttonRegister = findViewById(R.id.buttonRegister);
        recyclerViewImage = findViewById(R.id.recyclerViewImage);
        recyclerViewImage.setHasFixedSize(true);
        // Event images scroll sideways in a single row, with no reversed order.
        recyclerViewImage.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        mThumbnailViewToLoaderMap = new HashMap<>();
    }

    /**
     * Two-step lookup. A one-shot read of center/<center>/student/profile_short/<student> gives
     * the batch. That batch, the center and eventKey then locate the event at
     * center/<center>/batch/event/<batch>/<eventKey>. Every value shown on screen comes from that
     * second read.
     */
    private void readEvent() {
        DatabaseReference databaseReferenceSingle = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(localDB.getDefaultStudentCenter())
                .child("student")
                .child("profile_short")
                .child(localDB.getDefaultStudent());
        // keepSynced keeps a local copy of this node, so the read can also be answered from the
        // cache.
        databaseReferenceSingle.keepSynced(true);

        databaseReferenceSingle.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Without a short profile there is no batch to build the event path from, so only
                // a toast is shown and no event read starts.
                if (dataSnapshot.exists()) {
                    StudentShortModel student = dataSnapshot.getValue(StudentShortModel.class);
                    DatabaseReference databaseReferenceSingleEvent = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                            .child("center")
                            .child(localDB.getDefaultStudentCenter())
                            .child("batch")
                            .child("event")
                            .child(student.getBatch())
                            .child(eventKey);
                    databaseReferenceSingleEvent.keepSynced(true);
                    MyUtils.logThis("databaseReferenceSingleEvent=" + databaseReferenceSingleEvent.getRef().toString());
                    // Unlike the profile read, this listener is persistent until onDestroy: it fires
                    // once with the current event and again on every remote change, and each time
                    // it rerenders the whole screen below.
                    eventReference = databaseReferenceSingleEvent;
                    eventListener = databaseReferenceSingleEvent.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {
                            // Data has arrived, so the loading dialog is closed before rendering.
                            progressDialog.hide();
                            progressDialog.dismiss();
                            final EventModel eventModel = dataSnapshot.getValue(EventModel.class);
                            // An event deleted while the screen is open leaves what it showed.
                            if (eventModel == null) return;

                            // The click listener is set again on every update. It passes
                            // dataSnapshot.getKey(), the last segment of the event path, which is
                            // the same value as eventKey.
                            buttonRegister.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    MyUtils.logThis("go eventKey=" + eventKey);
                                    Intent intent = new Intent(context, UserEventRegistrationActivity.class);
                                    intent.putExtra("key", dataSnapshot.getKey());
                                    startActivity(intent);
                                }
                            });

                            textViewEventTitle.setText(eventModel.getTitle());
                            textViewEventDate.setText(MyUtils.getSimpleDate(eventModel.getStartDate()) + " - " + MyUtils.getSimpleDate(eventModel.getEndDate()));
                            textViewEventTime.setText(MyUtils.getFormattedTime(eventModel.getStartTime()) + " - " + MyUtils.getFormattedTime(eventModel.getEndTime()));
                            textViewEventAddress.setText(eventModel.getPlace());
                            textViewEventDescription.setText(eventModel.getDescription());

                            //---------- attachment -------------------
                            linearLayoutAttachment.removeAllViews();
                            // Rows from an earlier snapshot are dropped first so updates do not
                            // duplicate them. The container stays hidden unless the file map
                            // exists and has at least one entry.
                            linearLayoutAttachment.setVisibility(View.GONE);
                            Map<String, String> fileMap = eventModel.getFiles();
                            if (fileMap != null)
                                if (fileMap.size() > 0) {
                                    linearLayoutAttachment.setVisibility(View.VISIBLE);
                                    // One row per map entry, in the order the map returns its
                                    // keys; each value is a remote attachment URL, and the key is
                                    // used only to look it up.
                                    for (Object key : fileMap.keySet()) {
                                        final String attachmentUrl = fileMap.get(key.toString());
                                        final Uri attachmentUri = Uri.parse(attachmentUrl);
                                        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        View rowAttachment = layoutInflater.inflate(R.layout.row_attachment, linearLayoutAttachment, false);
                                        TextView textViewAttachment = rowAttachment.findViewById(R.id.textViewAttachment);

                                        // The row label comes from MyUtils.getFileName for the
                                        // remote URI, the same helper downloadFile uses for its
                                        // title.
                                        String fileName = MyUtils.getFileName(context, attachmentUri);
                                        textViewAttachment.setText(fileName);

                                        ImageView imageButtonDownloadAttachment = rowAttachment.findViewById(R.id.imageButtonDownloadAttachment);
                                        imageButtonDownloadAttachment.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Without storage permission the tap only shows a
                                                // toast and asks for permission, so the user has to
                                                // tap again once it is granted.
                                                if (!MyUtils.hasStoragePermission(context)) {
                                                    Toast.makeText(context, getResources().getString(R.string.requires_storage_permission), Toast.LENGTH_SHORT).show();
                                                    MyUtils.requestStoragePermission(context);
                                                } else {
                //------ if localdb has this url ----------
                                                    if (localDB.getString(attachmentUrl) != null) {
                                                        // LocalDB maps a remote URL to the local URI saved
                                                        // when its download finished (see
                                                        // openDownloadedAttachment(Context, long)). Three
                                                        // cases fall back to downloading again: no entry, a
                                                        // saved URI with no path, or a path whose file no
                                                        // longer exists.
                                                        Uri localFileUri = Uri.parse(localDB.getString(attachmentUrl));
                                                        //-------- if the local file uri is incomplete --------------
                                                        if (localFileUri.getPath() == null) {
                                                            downloadFile(attachmentUrl);
                                                        } else {
                                                            File file = new File(localFileUri.getPath());
                                                            if (file.exists()) {
                                                                // The MIME type is worked out from the remote URL,
                                                                // not from the local file.
                                                                String mimeType = MyUtils.getMimeType(attachmentUri.toString());
                                                                openDownloadedAttachment(context, localFileUri, mimeType);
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
                                        linearLayoutAttachment.addView(rowAttachment);
                                    }
                                }
                            //--- Youtube Video Thumbnail-------------
                            if (eventModel.getVideo() != null) {
                                // The thumbnail block is shown only for a non-null video id longer
                                // than one character; a null or single-character id hides it. The
                                // id is stored as the view's tag and given to the loader once the
                                // YouTube library initializes with the key from resources.
                                if (eventModel.getVideo().length() > 1) {
                                    relativeLayoutYoutubeThumbnailContainer.setVisibility(View.VISIBLE);
                                    youTubeThumbnailView.setTag(eventModel.getVideo());
                                    youTubeThumbnailView.initialize(getString(R.string.youtube_developer_key), new YouTubeThumbnailView.OnInitializedListener() {
                                        @Override
                                        public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader youTubeThumbnailLoader) {
                                            // The loader is kept both in this field and in the
                                            // map; onDestroy releases what it finds in each.
                                            UserEventDetailsActivity.this.youTubeThumbnailLoader = youTubeThumbnailLoader;
                                            mThumbnailViewToLoaderMap.put(youTubeThumbnailView, youTubeThumbnailLoader);
                                            youTubeThumbnailLoader.setVideo(eventModel.getVideo());
                                        }

                                        @Override
                                        public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {

                                        }
                                    });
                                    // Play opens ActivityVideo with the id and title from the same
                                    // snapshot the thumbnail came from.
                                    ImageButtonYoutubePlay.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent videoIntent = new Intent(context, ActivityVideo.class);
                                            videoIntent.putExtra("videoId", eventModel.getVideo());
                                            videoIntent.putExtra("videoTitle", eventModel.getTitle());
                                            startActivity(videoIntent);
                                        }
                                    });
                                } else {
                                    relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                                }
                            } else {
                                relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                            }
                            //------ image list ------------------------------------------------
                            Map<String, String> imageMap = eventModel.getImages();
                            // With no images map the rendering ends here, and the list is left as
                            // the layout or an earlier update left it.
                            if (imageMap == null)
                                return;
                            DatabaseReference databaseReferenceImage = databaseReferenceSingleEvent.child("images");
                            databaseReferenceImage.keepSynced(true);
                            // The full URL string of the images node goes to ImageDetailsActivity
                            // with each tapped image.
                            final String url = databaseReferenceImage.getRef().toString();
                            // FirebaseRecyclerAdapter reads the images child itself, ordered by
                            // key, parsing each value as a String image URL; imageMap only decides
                            // whether the list is built at all.
                            Query query = databaseReferenceSingleEvent.child("images").orderByKey();
                            query.keepSynced(true);
                            for (Object key : imageMap.keySet()) {
                                final String imageUrl = imageMap.get(key.toString());
                            }
                            recyclerViewImage.setVisibility(View.VISIBLE);
                            FirebaseRecyclerOptions<String> optionsHome = new FirebaseRecyclerOptions.Builder<String>()
                                    .setQuery(query, String.class)
                                    .build();

                            // A new adapter is built on every event update, and each update
                            // stops and replaces the one attached before. Rows inflate row_image,
                            // and each bound URL is loaded as a thumbnail and made clickable.
                            FirebaseRecyclerAdapter<String, ImageViewHolder> adapter = new FirebaseRecyclerAdapter<String, ImageViewHolder>(optionsHome) {
                                @Override
                                public ImageViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
                                    View view = LayoutInflater.from(parent.getContext())
                                            .inflate(R.layout.row_image, parent, false);
                                    return new ImageViewHolder(view);
                                }

                                @Override
                                protected void onBindViewHolder(ImageViewHolder holder, int position, final String model) {
                                    MyUtils.loadThumbnailGlide(context, holder.imageViewSingleRecyclerImage, model);
                                    holder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(context, ImageDetailsActivity.class);
                                            intent.putExtra("url", url);
                                            intent.putExtra("imageUrl", model);
                                            startActivity(intent);
                                        }
                                    });
                                }
                            };
                            if (recyclerViewImage.getAdapter() instanceof FirebaseRecyclerAdapter) {
                                ((FirebaseRecyclerAdapter) recyclerViewImage.getAdapter()).stopListening();
                            }
                            recyclerViewImage.setAdapter(adapter);
                            // The adapter shows nothing until startListening is called; after that
                            // it follows the query live as images are added or removed.
                            adapter.startListening();
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
                } else {
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Runs independently of readEvent. It reads the full profile once, from the profile node
     * rather than profile_short, then listens to whether
     * eventSubmission/<batch>/<eventKey>/<studentKey> exists. The student key is the profile
     * snapshot's key, which is the default student id from LocalDB.
     */
    private void readEventSubmission() {
        DatabaseReference databaseReferenceSingle = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(localDB.getDefaultStudentCenter())
                .child("student")
                .child("profile")
                .child(localDB.getDefaultStudent());
        databaseReferenceSingle.keepSynced(true);
        databaseReferenceSingle.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Fills the student field, replacing the default instance it was created with.
                // Without a full profile there is no batch, so no submission is looked up.
                student = dataSnapshot.getValue(StudentModel.class);
                if (student == null) return;

                DatabaseReference databaseReferenceSingleEventSubmission = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                        .child("center")
                        .child(localDB.getDefaultStudentCenter())
                        .child("batch")
                        .child("eventSubmission")
                        .child(student.getBatch())
                        .child(eventKey)
                        .child(dataSnapshot.getKey());
                submissionReference = databaseReferenceSingleEventSubmission;
                submissionListener = databaseReferenceSingleEventSubmission.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // An existing submission node means the student is already registered. The
                        // button is restyled and disabled, so the listener readEvent sets on it no
                        // longer receives clicks. A missing node leaves the button as it is.
                        if (dataSnapshot.exists()) {
                            buttonRegister.setText("Registered");
                            buttonRegister.setBackgroundColor(getResources().getColor(R.color.white));
                            buttonRegister.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_check_green), null, null, null);
                            buttonRegister.setTextColor(getResources().getColor(R.color.green));
                            buttonRegister.setEnabled(false);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });


                // Runs as soon as the profile arrives, without waiting for the submission check
                // above to return.
                MyUtils.hideProgress(context, progressDialog);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Builds a display name for a remote URL and enqueues it with DownloadManager into the public
     * Downloads folder. The extension is needed only for the fallback name. Example: for a URL
     * ending in "report.pdf?alt=media", the name's last dot gives ".pdf?alt=media", and cutting at
     * "?" leaves ".pdf".
     */
    private void downloadFile(String url) {
        Uri uri = Uri.parse(url);
        String mimeType = MyUtils.getMimeType(uri.toString());
        File file = new File(url);
        String fileName = file.getName();
        String fileExtension = "";
        int dotIndex = fileName.lastIndexOf(".");
        // A dot at index 0, as in ".env", counts as no extension, so fileExtension stays empty.
        if (dotIndex > 0) {
            fileExtension = fileName.substring(dotIndex);
        }
        if (fileExtension.contains("?")) {
            fileExtension = fileExtension.substring(0, fileExtension.indexOf("?"));
        }
        fileName.lastIndexOf("%2F");

        // The name from MyUtils.getFileName replaces the path-based one. Only a null or empty
        // result falls back to a timestamped name, for example "file 12345.pdf" for a millisecond
        // value of 12345 and extension ".pdf".
        fileName = MyUtils.getFileName(context, uri);
        if (fileName == null) {
            fileName = "file " + System.currentTimeMillis() + fileExtension;
        } else if (fileName.length() < 1) {
            fileName = "file " + System.currentTimeMillis() + fileExtension;
        }

        // The completion receiver is registered before the download is enqueued, so even a very
        // fast finish reaches it.
        if (!downloadReceiverRegistered) {
            context.registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            downloadReceiverRegistered = true;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription(getResources().getString(R.string.downloading));
        request.setTitle(fileName);
        request.allowScanningByMediaScanner();
        request.setMimeType(mimeType);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // DownloadManager writes the file under this name into the shared Downloads directory and
        // shows a notification while it runs and when it is done.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        // get download service and enqueue file
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = manager.enqueue(request);
        // Remembers which remote URL each download id belongs to, so the completion handler can
        // save where that URL's file ended up.
        downloadIdUrlMap.put(downloadId, url);
        Toast.makeText(context, getResources().getString(R.string.download_started), Toast.LENGTH_SHORT).show();
    }

    /**
     * Kept in memory for this activity instance only; a completion whose id is not found here can
     * still be opened but is not saved to LocalDB.
     */
    private HashMap<Long, String> downloadIdUrlMap = new HashMap<>();

    private boolean downloadReceiverRegistered = false;
    BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

                // A broadcast without the id extra yields 0, and the query for id 0 is then made
                // like any other.
                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                openDownloadedAttachment(context, downloadId);
            }
        }
    };

    /**
     * Looks up the finished download by id. The local URI is saved for its URL, skipping URLs of
     * length 0 or 1, before the status is checked, so whatever the row holds is saved. The file is
     * opened only when the status is successful and the URI is non-null, using the media type
     * DownloadManager reports. An empty cursor does nothing, and the cursor is closed either way.
     */
    private void openDownloadedAttachment(final Context context, final long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String attachmentUrl = downloadIdUrlMap.get(downloadId);
            if (attachmentUrl != null)
                if (attachmentUrl.length() > 1) {
                    localDB.setString(attachmentUrl, downloadLocalUri);
                }
            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
            }
        }
        cursor.close();
    }

    /**
     * A file-scheme URI is turned into a content URI through the FileProvider whose authority is
     * the package name plus ".provider", which must match a provider declared for this app. Other
     * schemes pass through unchanged. The read-permission flag lets the chosen viewer open the
     * content URI. A null URI does nothing, and the absence of any viewer app shows a toast.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {
            // Get Content Uri.
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                // FileUri - Convert it to contentUri.
                File file = new File(attachmentUri.getPath());
                attachmentUri = FileProvider.getUriForFile(context, getPackageName() + ".provider", file);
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

    /**
     * The home arrow returns to UserEventListActivity, the events list, with CLEAR_TOP and finishes this screen. The method
     * returns true for every item, so no menu item reaches default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(getApplicationContext(), UserEventListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
        }
        return true;
    }

    /**
     * Clears Glide's memory cache, releases the YouTube thumbnail loaders and stops the image list
     * and the event and submission listeners before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        Glide.get(this).clearMemory();
        if (downloadReceiverRegistered) {
            context.unregisterReceiver(attachmentDownloadCompleteReceive);
            downloadReceiverRegistered = false;
        }

        // Releases every loader collected by successful thumbnail initializations.
        for (YouTubeThumbnailLoader loader : mThumbnailViewToLoaderMap.values()) {
            loader.release();
        }
        if (youTubeThumbnailLoader != null)
            youTubeThumbnailLoader.release();
        if (recyclerViewImage.getAdapter() instanceof FirebaseRecyclerAdapter) {
            ((FirebaseRecyclerAdapter) recyclerViewImage.getAdapter()).stopListening();
        }
        if (eventListener != null)
            eventReference.removeEventListener(eventListener);
        if (submissionListener != null)
            submissionReference.removeEventListener(submissionListener);
        super.onDestroy();
    }

    /**
     * Set by the most recent successful thumbnail initialization and released separately in
     * onDestroy; it stays null when no video thumbnail was initialized.
     */
    private YouTubeThumbnailLoader youTubeThumbnailLoader;
    /**
     * Holds the full profile once readEventSubmission receives it; until then it is an empty
     * default instance.
     */
    StudentModel student = new StudentModel();
}
