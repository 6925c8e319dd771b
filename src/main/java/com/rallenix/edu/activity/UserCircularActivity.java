/*
 * Shows the circular announcements of the student's centre from the Firebase Realtime Database as
 * a live list. Each row carries a title, an expandable description, a date, file attachments, an
 * optional YouTube thumbnail and one or more images. Loading starts from the auth listener added
 * in onStart: with nobody signed in it switches to an open student node and the built-in centre
 * code, then calls readAllCircular, which waits for one snapshot before building the live adapter.
 * A key saved in local storage marks one circular to scroll to and flash. Attachments go through
 * DownloadManager, and a receiver stores each finished file's local URI under its source URL, so a
 * later tap opens the saved file instead of downloading it again.
 */
package com.rallenix.edu.activity;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.ExpandableTextView;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.CircularViewHolder;
import com.rallenix.edu.holder.ImageViewHolder;
import com.rallenix.edu.model.CircularModel;
import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.github.hujiaweibujidao.wava.Techniques;
import com.github.hujiaweibujidao.wava.YoYo;
import com.google.android.material.navigation.NavigationView;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Besides showing the list, the activity handles its own drawer menu taps, sending each one to
 * MyUtils.navigateStudent.
 */
public class UserCircularActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private Context context;

    private RecyclerView recyclerView;
    private Toolbar toolbar;
    private DrawerLayout drawer;

    private DatabaseReference databaseReferenceBulletin;
    private LinearLayoutManager layoutManager;
    private LocalDB localDB;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;
    /**
     * Guards readAllCircular on the signed-in path, so that repeated auth callbacks for a
     * logged-in user load the list only once. The signed-out path does not check it.
     */
    private Boolean authFlag = false;
    private Query querySortedChild;
    private FirebaseRecyclerAdapter adapter;
    /**
     * Holds every nested image adapter that is currently listening, so onDestroy can stop the ones
     * still attached to rows. An adapter is removed when its row is rebound.
     */
    private final Set<FirebaseRecyclerAdapter> imageAdapters = new HashSet<>();
    private LayoutInflater inflater;
    /**
     * Key of the circular to highlight. It is read once from local storage in init and set to an
     * empty string after the first bind that matches it, so the flash plays only once.
     */
    private String notificationKey;
    private ProgressDialog progressDialog;

    /**
     * Maps each thumbnail view to the loader that currently owns it. When a recycled view gets a
     * new loader, the old one can be released, and onDestroy releases whatever is left.
     */
    private Map<View, YouTubeThumbnailLoader> mThumbnailViewToLoaderMap;
    private YouTubeThumbnailLoader youTubeThumbnailLoader;

    /**
     * Links each DownloadManager id to the attachment URL it was started for. The completion
     * receiver uses it to know which URL to record the local file under.
     */
    private HashMap<Long, String> downloadIdUrlMap = new HashMap<>();
    /**
     * Pairs the lazy registration in downloadFile with the unregister in onDestroy, so the
     * receiver is never registered twice or unregistered when it was never added.
     */
    private boolean downloadReceiverRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_recyclerview);
        // The order here matters only loosely: the auth listener touches toolbar and drawer, but
        // it fires only after onStart adds it, and by then setupNavigationDrawer has assigned
        // both.
        init();
        setupAuthStateListener();
        setupNavigationDrawer();
        MyUtils.internetStateListener(context);
    }

    private void init() {
        context = this;
        localDB =new LocalDB(context);
        // Marks circular data as seen before anything loads.
        localDB.setNewDataSeen("circular");

        mThumbnailViewToLoaderMap = new HashMap<>();

        /* check notification key */
        notificationKey = localDB.getString("circular");
        // The key is removed right after it is read, so opening the screen later without a new
        // notification highlights nothing.
        localDB.removeString("circular");
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // The dialog stays up until the first snapshot arrives or fails in readAllCircular, or
        // until onPause hides it.
        MyUtils.showProgress(context,progressDialog);
    }



    /**
     * Called from the auth listener each time it decides which centre to read, so it rebuilds the
     * view setup and the query from scratch on every call.
     */
    private void readAllCircular() {
        recyclerView =findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);
        // With both reverse layout and stack-from-end set, the last item in ascending date order
        // is drawn at the top. The newest circular therefore shows first, provided the date values
        // sort in time order.
        layoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(layoutManager);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        databaseReferenceBulletin = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(localDB.getDefaultStudentCenter())
                .child("announcements")
                .child("circular");
        databaseReferenceBulletin.keepSynced(true);

        querySortedChild = databaseReferenceBulletin.orderByChild("date");
        querySortedChild.keepSynced(true);

        // This one-time read exists only to hide the progress dialog and report an empty node. The
        // live data comes from the adapter built afterwards, which is built whether the read
        // succeeds or is cancelled.
        querySortedChild.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                MyUtils.hideProgress(context,progressDialog);
                if (!dataSnapshot.hasChildren()){
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                }
                setupFirebaseRecyclerAdapter();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                MyUtils.hideProgress(context,progressDialog);
                setupFirebaseRecyclerAdapter();
            }
        });
    }

    /**
     * Stops any earlier adapter before replacing it. Without this, a second readAllCircular call
     * would leave the old query listening in the background.
     */
    private void setupFirebaseRecyclerAdapter() {
        if(adapter!=null) {
            adapter.stopListening();
        }
        FirebaseRecyclerOptions<CircularModel> options = new FirebaseRecyclerOptions.Builder<CircularModel>()
                .setQuery(querySortedChild, CircularModel.class)
                .build();

        adapter = new FirebaseRecyclerAdapter<CircularModel, CircularViewHolder>(options) {

            @Override
            public CircularViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bulletin, parent, false);
                return new CircularViewHolder(itemView);
            }

            @Override
            protected void onBindViewHolder(final CircularViewHolder viewHolder, int position, final CircularModel model) {
                // The snapshot key identifies the circular. The notification key and the image
                // query both match on it.
                String key = getRef(position).getKey();

                /*if notificationKey matches, highlight this item */
                if(key.equals(notificationKey)){
                    YoYo.with(Techniques.FadeInDown)
                            .duration(1500)
                            .interpolate(new AccelerateDecelerateInterpolator())
                            .playOn(viewHolder.linearLayoutContainer);
                    ObjectAnimator.ofObject(viewHolder.linearLayoutContainer,
                            "backgroundColor",
                            new ArgbEvaluator(),
                            getResources().getColor(R.color.amber),
                            Color.WHITE)
                            .setDuration(2000)
                            .start();
                    // Clearing the key after the first match means a rebind of the same row, for
                    // example after scrolling away and back, does not flash again.
                    notificationKey ="";
                }

                viewHolder.textViewPostTitle.setText(model.getTitle());
                viewHolder.textViewDescription.setText(model.getDescription());
                viewHolder.textViewPostDate.setText(model.getDate());

                /*hide everything to reset Views to their initial state */
                viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                viewHolder.recyclerViewImage.setVisibility(View.GONE);
                // Rows are recycled, so a nested image adapter left by an earlier bind is stopped
                // and dropped from the tracking set before this bind decides whether a new one is
                // needed.
                if (viewHolder.recyclerViewImage.getAdapter() instanceof FirebaseRecyclerAdapter) {
                    ((FirebaseRecyclerAdapter) viewHolder.recyclerViewImage.getAdapter()).stopListening();
                    imageAdapters.remove(viewHolder.recyclerViewImage.getAdapter());
                }

                /*expand collapse button to hide by default */
                viewHolder.buttonExpandCollapse.setVisibility(View.GONE);

                /* update the expand collapse button when the description expands or collapses */
                viewHolder.textViewDescription.setOnExpandListener(new ExpandableTextView.OnExpandListener() {
                    @Override
                    public void onExpand(ExpandableTextView view) {
                        viewHolder.buttonExpandCollapse.setText(getString(R.string.show_less));
                        viewHolder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expand,0,0,0);

                    }

                    @Override
                    public void onCollapse(ExpandableTextView view) {
                        viewHolder.buttonExpandCollapse.setText(getString(R.string.show_more));
                        viewHolder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_collapse,0,0,0);
                    }


                });
                // The toggle's icon and label are updated only through the expand listener set
                // above, so the click itself just flips the text state.
                viewHolder.buttonExpandCollapse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewHolder.textViewDescription.toggle();
                    }
                });
                // Every bind starts collapsed. The button appears only for descriptions longer
                // than 200 characters: one of 150 characters shows no button, one of 250 does.
                viewHolder.textViewDescription.collapse();
                if (model.getDescription().length() <= 200) {
                    viewHolder.buttonExpandCollapse.setVisibility(View.GONE);
                } else {
                    viewHolder.buttonExpandCollapse.setVisibility(View.VISIBLE);
                }

                /* create and add view for notes/attachment */
                viewHolder.linearLayoutAttachment.removeAllViews();
                viewHolder.linearLayoutAttachment.setVisibility(View.GONE);

                Map<String,String> mapFileUrls = model.getFiles();

                if(mapFileUrls != null ) {
                    if (mapFileUrls.size() > 0) {
                        viewHolder.linearLayoutAttachment.setVisibility(View.VISIBLE);

                        // Each map value is an attachment URL. The keys serve only to look up
                        // their values, and the display name comes from MyUtils.getFileName on the
                        // parsed URI.
                        for (Object key2 : mapFileUrls.keySet()) {
                            final String attachmentUrl = mapFileUrls.get(key2.toString());
                            Uri attachtmentUri = Uri.parse(attachmentUrl);

                            View viewAttachment = inflater.inflate(R.layout.row_attachment, viewHolder.linearLayoutAttachment, false);
                            final TextView textViewAttachment = viewAttachment.findViewById(R.id.textViewAttachment);
                            String fileName = MyUtils.getFileName(context, attachtmentUri);

                            textViewAttachment.setText(fileName);

                            ImageView imageButtonDownloadAttachment = viewAttachment.findViewById(R.id.imageButtonDownloadAttachment);
                            imageButtonDownloadAttachment.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    /* request storage permission */
                                    if (!MyUtils.hasStoragePermission(context)) {
                                        Toast.makeText(context, getResources().getString(R.string.requires_storage_permission), Toast.LENGTH_SHORT)
                                                .show();
                                        MyUtils.requestStoragePermission(context);
                                    } else {

                                        // Local storage maps an attachment URL to the URI of its
                                        // downloaded copy. The file is downloaded again when there
                                        // is no entry, when the stored URI has no path, or when
                                        // the file at that path is gone; otherwise it is opened.
                                        if (localDB.getString(attachmentUrl) == null) {
                                            /* file has not been downloaded on phone */
                                            downloadFile(attachmentUrl);
                                        } else {
                                            /* file has been downloaded, check if it exists */
                                            final Uri fileUri = Uri.parse(localDB.getString(attachmentUrl));
                                            if (fileUri.getPath() == null) {
                                                /* filepath is incorrect, download*/
                                                downloadFile(attachmentUrl);
                                            } else {
                                                File legacyFile = new File(fileUri.getPath());
                                                if (!legacyFile.exists()) {
                                                    /* file path is not null but file doesn't exist, download again */
                                                    downloadFile(attachmentUrl);
                                                } else {
                                                    // The MIME type is worked out from the remote URL,
                                                    // not from the local file.
                                                    String mimeType = MyUtils.getMimeType(attachtmentUri.toString());
                                                    /* open the file if it exists*/
                                                    openDownloadedAttachment(context, fileUri, mimeType);
                                                }

                                            }
                                        }

                                    }

                                }
                            });
                            viewHolder.linearLayoutAttachment.addView(viewAttachment);
                        }
                    }
                }


                /* set the YouTube video frame, else hide the YouTube frame */
                String videoId = model.getVideo();
                if(videoId!= null) {
                    // A video id must be longer than one character to show the thumbnail. A null
                    // id or a one-character id hides the frame.
                    if (videoId.length() > 1) {

                        viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.VISIBLE);
                        viewHolder.youTubeThumbnailView.setTag(model.getVideo());
                        viewHolder.youTubeThumbnailView.initialize(getString(R.string.youtube_developer_key),
                                new YouTubeThumbnailView.OnInitializedListener() {
                                    @Override
                                    public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader youTubeThumbnailLoader) {

                                        UserCircularActivity.this.youTubeThumbnailLoader = youTubeThumbnailLoader;
                                        // Thumbnail views are recycled, so a view may already have
                                        // a loader from an earlier bind. The replaced loader is
                                        // released unless it is the same instance.
                                        YouTubeThumbnailLoader previousLoader = mThumbnailViewToLoaderMap.put(youTubeThumbnailView,youTubeThumbnailLoader);
                                        if (previousLoader != null && previousLoader != youTubeThumbnailLoader) {
                                            previousLoader.release();
                                        }
                                        youTubeThumbnailLoader.setVideo(model.getVideo());
                                    }

                                    @Override
                                    public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {

                                    }
                                });

                        viewHolder.ImageButtonYoutubePlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Playback happens in a separate activity that receives the video
                                // id and title as extras.
                                Intent intent =new Intent(context, ActivityVideo.class);
                                intent.putExtra("videoId",model.getVideo());
                                intent.putExtra("videoTitle",model.getTitle());
                                startActivity(intent);
                            }
                        });
                    }else{
                        viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                    }
                }else{
                    /* video is null */
                    viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);

                }



                Map<String, String> mapImageUrls = model.getImages();
                // A circular with no image map ends the bind here. This works because the image
                // section is the last thing bound.
                if (mapImageUrls == null) {
                    viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                    viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                    return;
                }

                int imageCount = mapImageUrls.size();

                // This reference and the query below point at the same images node of this
                // circular. The reference's string form is passed to the details screen, while the
                // query feeds the nested adapter in key order.
                final DatabaseReference databaseReferenceImage = getRef(position).child("images");
                databaseReferenceImage.keepSynced(true);


                final Query querySortedChild = databaseReferenceBulletin.child(key).child("images").orderByKey();
                querySortedChild.keepSynced(true);
                String imageDbRefSingle = databaseReferenceImage.getRef().toString();
                String imageUrl = "";

                //keep the last image url
                for (Object key2 : mapImageUrls.keySet()) {
                    imageUrl = mapImageUrls.get(key2.toString());
                }
                //for single image
                final String finalKeysValue = imageUrl;
                final String finalImageDbRef = imageDbRefSingle;


                //if only one image, set directly to the view
                if (imageCount == 1) {
                    viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.VISIBLE);
                    viewHolder.imageViewPostSingleImage.setVisibility(View.VISIBLE);
                    MyUtils.loadThumbnailGlide(context, viewHolder.imageViewPostSingleImage, imageUrl);
                    viewHolder.imageViewPostSingleImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            /* send the url to details activity */
                            Intent intent = new Intent(context, ImageDetailsActivity.class);
                            intent.putExtra("url", finalImageDbRef);
                            intent.putExtra("imageUrl", finalKeysValue);
                            startActivity(intent);
                        }
                    });
                    return;
                }

                viewHolder.recyclerViewImage.setVisibility(View.VISIBLE);

                // With two or more images a nested adapter listens on this circular's images
                // ordered by key. Each bind creates and starts a new nested adapter; the one left on
                // the holder by an earlier bind is stopped when the holder is reset.
                FirebaseRecyclerOptions<String> options = new FirebaseRecyclerOptions.Builder<String>()
                        .setQuery(querySortedChild, String.class)
                        .build();

                FirebaseRecyclerAdapter<String, ImageViewHolder> adapter = new FirebaseRecyclerAdapter<String, ImageViewHolder>(options) {
                    @Override
                    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_image, parent, false);
                        return new ImageViewHolder(itemView);
                    }

                    @Override
                    protected void onBindViewHolder(ImageViewHolder holder, int position, String model) {

                        MyUtils.loadThumbnailGlide(context, holder.imageViewSingleRecyclerImage, model);
                        final String finalModel = model;
                        holder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
            /* send the url to details activity */
                                Intent intent = new Intent(context, ImageDetailsActivity.class);
                                intent.putExtra("url", finalImageDbRef);
                                intent.putExtra("imageUrl", finalModel);
                                startActivity(intent);
                            }
                        });

                    }
                };
                viewHolder.recyclerViewImage.setAdapter(adapter);
                adapter.startListening();
                // Tracking the nested adapter lets it be stopped either on the next bind of this
                // holder or in onDestroy.
                imageAdapters.add(adapter);


            }
        };
        recyclerView.setAdapter(adapter);
        adapter.startListening();

        // Used to scroll to the notified circular once it arrives. Only the first position of each
        // inserted range is compared with the notification key.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);

                int messageCount = adapter.getItemCount();
                int lastVisiblePosition =
                        layoutManager.findLastCompletelyVisibleItemPosition();

                String postKey = adapter.getRef(positionStart).getKey();

                MyUtils.logThis("postKey=" + postKey + " , notificationKey="+notificationKey+" at position " + (positionStart));
                // This compares against whatever the key holds when the insert arrives. Once a
                // bind has cleared it to an empty string, later inserts never match.
                if (postKey.equals(notificationKey)) {
                    recyclerView.scrollToPosition(positionStart);
                    MyUtils.logThis("scroll to " + positionStart);
                }

            }
        });

    }

    /**
     * The listener is created here but only added in onStart and removed in onStop. Each onStart
     * can therefore trigger another callback.
     */
    private void setupAuthStateListener() {
        firebaseAuth = FirebaseAuth.getInstance();
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // With no signed-in user, the open student node and the built-in centre code are
                // stored, and the drawer is hidden and locked. The list is then reloaded on every
                // callback, since authFlag is not consulted on this path.
                if(firebaseAuth.getCurrentUser()==null){
                    //user is not logged in, use open student node for unregistered students
                    localDB.setDefaultStudent("open");
                    localDB.setDefaultStudentCenter(getString(R.string.center_code));
                    toolbar.setNavigationIcon(null);
                    drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    readAllCircular();
                    return;
                }
                firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                // A signed-in user reads the centre already stored in local storage. authFlag
                // keeps this to a single load per activity instance.
                if(firebaseUser!=null){
                    if(!authFlag) {
                        authFlag = true;
                        readAllCircular();
                    }
                }
            }
        };

    }

    /**
     * The toggle ties the drawer to the toolbar's navigation icon. The signed-out path of the auth
     * listener later removes that icon and locks the drawer shut.
     */
    private void setupNavigationDrawer() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle( getResources().getString(R.string.announcements));
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Closing the drawer after navigating and returning true marks the item as handled.
        MyUtils.navigateStudent(menuItem.getItemId(),context,toolbar,firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Works out a file name and MIME type from the URL, queues the download into the public
     * Downloads directory, and records the download id. The completion receiver can then store and
     * open the result.
     */
    private void downloadFile(final String attachmentUrl) {
        Uri fileUri = Uri.parse(attachmentUrl);
        String mimeType = MyUtils.getMimeType(fileUri.toString());
        File file = new File(attachmentUrl);
        String fileName = file.getName();
        String fileExtension = "";
        // The extension is taken from the last dot of the last path segment, and anything from a
        // question mark onward is cut off. For example, "report.pdf?x=1" gives ".pdf?x=1" and then
        // ".pdf". A name whose only dot is at index 0 gets no extension.
        int fileExtensionIndex = fileName.lastIndexOf(".");
        if (fileExtensionIndex > 0) {
            fileExtension = fileName.substring(fileExtensionIndex);
        }
        if(fileExtension.contains("?")){
            fileExtension=fileExtension.substring(0,fileExtension.indexOf("?"));
        }
        int fileNameIndex = fileName.lastIndexOf("%2F");
        fileName = MyUtils.getFileName(context, fileUri);
        // The extension is used only for the fallback name. When MyUtils.getFileName returns null
        // or an empty string, the file becomes "file " plus the current milliseconds plus the
        // extension, for example "file 1700000000000.pdf".
        if(fileName == null ){
            /* fall back to timestamping*/
            fileName = "file "+System.currentTimeMillis() + fileExtension;
        }else {
            if (fileName.length() < 1) {
                fileName = "file "+System.currentTimeMillis() + fileExtension;
            }
        }


        // The completion receiver is registered on the first download request.
        if (!downloadReceiverRegistered) {
            context.registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            downloadReceiverRegistered = true;
        }
        DownloadManager downloadManager;

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(attachmentUrl));
        request.setDescription(getResources().getString(R.string.downloading));
        request.setTitle(fileName);
        request.allowScanningByMediaScanner();
        request.setMimeType(mimeType);

        // The system notification stays visible after completion, so the user can still reach the
        // file if this activity is gone.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,fileName);
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Long downloadId = downloadManager.enqueue(request);

        //remember downloadIds and attachment urls
        downloadIdUrlMap.put(downloadId, attachmentUrl);

        Toast.makeText(context, getResources().getString(R.string.download_started), Toast.LENGTH_SHORT).show();
    }

    BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // A missing id extra yields 0, which the query below is unlikely to match, so
                // nothing is opened.
                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                openDownloadedAttachment(context, downloadId);
            }

        }
    };

    /* open downloaded file*/
    private void openDownloadedAttachment(final Context context, final long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            // The URI is stored before the status is checked, so a failed download can store a
            // null or stale URI. The tap handler then treats a missing path or a missing file as a
            // reason to download again.
            String attachmentUrl = downloadIdUrlMap.get(downloadId);
            if(attachmentUrl != null){
                if(attachmentUrl.length()>1){
                    localDB.setString(attachmentUrl,downloadLocalUri);
                }
            }
            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
            }
        }
        // The cursor is closed on both branches, including when no row matches the id.
        cursor.close();
    }

    /* Used to open the downloaded attachment. */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {
            // Get Content Uri.
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                // FileUri - Convert it to contentUri.
                File file = new File(attachmentUri.getPath());
                // getUriForFile needs a FileProvider registered with this package-based authority
                // that covers the file's directory; otherwise it throws.
                attachmentUri = FileProvider.getUriForFile(context, getPackageName()+".provider", file);
            }

            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            // The read grant lets the viewing app open the content URI without any storage
            // permission of its own.
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "unable to open file", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onPause() {
        // Hides the progress dialog when leaving the screen, so the dialog is not left attached
        // when the activity goes to the background before data arrives.
        MyUtils.hideProgress(context,progressDialog);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Thumbnail loaders are released and the main and image adapters stop listening here, so
        // their resources do not outlive the activity.
        Glide.get(this).clearMemory();
        for (YouTubeThumbnailLoader thumbnailLoader : mThumbnailViewToLoaderMap.values()) {
            thumbnailLoader.release();
        }
        if(youTubeThumbnailLoader!=null) {
            youTubeThumbnailLoader.release();
        }
        if(adapter!=null) {
            adapter.stopListening();
        }
        for (FirebaseRecyclerAdapter imageAdapter : imageAdapters) {
            imageAdapter.stopListening();
        }
        // The receiver is unregistered only if it was registered, because unregistering a receiver
        // that was never registered throws.
        if (downloadReceiverRegistered) {
            context.unregisterReceiver(attachmentDownloadCompleteReceive);
            downloadReceiverRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Adding the listener triggers a callback with the current auth state, and that callback
        // starts the first load of the list.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        // Removing the listener while stopped keeps auth changes in the background from reloading
        // the list.
        if(authStateListener!=null){
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first, and a second back press leaves the screen.
        if(drawer.isDrawerOpen(GravityCompat.START)){
            drawer.closeDrawer(GravityCompat.START);
        }else {
            super.onBackPressed();
        }
    }
}
