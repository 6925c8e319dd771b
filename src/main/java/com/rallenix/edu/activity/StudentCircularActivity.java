/*
 * Shows a center's circulars from the realtime database as a list, newest first. Each row has a
 * title, an expandable description, attachments, an optional YouTube thumbnail and images.
 * onCreate builds the views and a loading dialog, then reads the circular node once. When that
 * first read arrives, the dialog is dismissed and a live FirebaseRecyclerAdapter over the
 * date-ordered query takes over. The auth listener, attached in onStart, reads the user record
 * once per activity; that fills `authorization`, which reveals delete buttons on rows bound
 * afterwards and can hide the add action. Attachments are fetched through DownloadManager, and a
 * map from download id to URL lets the completion handler store the local file location in
 * LocalDB, so a later tap opens the saved file instead of downloading again.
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

/**
 * Acts as the navigation drawer's item listener as well as the circular list screen.
 */
public class StudentCircularActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Null until readUser finds an authorization entry for the local center; onBindViewHolder
     * checks it before showing delete buttons, and readUser uses it to hide the add action.
     */
    AuthorizationModel authorization;
    private Toolbar toolbar;
    private Context context;
    private LocalDB localDB;
    private FirebaseAuth firebaseAuth;
    private ProgressDialog progressDialog;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Keyed by thumbnail view, so a view that is initialised again replaces its entry; onDestroy
     * releases every loader held here.
     */
    private Map<View, YouTubeThumbnailLoader> mThumbnailViewToLoaderMap;
    /**
     * Set the first time a signed-in user is seen, so readUser attaches its listener only once
     * even though the auth listener fires on every attach and sign-in change.
     */
    private Boolean authFlag = false;

    /**
     * navMenu is captured in setupNavigationDrawer and optionsMenu in onCreateOptionsMenu;
     * readUser changes both once the authorization arrives.
     */
    private Menu navMenu, optionsMenu;
    private RecyclerView recyclerView;
    private DrawerLayout drawer;
    private LayoutInflater inflater;

    private FirebaseRecyclerAdapter adapter;
    private DatabaseReference refCircular;
    private Query querySortedChild;
    /**
     * Holds whichever thumbnail loader finished initialising most recently; it is released in
     * onDestroy alongside the mapped loaders.
     */
    private YouTubeThumbnailLoader youTubeThumbnailLoader;

    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;
    /**
     * Key of the circular that the opening notification pointed at; onBindViewHolder highlights
     * the matching row once and then blanks this value.
     */
    private String notificationKey;
    /**
     * Filled by downloadFile with the id DownloadManager returns, and read by the completion
     * handler to find which source URL a finished download belongs to.
     */
    private HashMap<Long, String> downloadIdUrlMap = new HashMap<>();
    private final Set<FirebaseRecyclerAdapter> imageAdapters = new HashSet<>();
    private DatabaseReference userReference;
    private ValueEventListener userListener;
    private boolean downloadReceiverRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: init must run first because it sets context, localDB, progressDialog
        // and recyclerView, which readCircular and the listeners use. setupAuthStateListener only
        // builds the listener; onStart attaches it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circular);
        init();
        setupNavigationDrawer();
        readCircular();
        setupAuthStateListener();
        MyUtils.internetStateListener(context);
    }

    /**
     * Points at center/<local center>/announcements/circular and orders it by the "date" child.
     * The one-time read only serves to learn when the first data is available and whether the node
     * is empty; the adapter then attaches its own live listener to the same query.
     */
    private void readCircular() {
        refCircular = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("announcements").child("circular");
        // keepSynced keeps this node and the sorted query in the local cache, so the list can be
        // shown from cached data.
        refCircular.keepSynced(true);
        querySortedChild = refCircular.orderByChild("date");
        querySortedChild.keepSynced(true);
        querySortedChild.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The adapter is built even for an empty node, after the toast, so circulars added
                // later still appear live.
                progressDialog.dismiss();
                if (!dataSnapshot.hasChildren()) {
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                }
                setupFirebaseRecyclerAdapter();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressDialog.dismiss();
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Creates the shared helpers, shows the loading dialog before any data exists, and configures
     * the list layout. readCircular and readUser dismiss the dialog when their results arrive.
     */
    private void init() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        context = this;
        localDB = new LocalDB(context);
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        localDB.setNewDataSeen("circular");
        mThumbnailViewToLoaderMap = new HashMap<>();
        // The notification key is read and then removed from LocalDB, so reopening the screen
        // later does not highlight the same circular again.
        notificationKey = localDB.getString("circular");
        localDB.removeString("circular");
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        // The dialog can be dismissed with back but not by touching outside it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        drawer = findViewById(R.id.drawer_layout);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // With both stackFromEnd and reverseLayout set, the last child of the ascending "date"
        // order is drawn at the top, so the latest circulars come first.
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Without a signed-in user, opens OutActivity with CLEAR_TOP and finishes this screen. With a
     * user, it records firebaseUser and starts readUser only on the first such callback.
     */
    private void setupAuthStateListener() {
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.logThis("user not logged in");
                    Intent intent = new Intent(context, OutActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null) {
                        if (!authFlag) {
                            authFlag = true;
                            readUser();
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the live adapter over querySortedChild. Each bind fills one CircularViewHolder from a
     * CircularModel and wires its listeners. startListening at the end is what actually attaches
     * the database listener.
     */
    private void setupFirebaseRecyclerAdapter() {
        FirebaseRecyclerOptions<CircularModel> options = new FirebaseRecyclerOptions.Builder<CircularModel>().setQuery(querySortedChild, CircularModel.class).build();

        adapter = new FirebaseRecyclerAdapter<CircularModel, CircularViewHolder>(options) {
            @Override
            public CircularViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bulletin, parent, false);
                return new CircularViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(final CircularViewHolder viewHolder, int position, final CircularModel model) {
                // The node key of this circular; it is used for the notification highlight, for
                // the delete path and for the images query.
                final String postKey = getRef(position).getKey();

                // The matching row fades in from above and its background animates from amber to
                // white over 2 seconds. Blanking notificationKey afterwards stops the effect from
                // replaying when the row is bound again while scrolling.
                if (postKey.equals(notificationKey)) {
                    //Slide
                    YoYo.with(Techniques.FadeInDown).duration(1500).interpolate(new AccelerateDecelerateInterpolator()).playOn(viewHolder.linearLayoutContainer);
                    ObjectAnimator colorFade = ObjectAnimator.ofObject(viewHolder.linearLayoutContainer, "backgroundColor", new ArgbEvaluator(), getResources().getColor(R.color.amber), Color.WHITE);
                    colorFade.setDuration(2000);
                    colorFade.start();
                    notificationKey = "";
                }

                viewHolder.textViewPostTitle.setText(model.getTitle());
                viewHolder.textViewDescription.setText(model.getDescription());
                viewHolder.textViewPostDate.setText(model.getDate());
                // Holders are recycled, so every optional section is hidden first and only
                // re-shown below when this circular has that content; otherwise a row could keep
                // the images or video of an earlier circular.
                viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                viewHolder.recyclerViewImage.setVisibility(View.GONE);
                viewHolder.buttonExpandCollapse.setVisibility(View.GONE);

                //setup listeners
                viewHolder.textViewDescription.setOnExpandListener(new ExpandableTextView.OnExpandListener() {
                    @Override
                    public void onExpand(ExpandableTextView view) {
                        viewHolder.buttonExpandCollapse.setText(getString(R.string.show_less));
                        viewHolder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expand, 0, 0, 0);
                    }

                    @Override
                    public void onCollapse(ExpandableTextView view) {
                        viewHolder.buttonExpandCollapse.setText(getString(R.string.show_more));
                        viewHolder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_collapse, 0, 0, 0);
                    }
                });

                viewHolder.buttonExpandCollapse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewHolder.textViewDescription.toggle();
                    }
                });
                // Forces the collapsed state on every bind, so a recycled holder does not stay
                // expanded from the previous circular.
                viewHolder.textViewDescription.collapse();

                // The toggle button appears only for descriptions longer than 200 characters; for
                // example, 150 characters keeps it hidden and 201 shows it.
                if (model.getDescription().length() <= 200) {
                    viewHolder.buttonExpandCollapse.setVisibility(View.GONE);
                } else {
                    // only show button when required. disable otherwise.
                    viewHolder.buttonExpandCollapse.setVisibility(View.VISIBLE);
                    if (model.getDescription().length() < 200) {
                        model.getDescription().length();
                    }
                }

                if (authorization != null) {
                    if (authorization.isW_circular()) {
                        viewHolder.imageViewDelete.setVisibility(View.VISIBLE);
                        viewHolder.imageViewDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Deletion asks for confirmation first. Confirm removes the
                                // circular's node and Cancel just closes the dialog.
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogWhite));
                                alertDialogBuilder.setTitle("Confirm delete!");
                                alertDialogBuilder.setMessage("Are you sure you want to delete ?");
                                alertDialogBuilder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        // The progress dialog is shown only when
                                        // MyUtils.handleOfflineTask returns true; the removal is
                                        // issued either way.
                                        if (MyUtils.handleOfflineTask(context, "Deleted Offline", null))
                                            progressDialog.show();
                                        // On success, the dialog is dismissed and the delete is
                                        // logged with the user's uid, the post key and the title.
                                        // The live query then drops the row from the list without
                                        // any manual refresh.
                                        refCircular.child(postKey).removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                progressDialog.dismiss();
                                                MyUtils.logAction(context, "delete", firebaseUser.getUid(), postKey, "student circular deleted - " + model.getTitle(), "student circular");
                                                MyUtils.notifyTask(context, "Action complete", "Student circular deleted successfully", new GetUserCallback() {
                                                    @Override
                                                    public void done() {

                                                    }
                                                });
                                            }
                                        });
                                    }
                                }).setNegativeButton("Cancel",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                                alertDialogBuilder.show();
                            }
                        });
                    }
                }

                // Attachment rows are added to this container on every bind, so it is emptied
                // first; without this, a recycled holder would collect attachments from several
                // circulars.
                viewHolder.linearLayoutAttachment.removeAllViews();
                viewHolder.linearLayoutAttachment.setVisibility(View.GONE);
                final Map<String, String> files = model.getFiles();
                if (files != null && files.size() > 0) {
                    viewHolder.linearLayoutAttachment.setVisibility(View.VISIBLE);
                    // Each map value is an attachment URL; the key is only used to look that value
                    // up.
                    for (Object key : files.keySet()) {
                        final String attachmentUrl = files.get(key.toString());
                        final Uri attachmentUri = Uri.parse(attachmentUrl);
                        // inflate a layout for each attachment
                        View linearLayout = inflater.inflate(R.layout.row_attachment, viewHolder.linearLayoutAttachment, false);
                        TextView attachmentTextView = linearLayout.findViewById(R.id.textViewAttachment);
                        attachmentTextView.setText(MyUtils.getFileName(context, attachmentUri));
                        final ImageView downloadButtonImageView = linearLayout.findViewById(R.id.imageButtonDownloadAttachment);
                        downloadButtonImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Without storage permission, shows a toast and requests it. With
                                // permission, LocalDB may map this URL to the local URI of an
                                // earlier download; if that file still exists it is opened with
                                // the MIME type guessed from the URL, otherwise the file is
                                // downloaded again.
                                if (MyUtils.hasStoragePermission(context)) {
                                    // check app level preferences
                                    if (localDB.getString(attachmentUrl) != null) {
                                        Uri downloadedFileUri = Uri.parse(localDB.getString(attachmentUrl));
                                        // A stored value that parses without a path is treated
                                        // like a missing download.
                                        if (downloadedFileUri.getPath() == null) {
                                            downloadFile(attachmentUrl);
                                        } else {
                                            if (new File(downloadedFileUri.getPath()).exists()) {
                                                String type = MyUtils.getMimeType(attachmentUri.toString());
                                                openDownloadedAttachment(context, downloadedFileUri, type);
                                            } else {
                                                downloadFile(attachmentUrl);
                                            }
                                        }
                                    } else {
                                        downloadFile(attachmentUrl);
                                    }
                                } else {
                                    Toast.makeText(context, getResources().getString(R.string.requires_storage_permission), Toast.LENGTH_SHORT).show();
                                    MyUtils.requestStoragePermission(context);
                                }
                            }
                        });
                        viewHolder.linearLayoutAttachment.addView(linearLayout);
                    }
                }

                // The video field holds a YouTube video id; null, empty or one-character values
                // leave the thumbnail section hidden. The id is also stored as the thumbnail
                // view's tag.
                if (model.getVideo() != null) {
                    if (model.getVideo().length() > 1) {
                        viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.VISIBLE);
                        viewHolder.youTubeThumbnailView.setTag(model.getVideo());
                        viewHolder.youTubeThumbnailView.initialize(getString(R.string.youtube_developer_key), new YouTubeThumbnailView.OnInitializedListener() {
                            @Override
                            public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader youTubeThumbnailLoader) {
                                // Each successful initialisation overwrites the activity-wide
                                // loader and records this view's loader in the map, then asks it
                                // to load the thumbnail for this id.
                                StudentCircularActivity.this.youTubeThumbnailLoader = youTubeThumbnailLoader;
                                YouTubeThumbnailLoader previousLoader = mThumbnailViewToLoaderMap.put(youTubeThumbnailView, youTubeThumbnailLoader);
                                if (previousLoader != null && previousLoader != youTubeThumbnailLoader) {
                                    previousLoader.release();
                                }
                                youTubeThumbnailLoader.setVideo(model.getVideo());
                            }

                            @Override
                            public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {
                            }
                        });

                        // The play button opens ActivityVideo, passing the video id and title as
                        // extras.
                        viewHolder.ImageButtonYoutubePlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, ActivityVideo.class);
                                intent.putExtra("videoId", model.getVideo());
                                intent.putExtra("videoTitle", model.getTitle());
                                startActivity(intent);
                            }
                        });
                    } else {
                        viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);

                    }
                } else {
                    viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                }

                // Null hides the image sections; otherwise a single image and several images are
                // shown in different ways.
                final Map<String, String> images = model.getImages(); // id, imageUrl
                if (images == null) {
                    viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                    viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                } else {
                    String keysValue = "";
                    int size = images.size();
                    // The string form of this row's images reference is passed to
                    // ImageDetailsActivity as "url", along with the tapped image's URL.
                    final DatabaseReference imageDbRef = getRef(position).child("images");
                    imageDbRef.keepSynced(true);
                    final String dbRefUrl = imageDbRef.getRef().toString();
                    // This key-ordered query over the same images node feeds the nested adapter
                    // used when there are several images.
                    final Query queryImages = refCircular.child(postKey).child("images").orderByKey();
                    queryImages.keepSynced(true);
                    // After the loop, keysValue holds the value of the last key iterated. It is
                    // used only when there is exactly one image, so it is then that image's URL.
                    for (Object key : images.keySet()) {
                        keysValue = images.get(key.toString());
                    }

                    // One image goes to the single large view. Any other size goes to the nested
                    // list; an empty map also takes that path and gives an empty list.
                    if (size == 1) {
                        viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.VISIBLE);
                        viewHolder.imageViewPostSingleImage.setVisibility(View.VISIBLE);
                        MyUtils.loadThumbnailGlide(context, viewHolder.imageViewPostSingleImage, keysValue);

                        final String finalKeysValue1 = keysValue;
                        viewHolder.imageViewPostSingleImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, ImageDetailsActivity.class);
                                intent.putExtra("url", dbRefUrl);
                                intent.putExtra("imageUrl", finalKeysValue1);
                                startActivity(intent);

                            }
                        });
                    } else {
                        viewHolder.recyclerViewImage.setVisibility(View.VISIBLE);
                        // A new nested adapter is created and started on each bind. Each tile
                        // loads its URL as a thumbnail and opens ImageDetailsActivity with the
                        // shared node URL and its own image URL.
                        FirebaseRecyclerOptions<String> optionsImages = new FirebaseRecyclerOptions.Builder<String>().setQuery(queryImages, String.class).build();
                        FirebaseRecyclerAdapter<String, ImageViewHolder> adapterImages = new FirebaseRecyclerAdapter<String, ImageViewHolder>(optionsImages) {
                            @Override
                            public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_image, parent, false);
                                return new ImageViewHolder(view);
                            }

                            @Override
                            protected void onBindViewHolder(final ImageViewHolder holder, int position, final String model) {
                                MyUtils.loadThumbnailGlide(context, holder.imageViewSingleRecyclerImage, model);
                                holder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(context, ImageDetailsActivity.class);
                                        intent.putExtra("url", dbRefUrl);
                                        intent.putExtra("imageUrl", model);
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
                        viewHolder.recyclerViewImage.setAdapter(adapterImages);
                        adapterImages.startListening();
                        imageAdapters.add(adapterImages);
                    }
                }
            }
        };

        // FirebaseRecyclerAdapter shows nothing until startListening; onDestroy stops it.
        recyclerView.setAdapter(adapter);
        adapter.startListening();
    }

    /**
     * Listens continuously on user/<uid>. Each change reloads the authorization entry for the
     * local center, re-renders the drawer from it and hides the add action when circular write
     * access is missing. If there is no entry for the center, the menus are left as they are. The
     * loading dialog is dismissed on every change.
     */
    private void readUser() {
        DatabaseReference mUserReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("user").child(firebaseUser.getUid());
        mUserReference.keepSynced(true);
        userReference = mUserReference;
        userListener = mUserReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.child("authorization").child(localDB.getCenter()).exists()) {
                    authorization = dataSnapshot.child("authorization").child(localDB.getCenter()).getValue(AuthorizationModel.class);
                    MyUtils.renderDrawerUI(navMenu, authorization);
                    if (optionsMenu != null && !authorization.isW_circular()) {
                        optionsMenu.findItem(R.id.action_add).setVisible(false);
                    }
                }
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * The toggle links the drawer to the toolbar's navigation button, and syncState sets its icon.
     * navMenu is kept so readUser can render the drawer for the user's rights.
     */
    private void setupNavigationDrawer() {
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this,
                drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        navMenu = navigationView.getMenu();
    }

    /**
     * Derives a display name, enqueues the URL with DownloadManager into the public Downloads
     * folder, and records the returned id. For example, a last path segment "notice.pdf?alt=media"
     * gives ".pdf?alt=media" after the last dot, and cutting at "?" leaves ".pdf".
     */
    private void downloadFile(String url) {
        Uri downloadUri = Uri.parse(url);
        String mimeType = MyUtils.getMimeType(downloadUri.toString());
        File file = new File(url);
        String filename = file.getName();
        String ext = "";
        int kPos = filename.lastIndexOf(".");
        // A dot at index 0, or no dot at all, leaves ext empty.
        if (kPos > 0) {
            ext = filename.substring(kPos);
        }
        if (ext.contains("?")) {
            int k = ext.indexOf("?");
            ext = ext.substring(0, k);
        }
        filename.lastIndexOf("%2F");
        String name = MyUtils.getFileName(context, downloadUri);
        // When MyUtils.getFileName returns null or an empty name, a fallback such as "file
        // 1700000000000.pdf" is built from the current time and the extension.
        if (name == null) {
            name = "file " + System.currentTimeMillis() + ext;
        } else {
            if (name.length() < 1) {
                name = "file " + System.currentTimeMillis() + ext;
            }
        }
        // Registers the completion receiver when the first download is started; it reacts to
        // ACTION_DOWNLOAD_COMPLETE broadcasts.
        if (!downloadReceiverRegistered) {
            context.registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            downloadReceiverRegistered = true;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription(getResources().getString(R.string.downloading));
        request.setTitle(name);
        request.allowScanningByMediaScanner();
        request.setMimeType(mimeType);
        // The system notification stays visible during the download and after it completes; the
        // file is saved under the derived name in the public Downloads directory.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = manager.enqueue(request);
        // Records the id returned by enqueue against the source URL, so the completion handler can
        // store the downloaded file's location under that URL.
        downloadIdUrlMap.put(downloadId, url);
        Toast.makeText(context, getResources().getString(R.string.download_started), Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the finished download's id, which defaults to 0 when the extra is absent, and hands it
     * to the cursor-based open method.
     */
    BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                openDownloadedAttachment(context, downloadId);
            }
        }
    };

    /**
     * Looks up the download's status, local URI and media type through a DownloadManager query. If
     * the id is in downloadIdUrlMap with a URL longer than one character, the local URI is saved
     * in LocalDB under that URL, which the attachment tap checks later. The file is opened only
     * when the status is successful and a local URI exists.
     */
    private void openDownloadedAttachment(final Context context, long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = manager.query(query);
        // An id that DownloadManager does not know gives an empty cursor, so nothing is stored or
        // opened; the cursor is still closed.
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            String originKey = downloadIdUrlMap.get(downloadId);
            if (originKey != null) {
                if (originKey.length() > 1) {
                    localDB.setString(originKey, downloadLocalUri);
                }
            }
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
            }
        }
        cursor.close();
    }

    /**
     * file: URIs are turned into content URIs through FileProvider with the authority
     * "<package>.provider", because Android rejects raw file URIs passed to other apps from API 24
     * onward. The read-permission flag lets the viewer open the content URI. When no app can
     * handle the type, a toast is shown instead of crashing.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {
            // Get Content Uri.
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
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
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Navigation is handled entirely by MyUtils.navigate; the drawer is then closed and the
        // item reported as handled.
        MyUtils.navigate(menuItem.getItemId(), context, firebaseAnalytics, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so readUser can hide the add action once the authorization is known.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_add, menu);
        if (authorization != null && !authorization.isW_circular()) {
            menu.findItem(R.id.action_add).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                // Opens the screen for adding a circular; the call to super is still made after
                // the switch.
                startActivity(new Intent(context, StudentCircularAddActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The auth listener is attached only while the activity is started and is removed in
        // onStop, so sign-out redirects happen only while the activity is started.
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
        // Pauses Glide image loading for this context while the activity is paused.
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only a second press leaves the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears Glide's memory cache, releases every thumbnail loader, including the last one,
        // and stops the main adapter's database listener before the activity is destroyed.
        Glide.get(this).clearMemory();
        for (YouTubeThumbnailLoader youTubeThumbnailLoader : mThumbnailViewToLoaderMap.values()) {
            youTubeThumbnailLoader.release();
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
        if (downloadReceiverRegistered) {
            context.unregisterReceiver(attachmentDownloadCompleteReceive);
        }
        super.onDestroy();
    }

}
