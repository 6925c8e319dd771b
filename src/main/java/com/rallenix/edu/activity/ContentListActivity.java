/*
 * Shows a center's study material grouped by category, reading categories, articles and user
 * rights live from the Firebase Realtime Database under the center stored in LocalDB. onCreate
 * builds the views and the progress dialog, then loads the categories into a spinner; choosing a
 * category starts a live adapter over that category's articles, and each row shows its text,
 * attachments, a YouTube thumbnail and images. Attachments are fetched with DownloadManager, and
 * the local URI of each finished download is saved in LocalDB under its remote URL so a later tap
 * opens the file directly. The auth listener, added in onStart, sends signed-out users to login
 * and otherwise reads the user's authorization, which decides whether rows offer delete. The
 * progress dialog, refCategoryArticles and authorization are shared by these callbacks, and rows
 * bound before authorization arrives lack the delete icon until they are bound again.
 */
package com.rallenix.edu.activity;

import android.app.AlertDialog;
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the navigation listener so taps in the drawer built by setupNavigationDrawer come to
 * onNavigationItemSelected.
 */
public class ContentListActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener {
    /**
     * Labels and keys are parallel lists: index i of each comes from the same category child, and
     * the spinner position picks the key by that index.
     */
    private List<String> listContentCategories = new ArrayList<String>();
    private List<String> listContentCategoriesKey = new ArrayList<String>();
    private Toolbar toolbar;
    /**
     * Set to the activity itself in init and used by every callback below, so init must run before
     * any of them.
     */
    private Context context;
    private FirebaseAnalytics firebaseAnalytics;
    private FirebaseAuth.AuthStateListener authStateListener;
    /**
     * Set by the auth listener; readUser builds its path from this uid and the delete handler logs
     * it.
     */
    private FirebaseUser firebaseUser;
    /**
     * Replaced on each category choice; the adapter, the image queries and the delete handler all
     * read the current value.
     */
    private DatabaseReference refCategoryArticles;
    private LocalDB localDB;
    private Spinner spinnerCategory;
    private RecyclerView recyclerView;
    private Menu navMenu;
    private DrawerLayout drawer;
    /**
     * Shown in init and dismissed by the first answer from the category, article or user reads;
     * shown again while an online delete is pending.
     */
    private ProgressDialog progressDialog;
    private ImageButton buttonAddCategory;
    // ensures readUser is invoked only once
    private Boolean authFlag = false;
    private FirebaseAuth firebaseAuth;
    private Menu optionsMenu;
    //Youtube Thumbnail
    private YouTubeThumbnailLoader youTubeThumbnailLoader;
    private Map<View, YouTubeThumbnailLoader> mThumbnailViewToLoaderMap;
    private LayoutInflater inflater;
    /**
     * Article adapter for the chosen category, replaced on each selection after the old one stops
     * listening.
     */
    private FirebaseRecyclerAdapter adapter;
    /**
     * Nested image adapters that are listening, kept so onDestroy can stop them; one leaves the
     * set when a later multi-image bind replaces it on the same row.
     */
    private final Set<FirebaseRecyclerAdapter> imageAdapters = new HashSet<>();
    /**
     * Each reference is stored with the listener added to it, so onDestroy can remove exactly that
     * pair.
     */
    private DatabaseReference categoriesReference, userReference;
    private ValueEventListener categoriesListener, userListener;
    /**
     * Maps a DownloadManager id to the remote URL it fetches, so the completion handler can save
     * the local URI under that URL in LocalDB.
     */
    private HashMap<Long, String> downloadIdUrlMap = new HashMap<Long, String>();

    /**
     * Null until readUser finds an entry for this center; only a non-null value with isW_content()
     * true shows the delete icon.
     */
    AuthorizationModel authorization;

