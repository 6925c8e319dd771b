/*
 * Shows the staff circulars of the user's current center as a live list from the realtime
 * database. Each row can hold a collapsible description, downloadable attachments, a YouTube
 * thumbnail and one or more images. onCreate builds the views and drawer, makes a one-shot read
 * that dismisses the spinner and then attaches the live adapter, and prepares an auth listener
 * that onStart attaches. That listener sends a signed-out user away and loads the user's
 * authorization once, which controls the delete icons and the add action. Attachments download
 * through DownloadManager, and a completion receiver records each file's local URI in LocalDB so a
 * later tap opens it directly.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.ExpandableTextView;
import com.rallenix.edu.helper.GetUserCallback;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.CircularViewHolder;
import com.rallenix.edu.holder.ImageViewHolder;
import com.rallenix.edu.model.AuthorizationModel;
import com.rallenix.edu.model.CircularModel;
import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.github.hujiaweibujidao.wava.Techniques;
import com.github.hujiaweibujidao.wava.YoYo;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.navigation.NavigationView;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.google.firebase.analytics.FirebaseAnalytics;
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

public class StaffCircularActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Authorization of the signed-in user for the current center, set by readUser. It stays null
     * until that read arrives, so rows bound before then get no delete listener.
     */
    AuthorizationModel authorization;
    private FirebaseUser firebaseUser;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseAuth firebaseAuth;
    private Context context;
    private RecyclerView recyclerView;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Menu optionsMenu;
    private Menu navMenu;
    private DrawerLayout drawer;
    private ProgressDialog progressDialog;
    private LocalDB localDB;
    private DatabaseReference refCircular;
    private FirebaseRecyclerAdapter adapter;
    private LayoutInflater inflater;
    /**
     * Key of the circular a notification pointed to, taken from LocalDB in init. The matching row
     * is highlighted once, then this is set to an empty string so rebinding the row doesn't replay
     * the animation.
     */
    private String notificationKey;
    private Toolbar toolbar;
    /**
     * Makes readUser run once even though the auth listener fires on every onStart and on each
     * auth change.
     */
    private Boolean authFlag = false;
    private Query querySortedChild;
    /**
     * Most recently initialised thumbnail loader. It is released in onDestroy along with every
     * loader in the map below.
     */
    private YouTubeThumbnailLoader youTubeThumbnailLoader;
    /**
     * Thumbnail view to loader, so onDestroy can release every loader. A recycled thumbnail view
     * that is initialised again replaces its own entry, and its earlier loader is released.
     */
    private Map<View, YouTubeThumbnailLoader> mThumbnailViewToLoaderMap;
    /**
     * DownloadManager id to the source URL, filled by downloadFile and read when the completion
     * broadcast arrives. It lives only as long as this activity instance.
     */
    private HashMap<Long, String> downloadIdUrlMap = new HashMap<>();
    private boolean downloadReceiverRegistered = false;
    private final Set<FirebaseRecyclerAdapter> imageAdapters = new HashSet<>();
    private DatabaseReference userReference;
    private ValueEventListener userListener;

    /**
     * Receives DownloadManager completion broadcasts after downloadFile registers it. A broadcast
     * without an id extra falls back to 0.
     */
    BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                openDownloadedAttachment(context, downloadId);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_circular);
        // Order matters: init sets the toolbar that the drawer toggle needs, and it creates the
        // localDB and progressDialog that readCircular uses. setupAuthStateListener only builds
        // the listener, and onStart attaches it.
        init();
        setupNavigationDrawer();
        readCircular();
        setupAuthStateListener();
        MyUtils.internetStateListener(context);
    }

    private void readCircular() {
        // Reads the node center/<center>/staff/circular for the center stored in LocalDB.
        // keepSynced keeps a local copy current, so the list still loads offline.
        refCircular = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("staff").child("circular");
        refCircular.keepSynced(true);

        // Ordered by the value of each post's date child, compared the way the database orders
        // values. The reversed layout set in init decides which end appears first.
        querySortedChild = refCircular.orderByChild("date");
        querySortedChild.keepSynced(true);
        // This one-shot read only dismisses the spinner and warns when there are no children. The
        // adapter is attached in every case, so circulars added later still appear.
        querySortedChild.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                progressDialog.dismiss();
                if (!dataSnapshot.hasChildren())
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();

                setupFirebaseRecyclerAdapter();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void init() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        context = this;
        localDB = new LocalDB(context);
        firebaseAuth = FirebaseAuth.getInstance();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Marks circular data as seen and consumes the stored notification key. Removing the key
        // means reopening this screen won't highlight the same post again.
        localDB.setNewDataSeen("staffCircular");
        mThumbnailViewToLoaderMap = new HashMap<>();
        notificationKey = localDB.getString("staffCircular");
        localDB.removeString("staffCircular");

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        // The spinner can be cancelled with back but not by touching outside. It is dismissed by
        // the first circular read or by readUser, whichever arrives first.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        drawer = findViewById(R.id.drawer_layout);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Reverse layout puts adapter position 0 at the bottom, so the last item of the
        // date-ordered query is drawn first.
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Used to inflate one attachment row per file inside each post.
        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void setupAuthStateListener() {
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {

                // A signed-out user goes to OutActivity with CLEAR_TOP, and this screen finishes.
                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.logThis("user not logged in");

                    Intent intent = new Intent(context, OutActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null) {
                        // The first signed-in callback starts readUser. Later callbacks don't,
                        // because the user listener it adds stays attached.
                        if (!authFlag) {
                            authFlag = true;
                            readUser();
                        }
                    }
                }
            }
        };
    }

    private void setupFirebaseRecyclerAdapter() {

        // The live adapter uses the same sorted query as the one-shot read, so it adds, changes
        // and removes rows as the node changes.
        FirebaseRecyclerOptions<CircularModel> options = new FirebaseRecyclerOptions.Builder<CircularModel>().setQuery(querySortedChild, CircularModel.class).build();
        adapter = new FirebaseRecyclerAdapter<CircularModel, CircularViewHolder>(options) {

            @NonNull
            @Override
            public CircularViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bulletin, parent, false);
                return new CircularViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(@NonNull final CircularViewHolder viewHolder, int position, @NonNull final CircularModel model) {

                // The database key of this post. It is used for the notification highlight, for
                // deletion and for the nested image query.
                final String postKey = getRef(position).getKey();

                // String.equals is false for a null or empty key, so a row is animated only when
                // it matches a pending notification. The animation fades the row in downward over
                // 1.5 s and fades its background from amber to white over 2 s.
                if (postKey.equals(notificationKey)) {
                    YoYo.with(Techniques.FadeInDown).duration(1500).interpolate(new AccelerateDecelerateInterpolator()).playOn(viewHolder.linearLayoutContainer);
                    ObjectAnimator.ofObject(viewHolder.linearLayoutContainer, "backgroundColor", new ArgbEvaluator(), getResources().getColor(R.color.amber), Color.WHITE).setDuration(2000).start();
                    notificationKey = "";
                }

                viewHolder.textViewPostTitle.setText(model.getTitle());
                viewHolder.textViewDescription.setText(model.getDescription());

                viewHolder.textViewPostDate.setText(model.getDate());
                // Holders are recycled, so every optional section is hidden first, and the steps
                // below show only what this post has.
                viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                viewHolder.recyclerViewImage.setVisibility(View.GONE);
                viewHolder.buttonExpandCollapse.setVisibility(View.GONE);

                // Keeps the toggle's label and icon in step with the description's expanded or
                // collapsed state.
                viewHolder.textViewDescription.setOnExpandListener(new ExpandableTextView.OnExpandListener() {
                    @Override
                    public void onExpand(@NonNull ExpandableTextView view) {
                        viewHolder.buttonExpandCollapse.setText(getString(R.string.show_less));
                        viewHolder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expand, 0, 0, 0);
                    }

                    @Override
                    public void onCollapse(@NonNull ExpandableTextView view) {
                        viewHolder.buttonExpandCollapse.setText(getString(R.string.show_more));
                        viewHolder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_collapse, 0, 0, 0);
                    }
                });
                viewHolder.buttonExpandCollapse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        viewHolder.textViewDescription.toggle();
                    }
                });
                // Each bind starts collapsed, so a recycled holder doesn't keep the previous
                // post's expanded state.
                viewHolder.textViewDescription.collapse();
                MyUtils.logThis("getDescription length=" + String.valueOf(model.getDescription().length()));
                // The toggle appears only for descriptions longer than 200 characters. For
                // example, a length of 200 hides it and 201 shows it.
                if (model.getDescription().length() <= 200) {
                    viewHolder.buttonExpandCollapse.setVisibility(View.GONE);
                    MyUtils.logThis("hide buttonExpandCollapse <=200 ");
                } else {
                    viewHolder.buttonExpandCollapse.setVisibility(View.VISIBLE);
                    // In this branch the length is over 200, so the logged prefix is always the
                    // first 200 characters.
                    int words = model.getDescription().length() < 200 ? model.getDescription().length() : 200;
                    MyUtils.logThis("show buttonExpandCollapse words->" + model.getDescription().substring(0, words));
                }

                if (authorization != null) {
                    // The delete icon gets a listener only when authorization has loaded and
                    // grants staff circular writes.
                    if (authorization.isW_staff_circular()) {
                        viewHolder.imageViewDelete.setVisibility(View.VISIBLE);
                        viewHolder.imageViewDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogWhite));
                                builder.setTitle("Confirm delete!");
                                builder.setMessage("Are you sure you want to delete ?");
                                builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        // The spinner is shown only when handleOfflineTask returns
                                        // true, and the success listener dismisses it.
                                        if (MyUtils.handleOfflineTask(context, "Deleted Offline", null)) progressDialog.show();
                                        // Removes the whole post by its key. The adapter listens
                                        // to the query, so the row disappears on its own, and the
                                        // success path then logs the action and posts a
                                        // notification.
                                        refCircular.child(postKey).removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                progressDialog.dismiss();

                                                MyUtils.logAction(context, "delete", firebaseUser.getUid(), postKey, "staff circular deleted - " + model.getTitle(), "staff circular");
                                                MyUtils.notifyTask(context, "Action complete", "Staff circular deleted successfully", new GetUserCallback() {
                                                    @Override
                                                    public void done() {

                                                    }
                                                });
                                            }
                                        });
                                    }
                                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                builder.show();
                            }
                        });
                    }
                }

                /**
                 * Displays attachments
                 */

                viewHolder.linearLayoutAttachment.removeAllViews();
                // Attachment rows are rebuilt on every bind from the post's files map, whose
                // values are the remote file URLs.
                viewHolder.linearLayoutAttachment.setVisibility(View.GONE);
                Map<String, String> attachments = model.getFiles();
                if (attachments != null) {
                    if (attachments.size() > 0) {
                        viewHolder.linearLayoutAttachment.setVisibility(View.VISIBLE);
                        for (final Object key : attachments.keySet()) {

                            final String attachmentUrl = attachments.get(key.toString());
                            final Uri attachmentUri = Uri.parse(attachmentUrl);
                            View itemView = inflater.inflate(R.layout.row_attachment, viewHolder.linearLayoutAttachment, false);
                            TextView textViewAttachment = itemView.findViewById(R.id.textViewAttachment);
                            // The label is the file name that MyUtils derives from the remote URI.
                            textViewAttachment.setText(MyUtils.getFileName(context, attachmentUri));
                            ImageView imageButtonDownloadAttachment = itemView.findViewById(R.id.imageButtonDownloadAttachment);

                            imageButtonDownloadAttachment.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // Without storage permission, this tap only asks for it, and
                                    // the user must tap again to download.
                                    if (!MyUtils.hasStoragePermission(context)) {
                                        Toast.makeText(context, getResources().getString(R.string.requires_storage_permission), Toast.LENGTH_SHORT).show();
                                        MyUtils.requestStoragePermission(context);
                                    } else {
                                        // LocalDB maps a remote URL to the local URI of an earlier
                                        // finished download. The stored file opens directly if its
                                        // path still exists; otherwise, or with no stored entry,
                                        // the file is downloaded again.
                                        if (localDB.getString(attachmentUrl) != null) {
                                            String oldLocalUri = localDB.getString(attachmentUrl);
                                            Uri localUri = Uri.parse(oldLocalUri);
                                            if (localUri.getPath() == null) {
                                                downloadFile(attachmentUrl);
                                            } else {
                                                File file = new File(localUri.getPath());
                                                if (file.exists()) {
                                                    // The MIME type comes from the remote URL, not the
                                                    // local file.
                                                    String mimeType = MyUtils.getMimeType(attachmentUri.toString());
                                                    openDownloadedAttachment(context, localUri, mimeType);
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
                            viewHolder.linearLayoutAttachment.addView(itemView);
                        }
                    }
                }

                /**
                 * Displays video
                 */

                if (model.getVideo() != null) {
                    MyUtils.logThis("video found validating ");
                    // A video value counts only when it is longer than one character. It is stored
                    // as the thumbnail view's tag.
                    if (model.getVideo().length() > 1) {
                        MyUtils.logThis("video id = " + model.getVideo());
                        viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.VISIBLE);
                        viewHolder.youTubeThumbnailView.setTag(model.getVideo());
                        // Initialisation is asynchronous. On success the loader is pointed at this
                        // video and kept so onDestroy can release it.
                        viewHolder.youTubeThumbnailView.initialize(getString(R.string.youtube_developer_key), new YouTubeThumbnailView.OnInitializedListener() {
                            @Override
                            public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader youTubeThumbnailLoader) {
                                youTubeThumbnailLoader.setVideo(model.getVideo());
                                StaffCircularActivity.this.youTubeThumbnailLoader = youTubeThumbnailLoader;
                                YouTubeThumbnailLoader previousLoader = mThumbnailViewToLoaderMap.put(youTubeThumbnailView, youTubeThumbnailLoader);
                                if (previousLoader != null && previousLoader != youTubeThumbnailLoader) {
                                    previousLoader.release();
                                }
                            }

                            @Override
                            public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {

                            }
                        });
                        // Play opens ActivityVideo with the video id and post title as extras.
                        viewHolder.ImageButtonYoutubePlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, ActivityVideo.class);
                                intent.putExtra("videoId", model.getVideo());
                                intent.putExtra("videoTitle", model.getTitle());
                                startActivity(intent);
                            }
                        });
                    } else {
                        MyUtils.logThis("invalid video");
                        viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                    }
                } else {
                    MyUtils.logThis("No video");
                    viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                }

                /**
                 * Images display
                 */

                Map<String, String> images = model.getImages();
                // With no images map, both image sections stay hidden.
                if (images == null) {
                    MyUtils.logThis("no of images : 0");
                    viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                    viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                } else {
                    int count = images.size();
                    MyUtils.logThis("no of images : " + count);
                    // The images node's reference string is passed to ImageDetailsActivity as
                    // "url", alongside the tapped image's own URL.
                    final DatabaseReference dbReferenceImage = getRef(position).child("images");
                    dbReferenceImage.keepSynced(true);
                    final String imageDbRef = dbReferenceImage.getRef().toString();
                    final Query querySortedChildImage = refCircular.child(postKey).child("images").orderByKey();
                    querySortedChildImage.keepSynced(true);

                    String keysValue = "";
                    // After the loop, keysValue holds the last value visited. It is used only when
                    // the map has exactly one entry, so it is that single image.
                    for (final Object key : images.keySet()) {
                        keysValue = images.get(key.toString());
                    }
                    final String finalKeysValue = keysValue;
                    // One image uses the single ImageView. Any other count, including an empty
                    // map, goes to the nested list.
                    if (count == 1) {
                        viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.VISIBLE);
                        viewHolder.imageViewPostSingleImage.setVisibility(View.VISIBLE);
                        MyUtils.loadThumbnailGlide(context, viewHolder.imageViewPostSingleImage, finalKeysValue);
                        viewHolder.imageViewPostSingleImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, ImageDetailsActivity.class);
                                intent.putExtra("url", imageDbRef);
                                intent.putExtra("imageUrl", finalKeysValue);
                                startActivity(intent);
                            }
                        });
                        MyUtils.logThis("show 1 image return");
                        // Ends the bind early; no work remains after the image section.
                        return;
                    } else {
                        viewHolder.recyclerViewImage.setVisibility(View.VISIBLE);

                        // A fresh nested adapter over the post's images, ordered by key, is
                        // created and starts listening on every bind.
                        FirebaseRecyclerOptions<String> optionsImage = new FirebaseRecyclerOptions.Builder<String>().setQuery(querySortedChildImage, String.class).build();
                        FirebaseRecyclerAdapter<String, ImageViewHolder> adapterImage = new FirebaseRecyclerAdapter<String, ImageViewHolder>(optionsImage) {

                            @NonNull
                            @Override
                            public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_image, parent, false);
                                return new ImageViewHolder(view);
                            }

                            @Override
                            protected void onBindViewHolder(@NonNull final ImageViewHolder viewHolder, int position, @NonNull final String imageUrl) {
                                // Each image cell loads its thumbnail and opens the same details
                                // screen with its own URL.
                                MyUtils.loadThumbnailGlide(context, viewHolder.imageViewSingleRecyclerImage, imageUrl);
                                viewHolder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(context, ImageDetailsActivity.class);
                                        intent.putExtra("url", imageDbRef);
                                        intent.putExtra("imageUrl", imageUrl);
                                        startActivity(intent);
                                    }
                                });
                            }
                        };
                        RecyclerView.Adapter previousImages = viewHolder.recyclerViewImage.getAdapter();
                        if (previousImages instanceof FirebaseRecyclerAdapter) {
                            ((FirebaseRecyclerAdapter) previousImages).stopListening();
                            imageAdapters.remove(previousImages);
                        }
                        viewHolder.recyclerViewImage.setAdapter(adapterImage);
                        adapterImage.startListening();
                        imageAdapters.add(adapterImage);
                    }
                }
            }
        };
        recyclerView.setAdapter(adapter);
        adapter.startListening();
    }

    private void readUser() {
        // This listener stays attached, so the drawer and add action are re-rendered whenever the
        // user node changes.
        final DatabaseReference dbRef = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("user").child(firebaseUser.getUid());
        dbRef.keepSynced(true);
        userReference = dbRef;
        userListener = dbRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The drawer and menu are changed only when the user has an authorization entry
                // for the current center.
                if (dataSnapshot.child("authorization").child(localDB.getCenter()).exists()) {
                    authorization = dataSnapshot.child("authorization").child(localDB.getCenter()).getValue(AuthorizationModel.class);

                    MyUtils.renderDrawerUI(navMenu, authorization);

                    // The add action is hidden when isW_staff_circular is false. optionsMenu is set in
                    // onCreateOptionsMenu.
                    if (optionsMenu != null && !authorization.isW_staff_circular()) {
                        optionsMenu.findItem(R.id.action_add).setVisible(false);
                    }
                }
                // Dismisses the spinner whether or not an authorization entry was found.
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void setupNavigationDrawer() {
        drawer = findViewById(R.id.drawer_layout);
        // Links the toolbar's drawer icon to the drawer layout and syncs its open or closed state.
        ActionBarDrawerToggle toogle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toogle);
        toogle.syncState();
        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        // Kept so readUser can show or hide drawer items according to authorization.
        navMenu = navigationView.getMenu();
    }

    /**
     * Downloads a file if the attachment not downloaded previously
     *
     * @param url url of the file to be downloaded
     */
    private void downloadFile(String url) {
        MyUtils.logThis("downloadFile");
        Uri fileUri = Uri.parse(url);

        String fileMimeType = MyUtils.getMimeType(fileUri.toString());
        // The name comes from the URL's last path segment. For "a/b%2Fnotes.pdf?alt=media" it is
        // "b%2Fnotes.pdf?alt=media", from the last dot the extension is ".pdf?alt=media", and
        // cutting at "?" leaves ".pdf".
        String firebaseFileName = new File(url).getName();
        String firebaseFileExtension = "";
        int dotPosition = firebaseFileName.lastIndexOf(".");
        // Requiring a position above 0 means a name that only starts with a dot gets no extension.
        if (dotPosition > 0) {
            firebaseFileExtension = firebaseFileName.substring(dotPosition);
        }
        if (firebaseFileExtension.contains("?")) {
            int questionPos = firebaseFileExtension.indexOf("?");
            firebaseFileExtension = firebaseFileExtension.substring(0, questionPos);
        }
        int slashPosition = firebaseFileName.lastIndexOf("%2F");

        String fileName = MyUtils.getFileName(context, fileUri);
        // If no usable name is derived, it falls back to "file <current millis><extension>", for
        // example "file 1700000000000.pdf".
        if (fileName == null) {
            fileName = "file " + System.currentTimeMillis() + firebaseFileExtension;
        } else if (fileName.length() < 1) {
            fileName = "file " + System.currentTimeMillis() + firebaseFileExtension;
        }

        //download
        if (!downloadReceiverRegistered) {
            context.registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            downloadReceiverRegistered = true;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription(getResources().getString(R.string.downloading));
        request.setTitle(fileName);
        request.allowScanningByMediaScanner();
        request.setMimeType(fileMimeType);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Saves the file under the public Downloads folder with the chosen name, and the system
        // notification stays after completion.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long fileDownloadedId = manager.enqueue(request);
        // Lets the completion receiver find the remote URL for this download id.
        downloadIdUrlMap.put(fileDownloadedId, url);
        MyUtils.logThis("fileDownloadedId=" + fileDownloadedId);
        Toast.makeText(context, getResources().getString(R.string.download_started), Toast.LENGTH_SHORT).show();
    }

    /**
     * Looks up the finished download by id. When the source URL is known, it stores that URL's
     * local URI in LocalDB whatever the status, and opens the file only when the status is
     * successful and the local URI is present.
     */
    private void openDownloadedAttachment(final Context context, long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            String downloadedFileUrlFinal = downloadIdUrlMap.get(downloadId);
            if (downloadedFileUrlFinal != null) {
                if (downloadedFileUrlFinal.length() > 1) {
                    localDB.setString(downloadedFileUrlFinal, downloadLocalUri);
                }
            }
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
            }
        }
        cursor.close();
    }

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

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Navigation is delegated to MyUtils, and the drawer is then closed.
        MyUtils.navigate(menuItem.getItemId(), context, mFirebaseAnalytics, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored so readUser can hide the add action once authorization arrives.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_add, menu);
        if (authorization != null && !authorization.isW_staff_circular()) {
            menu.findItem(R.id.action_add).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add) {
            // The add action opens AddStaffCircularActivity. New posts then appear through the
            // live adapter.
            startActivity(new Intent(context, AddStaffCircularActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The auth listener is attached in onStart and removed in onStop, so it fires again on
        // every start. authFlag keeps readUser from running twice.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Glide requests are paused while the screen is not in the foreground.
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the screen only when the drawer is closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases every YouTube thumbnail loader and stops the main adapter's listener before the
        // activity is destroyed.
        Glide.get(this).clearMemory();
        if (downloadReceiverRegistered) {
            context.unregisterReceiver(attachmentDownloadCompleteReceive);
            downloadReceiverRegistered = false;
        }
        for (YouTubeThumbnailLoader loader : mThumbnailViewToLoaderMap.values()) {
            loader.release();
        }
        if (youTubeThumbnailLoader != null) {
            youTubeThumbnailLoader.release();
        }
        if (adapter != null) {
            adapter.stopListening();
        }
        for (FirebaseRecyclerAdapter imageAdapter : imageAdapters) {
            imageAdapter.stopListening();
        }
        if (userListener != null) {
            userReference.removeEventListener(userListener);
        }
        super.onDestroy();
    }


}