    /**
     * The order matters: init sets context, localDB, the dialog and the views that the drawer,
     * listeners and category read all use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        init();
        setupNavigationDrawer();
        setupAuthStateListener();
        setOnClickListeners();
        readDynamicCategories();
        MyUtils.internetStateListener(context);
    }

    /**
     * Keeps the category spinner live until onDestroy. Every change rebuilds both lists from
     * scratch, in snapshot order, so labels and keys line up by index. An empty node only shows a
     * toast and leaves the previous spinner contents in place.
     */
    private void readDynamicCategories() {
        // Reads center/<center>/dynamic/categories; each child key is a category key and its name
        // child is the label.
        DatabaseReference refDynamicCategories = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(context.getString(R.string.database_url))
                .child("center").child(localDB.getCenter()).child("dynamic").child("categories");
        // keepSynced keeps a local copy of this node current, so the spinner can fill from cache
        // while offline.
        refDynamicCategories.keepSynced(true);

        categoriesReference = refDynamicCategories;
        // The returned listener is kept with its reference so onDestroy can remove it.
        categoriesListener = refDynamicCategories.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (!dataSnapshot.hasChildren()) {
                    Toast.makeText(context, getString(R.string.nothing_to_show),
                            Toast.LENGTH_LONG).show();
                } else {
                    // New lists are built rather than clearing the old ones, so the spinner's
                    // current adapter keeps its data until the new adapter is set.
                    listContentCategories = new ArrayList<String>();
                    listContentCategoriesKey = new ArrayList<String>();

                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        // Example: children k1 {name: Maths} and k2 {name: Physics} give labels
                        // [Maths, Physics] and keys [k1, k2]; picking position 1 later reads k2.
                        listContentCategories.add(ds.child("name").getValue(String.class));
                        listContentCategoriesKey.add(ds.getKey());
                    }

                    ArrayAdapter<String> spinnerCategoryArrayAdapter = new ArrayAdapter<>(
                            context, android.R.layout.simple_spinner_item, listContentCategories);

                    // The closed spinner uses the simple item layout and the open list uses the
                    // dropdown layout.
                    spinnerCategoryArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    spinnerCategory.setAdapter(spinnerCategoryArrayAdapter);
                }

                // Dismissed on both branches, so an empty node still clears the loading dialog.
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Wires the add-category button and the spinner, whose selection drives the article list.
     */
    private void setOnClickListeners() {
        buttonAddCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens AddContentCategoryActivity; new categories then arrive through the live
                // category listener.
                Intent intent = new Intent(context, AddContentCategoryActivity.class);
                startActivity(intent);
            }
        });

        spinnerCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Old rows are cleared and the old adapter stops listening, so changes to the
                // previous category no longer reach this list.
                recyclerView.removeAllViews();
                if (adapter != null) {
                    adapter.stopListening();
                }

                // The selected position indexes the key list built alongside the labels, so both
                // lists must come from the same snapshot.
                String categoryKey = listContentCategoriesKey.
                        get(spinnerCategory.getSelectedItemPosition());

                readCategoryArticles(categoryKey);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Finds the views and creates the shared helpers and the loading dialog; must run first in
     * onCreate.
     */
    private void init() {
        toolbar = findViewById(R.id.toolbar);
        drawer = findViewById(R.id.drawer_layout);
        setSupportActionBar(toolbar);

        // Assigned before LocalDB and the dialog are created, since both take this context.
        context = this;
        localDB = new LocalDB(context);

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The dialog can be closed with back but not by touching outside it, and it stays up until
        // a data callback dismisses it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();


        buttonAddCategory = findViewById(R.id.buttonAddCategory);
        spinnerCategory = findViewById(R.id.spinnerCategory);
        recyclerView = findViewById(R.id.recyclerView);
        // Row size changes do not resize the list, so the layout can skip that measure.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        // Reverse layout with stack from end puts the adapter's last item at the top and fills
        // from the bottom of the view.
        llm.setStackFromEnd(true);
        llm.setReverseLayout(true);
        recyclerView.setLayoutManager(llm);

        // Filled by thumbnail inits during binds and drained in onDestroy.
        mThumbnailViewToLoaderMap = new HashMap<>();
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Points refCategoryArticles at the chosen category. A one-shot read shows a toast when there
     * is nothing to show; a live adapter is then built on the same reference, so articles posted
     * later to an empty category show too.
     */
    private void readCategoryArticles(String categoryKey) {
        // Reads center/<center>/dynamic/articles/<categoryKey>; the key comes from the spinner
        // selection.
        refCategoryArticles = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(context.getString(R.string.database_url))
                .child("center").child(localDB.getCenter()).child("dynamic").child("articles")
                .child(categoryKey);

        // Keeps this category's articles cached so a later visit can show them offline.
        refCategoryArticles.keepSynced(true);

        //ordering records on a child of post (date)
        Query query = refCategoryArticles.orderByChild("date");

        // The adapter is built only after this first read answers, so the dialog is dismissed and
        // the empty toast shown before rows appear.
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                progressDialog.dismiss();

                if (!snapshot.hasChildren()) {
                    Toast.makeText(context, getString(R.string.nothing_to_show),
                            Toast.LENGTH_LONG).show();
                }
                setupFirebaseRecyclerAdapter();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Builds and starts a live adapter on refCategoryArticles that maps each child to a
     * CircularModel and binds it to a row_bulletin row.
     */
    private void setupFirebaseRecyclerAdapter() {
        FirebaseRecyclerOptions<CircularModel> options =
                new FirebaseRecyclerOptions.Builder<CircularModel>()
                        .setQuery(refCategoryArticles, CircularModel.class)
                        .build();

        adapter = new FirebaseRecyclerAdapter<CircularModel, CircularViewHolder>(options) {
            @Override
            public CircularViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_bulletin, parent, false);
                return new CircularViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(@NonNull CircularViewHolder
                                                    viewHolder, int position,
                                            @NonNull final CircularModel model) {

                // The child key of this post, used both for the delete path and for the post's
                // image query.
                final String postKey = getRef(position).getKey();

                viewHolder.textViewPostTitle.setText(model.getTitle());
                viewHolder.textViewDescription.setText(model.getDescription());
                viewHolder.textViewPostDate.setText(model.getDate());

                // Holders are recycled, so every optional part is hidden first and the branches
                // below show only what this post has.
                viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                viewHolder.recyclerViewImage.setVisibility(View.GONE);

                viewHolder.buttonExpandCollapse.setVisibility(View.GONE);

                // The listener only swaps the button's label and icon; the text view itself does
                // the expanding.
                viewHolder.textViewDescription.setOnExpandListener(
                        new ExpandableTextView.OnExpandListener() {
                            @Override
                            public void onExpand(ExpandableTextView view) {
                                viewHolder.buttonExpandCollapse.setText(
                                        getString(R.string.show_less));
                                viewHolder.buttonExpandCollapse
                                        .setCompoundDrawablesWithIntrinsicBounds(
                                                R.drawable.ic_expand, 0, 0, 0);
                            }

                            @Override
                            public void onCollapse(ExpandableTextView view) {
                                viewHolder.buttonExpandCollapse.setText(
                                        getString(R.string.show_more));
                                viewHolder.buttonExpandCollapse
                                        .setCompoundDrawablesWithIntrinsicBounds(
                                                R.drawable.ic_collapse, 0, 0, 0);
                            }
                        });

                // The button toggles the text, which then calls the expand or collapse listener
                // above.
                viewHolder.buttonExpandCollapse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewHolder.textViewDescription.toggle();
                    }
                });

                // Collapsed on each bind so a recycled row does not stay expanded from the post it
                // showed before.
                viewHolder.textViewDescription.collapse();

                // hide show more button for small records
                if (model.getDescription().length() <= 200) {
                    viewHolder.buttonExpandCollapse.setVisibility(View.GONE);
                } else {
                    // Example: a description of 201 characters reaches this branch and shows the
                    // toggle; one of exactly 200 does not.
                    viewHolder.buttonExpandCollapse.setVisibility(View.VISIBLE);

                    if (model.getDescription().length() < 200) {
                        model.getDescription().length();
                    }
                }

                // show delete icon if permitted
                if (authorization != null && authorization.isW_content()) {
                    viewHolder.imageViewDelete.setVisibility(View.VISIBLE);
                    viewHolder.imageViewDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Builds a confirm dialog in the DialogWhite theme; nothing is deleted
                            // until Confirm is pressed.
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    new ContextThemeWrapper(context, R.style.DialogWhite)
                            );
                            builder.setTitle("Confirm delete!");
                            builder.setMessage("Are you sure you want to delete ?");

                            builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // The dialog closes before the delete starts, so the progress
                                    // dialog is not stacked under it.
                                    dialog.cancel();

                                    // The progress dialog is shown only when handleOfflineTask
                                    // returns true; the success listener below dismisses it.
                                    if (MyUtils.handleOfflineTask(
                                            context, "Deleted Offline", null)) {
                                        progressDialog.show();
                                    }

                                    // Removes the post at refCategoryArticles/postKey; the live
                                    // adapter then drops the row when the removal reaches it.
                                    refCategoryArticles.child(postKey).removeValue()
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    progressDialog.dismiss();

                                                    // Logs the delete with the signed-in user's uid, the
                                                    // post key and the title captured from this bind.
                                                    MyUtils.logAction(
                                                            context,
                                                            "delete",
                                                            firebaseUser.getUid(),
                                                            postKey,
                                                            "study material deleted - "
                                                                    + model.getTitle(),
                                                            "study material"
                                                    );
                                                    // Sends a completion notice; the callback passed
                                                    // here does nothing.
                                                    MyUtils.notifyTask(
                                                            context,
                                                            "Action complete",
                                                            "Study material deleted successfully",
                                                            new GetUserCallback() {
                                                                @Override
                                                                public void done() {
                                                                }
                                                            }
                                                    );
                                                }
                                            });
                                }
                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                            builder.show();

                        }
                    });
                }

                // Attachment rows are cleared on each bind because the holder may carry rows from
                // another post.
                viewHolder.linearLayoutAttachment.removeAllViews();
                viewHolder.linearLayoutAttachment.setVisibility(View.GONE);

                //Attachments
                final Map<String, String> files = model.getFiles();

                // Only a non-empty files map shows the attachment area; each value is a remote URL
                // and each key is used only to look that value up.
                if (files != null && files.size() > 0) {
                    viewHolder.linearLayoutAttachment.setVisibility(View.VISIBLE);

                    for (Object keys : files.keySet()) {
                        final Object values = files.get(keys.toString());

                        final Uri attachmentUri = Uri.parse(values.toString());


                        // Inflated with the container as parent but not attached, so the layout
                        // params fit and addView below adds it once.
                        View rowView = inflater.inflate(
                                R.layout.row_attachment,
                                viewHolder.linearLayoutAttachment, false);

                        TextView textViewAttachment = rowView
                                .findViewById(R.id.textViewAttachment);

                        // The row label is the file name MyUtils derives from the remote URI.
                        textViewAttachment.setText(MyUtils.getFileName(context, attachmentUri));

                        ImageView imageButtonDownloadAttachment = rowView
                                .findViewById(R.id.imageButtonDownloadAttachment);


                        // The download button opens a cached copy when one exists and otherwise
                        // starts a new download.
                        imageButtonDownloadAttachment.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // check if permission is granted
                                if (!MyUtils.hasStoragePermission(context)) {
                                    Toast.makeText(context,
                                            getResources().getString(R.string.requires_storage_permission),
                                            Toast.LENGTH_SHORT).show();
                                    MyUtils.requestStoragePermission(context);
                                    return;
                                }

                                // LocalDB maps a remote URL to the local URI saved when its
                                // download finished. No entry, a URI without a path, or a path
                                // whose file is gone each start a new download; only an existing
                                // file is opened.
                                if (localDB.getString(values.toString()) != null) {
                                    Uri localUri = Uri.parse(localDB.getString(values.toString()));

                                    if (localUri.getPath() == null) {
                                        downloadFile(values.toString());
                                    } else {

                                        File localFile = new File(localUri.getPath());

                                        if (localFile.exists()) {
                                            // open existing file from local
                                            String mimeType = MyUtils.getMimeType(attachmentUri.toString());
                                            openDownloadedAttachment(context, localUri, mimeType);
                                        } else {
                                            downloadFile(values.toString());
                                        }
                                    }
                                } else {
                                    downloadFile(values.toString());
                                }

                            }
                        });

                        // Each attachment row is added in the map's iteration order.
                        viewHolder.linearLayoutAttachment.addView(rowView);
                    }
                }


                //Youtube Video
                if (model.getVideo() != null) {
                    // A video id of one character or less counts as no video and hides the
                    // thumbnail area.
                    if (model.getVideo().length() > 1) {
                        viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.VISIBLE);

                        // Keep reference of video in view's tag.
                        viewHolder.youTubeThumbnailView.setTag(model.getVideo());

                        // Initialize the thumbnail view and add listener to it.
                        viewHolder.youTubeThumbnailView.initialize(
                                getString(R.string.youtube_developer_key),
                                new YouTubeThumbnailView.OnInitializedListener() {
                                    @Override
                                    public void onInitializationSuccess(
                                            YouTubeThumbnailView thumbnailView,
                                            YouTubeThumbnailLoader thumbnailLoader) {

                                        // Stores the loader both in the field and in the map keyed
                                        // by its thumbnail view, so onDestroy can release it.
                                        youTubeThumbnailLoader = thumbnailLoader;

                                        mThumbnailViewToLoaderMap.put(thumbnailView,
                                                youTubeThumbnailLoader);

                                        // The loader fetches the thumbnail for this post's video
                                        // id.
                                        youTubeThumbnailLoader.setVideo(model.getVideo());
                                    }

                                    @Override
                                    public void onInitializationFailure(
                                            YouTubeThumbnailView thumbnailView,
                                            YouTubeInitializationResult errorReason) {
                                    }
                                });

                        // Play opens ActivityVideo with the video id and title as extras.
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
                        viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                }

                // Post Images
                final Map<String, String> images = model.getImages();
                // With no images map both image areas stay hidden; an empty map has count zero and
                // takes the multi-image branch with an empty list.
                if (images == null) {
                    viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                    viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                } else {
                    // The count decides between a single ImageView and a nested list.
                    final int imageCount = images.size();

                    // The string form of this post's images reference is passed to
                    // ImageDetailsActivity as the url extra.
                    DatabaseReference databaseReferenceMultipleImages =
                            getRef(position).child("images");

                    databaseReferenceMultipleImages.keepSynced(true);

                    final String imageDbRef = databaseReferenceMultipleImages
                            .getRef().toString();

                    // The nested adapter reads the images in key order from the current category's
                    // post.
                    final Query imageUrlQuery =
                            refCategoryArticles.child(postKey).child("images").orderByKey();

                    imageUrlQuery.keepSynced(true);

                    // The loop leaves keysValue at the last value in iteration order; with one
                    // image that is its only URL.
                    String keysValue = "";
                    for (Object keys2 : images.keySet()) {
                        keysValue = images.get(keys2.toString());
                    }

                    if (imageCount == 1) { // No need to create recycler view for single image

                        viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.VISIBLE);
                        viewHolder.imageViewPostSingleImage.setVisibility(View.VISIBLE);

                        // Loads the single image as a thumbnail through MyUtils with Glide.
                        MyUtils.loadThumbnailGlide(
                                context,
                                viewHolder.imageViewPostSingleImage,
                                keysValue
                        );

                        // A final copy lets the click listener below capture the URL.
                        final String finalKeysValue = keysValue;
                        viewHolder.imageViewPostSingleImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Opens ImageDetailsActivity with the images reference and the
                                // tapped image URL.
                                Intent intent = new Intent(context, ImageDetailsActivity.class);
                                intent.putExtra("url", imageDbRef);
                                intent.putExtra("imageUrl", finalKeysValue);
                                startActivity(intent);
                            }
                        });
                    } else {
                        // Posts with zero or several images get a nested list driven by its own
                        // live adapter.
                        viewHolder.recyclerViewImage.setVisibility(View.VISIBLE);

                        FirebaseRecyclerOptions<String>
                                options2 = new FirebaseRecyclerOptions.Builder<String>()
                                .setQuery(imageUrlQuery, String.class)
                                .build();

                        FirebaseRecyclerAdapter<String, ImageViewHolder> imageAdapter =
                                new FirebaseRecyclerAdapter<String, ImageViewHolder>(options2) {
                                    @Override
                                    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

                                        View view = LayoutInflater.from(parent.getContext())
                                                .inflate(R.layout.row_image, parent, false);
                                        return new ImageViewHolder(view);
                                    }

                                    @Override
                                    protected void onBindViewHolder(@NonNull ImageViewHolder holder,
                                                                    int position,
                                                                    @NonNull final String imageUrl) {

                                        // Each nested row loads its URL as a thumbnail and opens
                                        // the same detail screen when tapped.
                                        MyUtils.loadThumbnailGlide(
                                                context,
                                                holder.imageViewSingleRecyclerImage,
                                                imageUrl
                                        );
                                        holder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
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

                        // A new nested adapter is created and started on each bind of a
                        // multi-image post; the one of the post this row showed before stops.
                        RecyclerView.Adapter previousImages = viewHolder.recyclerViewImage.getAdapter();
                        // instanceof is false for null, so a row that never had an adapter skips
                        // the stop.
                        if (previousImages instanceof FirebaseRecyclerAdapter) {
                            ((FirebaseRecyclerAdapter) previousImages).stopListening();
                            imageAdapters.remove(previousImages);
                        }
                        // The new adapter is set and started, then tracked so onDestroy can stop
                        // it.
                        viewHolder.recyclerViewImage.setAdapter(imageAdapter);
                        imageAdapter.startListening();
                        imageAdapters.add(imageAdapter);
                    }
                }
            }
        };
        // startListening attaches the query and fills the list; it is stopped on category change
        // and in onDestroy.
        recyclerView.setAdapter(adapter);
        adapter.startListening();
    }

    // Download hooks
    private void downloadFile(String url) {

        // Derives a file name from the URL, makes sure the completion receiver is registered, then
        // queues the download and records its id.
        MyUtils.logThis("downloadFile");

        Uri remoteUri = Uri.parse(url);

        // The MIME type comes from the URL and is set on the request below.
        final String mimeType = MyUtils.getMimeType(remoteUri.toString());

        // Example: for a URL ending in a/b/notes.pdf?alt=media, getName gives notes.pdf?alt=media,
        // the last dot yields .pdf?alt=media, and cutting at the question mark leaves .pdf.
        File remoteFile = new File(url);
        String str = remoteFile.getName();
        String extension = "";

        final int lastSlashIndex = str.lastIndexOf(".");

        // A dot at index 0 or none at all leaves the extension empty.
        if (lastSlashIndex > 0) {
            extension = str.substring(lastSlashIndex);
        }

        if (extension.contains("?")) {
            int st = extension.indexOf("?");
            extension = extension.substring(0, st);
        }

        int lastIndex = str.lastIndexOf("%2F");

        // If MyUtils gives no name or an empty one, a name from the clock is built, e.g. file
        // 123.pdf for a millisecond value of 123.
        String name = MyUtils.getFileName(context, remoteUri);

        if (name == null) {
            name = "file " + System.currentTimeMillis() + extension;
        } else if (name.length() < 1) {
            name = "file " + System.currentTimeMillis() + extension;
        }

        // The receiver is registered once, on the first download; onDestroy unregisters it and
        // clears the flag.
        if (!downloadReceiverRegistered) {
            context.registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(
                    DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            downloadReceiverRegistered = true;
        }

        // download

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The request shows a visible notification titled with the file name and saves into the
        // public Downloads folder under that name.
        request.setDescription(getResources().getString(R.string.downloading));
        request.setTitle(name);
        request.allowScanningByMediaScanner();
        request.setMimeType(mimeType);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);

        DownloadManager manager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);

        // enqueue returns the id that the completion broadcast will carry, so it is mapped to the
        // URL here.
        long fileDownloadedId = manager.enqueue(request);

        downloadIdUrlMap.put(fileDownloadedId, url);

        MyUtils.logThis("fileDownloadedId=" + fileDownloadedId);

        Toast.makeText(context, getResources().getString(R.string.download_started), Toast.LENGTH_SHORT).show();
    }

    /**
     * Tracks whether the receiver is registered, so it is neither registered twice nor
     * unregistered when it never was.
     */
    private boolean downloadReceiverRegistered = false;

    /**
     * Handles download-complete broadcasts by looking up the finished download by its id; a
     * missing id extra reads as 0.
     */
    BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                openDownloadedAttachment(context, downloadId);
            }
        }
    };

    /**
     * Queries DownloadManager for this id and reads the status, local URI and media type from the
     * first row.
     */
    private void openDownloadedAttachment(final Context context, long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        // With no row for the id nothing is saved or opened; the cursor is closed in either case.
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor
                    .getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor
                    .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String downloadMimeType = cursor.getString(cursor
                    .getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));

            // The URL is found only for ids queued through downloadFile while this activity was
            // alive, since the map is held in memory.
            String url = downloadIdUrlMap.get(downloadId);

            // The local URI is saved whatever the status, so a later tap checks that the file
            // exists before opening it.
            if (url != null && url.length() > 1) {
                localDB.setString(url, downloadLocalUri);
            }

            // Only a successful download with a local URI is opened right away.
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL)
                    && downloadLocalUri != null) {

                openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
            }
        }
        cursor.close();
    }

    /**
     * Opens a local file in another app with an ACTION_VIEW intent and the given MIME type; a null
     * URI does nothing.
     */
    private void openDownloadedAttachment(
            final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {

            // file URIs are wrapped through FileProvider under the package name plus .provider,
            // since Android forbids passing file URIs to other apps from API 24; content URIs pass
            // unchanged.
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                File file = new File(attachmentUri.getPath());
                attachmentUri = FileProvider.getUriForFile(
                        context, getPackageName() + ".provider", file);
            }

            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            // Grants the chosen viewer read access to the URI for this intent.
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // When no installed app handles the type, a toast is shown instead of a crash.
            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "unable to open file", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Links the drawer to the toolbar through a toggle and routes menu taps to this activity.
     */
    private void setupNavigationDrawer() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);
        // syncState sets the toolbar icon to match the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);

        // Kept so readUser can show or hide drawer items through renderDrawerUI.
        navMenu = navigationView.getMenu();
    }

    /**
     * Only builds the listener; onStart adds it and onStop removes it, so it fires after each
     * start.
     */
    private void setupAuthStateListener() {
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() == null) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    // Login opens with CLEAR_TOP and this activity finishes, so back does not
                    // return to content after sign-out.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    // get the current user
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    // The flag guards against the repeated callbacks from each onStart adding
                    // another user listener.
                    if (firebaseUser != null && !authFlag) {
                        authFlag = true;
                        // get logged in user from database
                        readUser();
                    }
                }
            }
        };
    }


    /**
     * Keeps the user's authorization for the current center live until onDestroy. The drawer is
     * re-rendered whenever it changes. If the user has no entry for this center, authorization
     * stays as it was and the drawer is not touched.
     */
    private void readUser() {
        // Reads user/<uid>; the authorization for this center sits under authorization/<center>.
        DatabaseReference refUser = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("user").child(firebaseUser.getUid());

        // Keeps the user's node cached so rights are known offline.
        refUser.keepSynced(true);

        userReference = refUser;
        userListener = refUser.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Only an entry for the current center is used; rights under other centers are
                // ignored.
                if (snapshot.child("authorization")
                        .child(localDB.getCenter()).exists()) {

                    authorization = snapshot.child("authorization")
                            .child(localDB.getCenter())
                            .getValue(AuthorizationModel.class);

                    // Redraws the drawer so its items match the new rights.
                    MyUtils.renderDrawerUI(navMenu, authorization);
                }

                // Dismissed even when the user has no entry for this center, so the dialog does
                // not hang.
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Navigation is handled by MyUtils from the item id; the drawer closes after each tap.
        MyUtils.navigate(item.getItemId(), context, firebaseAnalytics, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the menu and inflates the add action into it.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            // The add action opens ContentAddActivity; other items fall through to the superclass.
            startActivity(new Intent(context, ContentAddActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Attached while visible; the first callback after attach reports the current sign-in
        // state.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (authStateListener != null) {
            // Removed on stop so no redirect or user read happens while the activity is hidden.
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses Glide loads while the activity is not in the foreground; onResume restarts them.
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    /**
     * Back first closes an open drawer and only otherwise leaves the activity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Releases every YouTube thumbnail loader created by row binds, stops the article and image
     * adapters and removes the category and user listeners, so no database listener outlives the
     * activity. This happens before super.onDestroy().
     */
    @Override
    protected void onDestroy() {
        // Clears Glide's in-memory image cache before the activity goes away.
        Glide.get(this).clearMemory();
        // Unregistering a receiver that was never registered throws, so the flag is checked first.
        if (downloadReceiverRegistered) {
            context.unregisterReceiver(attachmentDownloadCompleteReceive);
            downloadReceiverRegistered = false;
        }

        //Youtube
        for (YouTubeThumbnailLoader loader : mThumbnailViewToLoaderMap.values()) {
            // Each loader is released to free the YouTube thumbnail service connection it holds.
            loader.release();
        }

        if (youTubeThumbnailLoader != null) {
            youTubeThumbnailLoader.release();
        }

        // Stopping the article adapter detaches its query from the database.
        if (adapter != null) {
            adapter.stopListening();
        }
        for (FirebaseRecyclerAdapter imageAdapter : imageAdapters) {
            imageAdapter.stopListening();
        }
        // A null listener means that read never started, so there is nothing to remove.
        if (categoriesListener != null) {
            categoriesReference.removeEventListener(categoriesListener);
        }
        if (userListener != null) {
            userReference.removeEventListener(userListener);
        }

        super.onDestroy();
    }
}
