/*
 * Shows the live classes of one batch, read from the Realtime Database node
 * center/<center>/batch/classroom/<batchKey>, and lets the user join, download, watch or delete
 * them. Once a signed-in user is seen, readUser keeps a listener on that user's node. It fills the
 * course spinner, and a course choice refills the batch spinner. A batch choice calls
 * readLiveClass, which rebuilds the list adapter. Each bound row can start a DownloadManager
 * download whose finished local URI is stored in LocalDB under the source URL. onDestroy releases
 * the listeners, loaders and the receiver gathered along the way.
 */
package com.rallenix.edu.activity;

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
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.rallenix.edu.holder.HomeworkViewHolder;
import com.rallenix.edu.holder.ImageViewHolder;
import com.rallenix.edu.model.AuthorizationModel;
import com.rallenix.edu.model.CircularModel;
import com.rallenix.edu.model.ProgrammeModel;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An activity that also takes drawer item taps itself, so the NavigationView in
 * setupNavigationDrawer reports selections to onNavigationItemSelected.
 */
public class LiveClassActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private Toolbar toolbar;
    private DrawerLayout drawer;
    private FirebaseAnalytics firebaseAnalytics;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseAuth firebaseAuth;
    private FirebaseUser firebaseUser;
    private DatabaseReference databaseReferenceLiveClass;
    private Spinner spinnerCourse, spinnerBatch;
    private RecyclerView recyclerViewLiveClass;
    /**
     * The list adapter of the batch now shown, left raw-typed; null until the first batch is
     * chosen.
     */
    private FirebaseRecyclerAdapter adapter;
    /**
     * The nested image adapters that are listening now, one per bound row that has more than one
     * image; onDestroy stops whatever is still in the set.
     */
    private final Set<FirebaseRecyclerAdapter> imageAdapters = new HashSet<>();
    private DatabaseReference userReference;
    /**
     * Kept together with userReference so onDestroy can detach exactly the listener readUser
     * added.
     */
    private ValueEventListener userListener;
    private Context context;
    private Menu navMenu, optionsMenu;
    private ProgrammeModel programmeModel;
    /**
     * Set only by the batch spinner; it is the last path segment in readLiveClass and is sent as
     * "key2" to ActivityClassroom.
     */
    private String selectedBatchKey;
    private ArrayAdapter<String> spinnerAdapterCourse, spinnerAdapterBatch;
    private ProgressDialog progressDialog;
    /**
     * Keeps readUser to one call per activity instance, although the auth listener fires again on
     * each onStart.
     */
    private Boolean authFlag = false;
    private LayoutInflater inflater;
    private LocalDB localDB;
    /**
     * Keyed by thumbnail view, so initializing the same recycled view again replaces its entry
     * with the newer loader.
     */
    private Map<View, YouTubeThumbnailLoader> mThumbnailViewToLoaderMap;
    /**
     * The loader from the most recent successful thumbnail initialization, released on its own in
     * onDestroy.
     */
    private YouTubeThumbnailLoader youTubeThumbnailLoader;
    /**
     * Null until the user node has an authorization entry for the current center; it gates the
     * delete icon and the add action.
     */
    AuthorizationModel authorization;
    /**
     * Ties each DownloadManager id to the URL it fetched, so the completion handler can store the
     * local URI under that URL in LocalDB.
     */
    private HashMap<Long, String> downloadIdUrlMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_class);
        // init must come first: the drawer setup needs toolbar, and the spinner listeners need
        // both spinners.
        init();
        setupNavigationDrawer();
        // This only builds the auth listener; onStart registers it, so no data loads until then.
        setupAuthStateListener();
        setOnClickListeners();
        MyUtils.internetStateListener(context);
    }

    /**
     * The two listeners are chained: a course choice swaps in a new batch adapter, and the batch
     * listener is the one that loads the list.
     */
    private void setOnClickListeners() {
        spinnerCourse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
                // The spinner position indexes the key list directly, so names and keys must come
                // from ProgrammeModel in the same order; picking the second course uses
                // getCourseKeys().get(1).
                String courseKey = programmeModel.getCourseKeys().get(spinnerCourse.getSelectedItemPosition());
                // Batch names depend on the course, so a new adapter is made for each course
                // choice instead of updating the old one.
                spinnerAdapterBatch = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, programmeModel.getBatchNames(courseKey));
                spinnerAdapterBatch.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerBatch.setAdapter(spinnerAdapterBatch);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        spinnerBatch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
                // The course is read again from its spinner, because batch keys are only defined
                // per course; course position 0 and batch position 2 give
                // getBatchKeys(courseKeys[0]).get(2).
                String courseKey = programmeModel.getCourseKeys().get(spinnerCourse.getSelectedItemPosition());
                selectedBatchKey = programmeModel.getBatchKeys(courseKey).get(spinnerBatch.getSelectedItemPosition());
                // Each batch choice builds a new database reference and list adapter.
                readLiveClass();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Receives the user's roles/<center> snapshot. Since it runs on every change of the user node,
     * the course adapter is rebuilt each time. When the node is missing, only the dialog is shown,
     * and the spinners keep whatever they held.
     */
    private void initProgramme(DataSnapshot dataSnapshot) {
        if(!dataSnapshot.exists()){
            MyUtils.showSimpleDialog(context, "Permission Required", getString(R.string.no_roles));
        }else{
            programmeModel = new ProgrammeModel(dataSnapshot);
            spinnerAdapterCourse = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, programmeModel.getCourseNames() );
            spinnerAdapterCourse.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerCourse.setAdapter(spinnerAdapterCourse);
        }
    }

    /**
     * Looks up views, creates the shared helpers and shows the loading dialog, which stays up
     * until readUser or readLiveClass dismisses it.
     */
    private void init() {
        toolbar = findViewById(R.id.toolbar);
        drawer = findViewById(R.id.drawer_layout);
        setSupportActionBar(toolbar);
        context = this;
        localDB = new LocalDB(context);
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        // Back can cancel the dialog, but a tap outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        spinnerCourse = findViewById(R.id.spinnerCourse);
        spinnerBatch = findViewById(R.id.spinnerBatch);
        recyclerViewLiveClass = findViewById(R.id.recyclerViewStudyMaterials);
        mThumbnailViewToLoaderMap = new HashMap<>();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // With reverseLayout, the item last in query order is drawn at the top and the list opens
        // showing it.
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);
        recyclerViewLiveClass.setLayoutManager(linearLayoutManager);
        // Tells the RecyclerView that adapter changes never change its own size, so it can skip a
        // full layout pass.
        recyclerViewLiveClass.setHasFixedSize(true);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void readLiveClass() {
        // For center C and batch B this resolves to center/C/batch/classroom/B under the
        // configured database URL.
        databaseReferenceLiveClass = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter()).child("batch").child("classroom").child(selectedBatchKey);
        // Keeps this node cached on the device, so the later adapter query and reads done offline
        // see the same data.
        databaseReferenceLiveClass.keepSynced(true);
        // This one-shot read serves only to dismiss the dialog and warn when the batch is empty;
        // its date ordering does not carry over to the adapter, whose query is the bare reference
        // in key order.
        databaseReferenceLiveClass.orderByChild("date").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                progressDialog.dismiss();
                // An empty batch still gets a new adapter below, so rows of the previous batch are
                // cleared.
                if (!dataSnapshot.hasChildren()) {
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                }
                // Changing the batch spinner runs this method again, which replaces the adapter.
                setupFirebaseRecyclerAdapter();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void setupFirebaseRecyclerAdapter() {
        // The list of the batch shown before stops listening before it is replaced.
        if (adapter != null) {
            adapter.stopListening();
        }
        // Each child of the batch node is deserialized into CircularModel.
        FirebaseRecyclerOptions<CircularModel> options = new FirebaseRecyclerOptions.Builder<CircularModel>()
                .setQuery(databaseReferenceLiveClass, CircularModel.class).build();
        // The anonymous subclass binds each post with row_bulletin_response.
        adapter = new FirebaseRecyclerAdapter<CircularModel, HomeworkViewHolder>(options) {
            @Override
            public HomeworkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_bulletin_response, parent, false);
                return new HomeworkViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(final HomeworkViewHolder viewHolder, int position, final CircularModel model) {
                // The child key is stored on the model, so the play button can pass it as "key"
                // and delete can address the same child.
                final String postKey = getRef(position).getKey();
                model.setKey(postKey);
                MyUtils.logThis(model.getTitle());
                viewHolder.textViewPostTitle.setText(model.getTitle());
                viewHolder.textViewDescription.setText(model.getDescription());
                viewHolder.textViewPostDate.setText(model.getDate());
                // View holders are recycled, so every optional section is hidden first and only
                // the branches below show what applies to this post.
                viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                viewHolder.recyclerViewImage.setVisibility(View.GONE);
                viewHolder.buttonExpandCollapse.setVisibility(View.GONE);

                // The button is shown only for posts with a URL, and opens it with ACTION_VIEW;
                // without a handling app a toast is shown instead.
                viewHolder.buttonResponse.setText("START CLASS");
                if(TextUtils.isEmpty(model.getUrl())){
                    viewHolder.buttonResponse.setVisibility(View.GONE);
                }else{
                    viewHolder.buttonResponse.setVisibility(View.VISIBLE);
                    viewHolder.buttonResponse.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse( model.getUrl()) );
                            try {
                                startActivity(browse);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(context, "unable to open link", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }


                // Only swaps the toggle button's label and icon; expanding itself happens in the
                // ExpandableTextView.
                viewHolder.textViewDescription.setOnExpandListener(new ExpandableTextView.OnExpandListener() {
                    @Override
                    public void onExpand(ExpandableTextView expandableTextView) {
                        viewHolder.buttonExpandCollapse.setText(getString(R.string.show_less));
                        viewHolder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expand, 0, 0, 0);
                    }

                    @Override
                    public void onCollapse(ExpandableTextView expandableTextView) {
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
                // Collapsing on each bind stops a recycled row from keeping the expanded state of
                // the post it showed before.
                viewHolder.textViewDescription.collapse();
                // getDescription() is dereferenced here and again below; a post saved without a
                // description reads as an empty one.
                MyUtils.logThis("getDescription length=" + model.getDescription().length());
                // 200 characters is the limit: a 200-character description hides the toggle, and a
                // 201-character one shows it.
                if (model.getDescription().length() <= 200) {
                    viewHolder.buttonExpandCollapse.setVisibility(View.GONE);
                    MyUtils.logThis("hide buttonExpandCollapse <=200 ");
                } else {
                    viewHolder.buttonExpandCollapse.setVisibility(View.VISIBLE);
                    // In this branch the length is over 200, so words stays 200 and the log prints
                    // the first 200 characters.
                    int words = 200;
                    if (model.getDescription().length() < 200) {
                        words = model.getDescription().length();
                    }
                    MyUtils.logThis("show buttonExpandCollapse words->" + model.getDescription().substring(0, words));
                }
                // The delete icon is wired only when authorization grants W_live_class for the
                // current center.
                if (authorization != null && authorization.isW_live_class()) {
                    viewHolder.imageViewDelete.setVisibility(View.VISIBLE);
                    viewHolder.imageViewDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogWhite));
                            // set title
                            alertDialogBuilder.setTitle("Confirm delete!");
                            // set dialog message
                            alertDialogBuilder
                                    .setMessage("Are you sure you want to delete ?")
                                    .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            // The progress dialog is shown only when
                                            // handleOfflineTask returns true; the removal below is
                                            // issued in both cases.
                                            if (MyUtils.handleOfflineTask(context, "Deleted Offline", null)) {
                                                progressDialog.show();
                                            }
                                            // Removing the post's child makes the listening
                                            // adapter drop the row; the success callback closes
                                            // the dialog, logs the action and posts a
                                            // notification.
                                            databaseReferenceLiveClass.child(postKey).removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    progressDialog.dismiss();
                                                    // firebaseUser is set before readUser runs, and rows
                                                    // exist only after readUser has filled the spinners,
                                                    // so it is set here.
                                                    MyUtils.logAction(context, "delete", firebaseUser.getUid(), postKey, "live class deleted - " + model.getTitle(), "live class");
                                                    MyUtils.notifyTask(context, "Action complete", "live class deleted successfully", new GetUserCallback() {
                                                        @Override
                                                        public void done() {

                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            // create alert dialog
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            // show it
                            alertDialog.show();
                        }
                    });
                }

                // Attachment rows are built again on each bind; without removeAllViews a recycled
                // holder would stack rows from earlier posts.
                viewHolder.linearLayoutAttachment.removeAllViews();
                viewHolder.linearLayoutAttachment.setVisibility(View.GONE);
                final Map<String, String> filesMap = model.getFiles();
                if (filesMap != null && filesMap.size() > 0) {
                    viewHolder.linearLayoutAttachment.setVisibility(View.VISIBLE);
                    // Only the map values, which are file URLs, are used, with one row_attachment
                    // row for each.
                    for (Object key : filesMap.keySet()) {
                        final String attachmentUrl = filesMap.get(key.toString());
                        final Uri attachmentUri = Uri.parse(attachmentUrl);
                        View viewRow = inflater.inflate(R.layout.row_attachment, viewHolder.linearLayoutAttachment, false);
                        TextView tv = viewRow.findViewById(R.id.textViewAttachment);
                        // The label comes from MyUtils.getFileName for the parsed URL, not from
                        // the map key.
                        tv.setText(MyUtils.getFileName(context, attachmentUri));
                        ImageView downloadButton = viewRow.findViewById(R.id.imageButtonDownloadAttachment);
                        downloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Without storage permission the request is made and the tap ends
                                // here, so the user must tap again once it is granted.
                                if (!MyUtils.hasStoragePermission(context)) {
                                    Toast.makeText(context
                                            , getResources().getString(R.string.requires_storage_permission)
                                            , Toast.LENGTH_SHORT)
                                            .show();
                                    MyUtils.requestStoragePermission(context);
                                    return;
                                }
                                // LocalDB maps the remote URL to the local URI saved when a
                                // download finished. No record, no path part, or a missing file
                                // all lead to a new download, and only an existing file is opened.
                                String filePath = localDB.getString(attachmentUrl);
                                if (filePath != null) {
                                    filePath = localDB.getString(attachmentUrl);
                                    Uri uri = Uri.parse(filePath);
                                    if (uri.getPath() == null) {
                                        downloadFile(attachmentUrl);
                                        return;
                                    }
                                    File file = new File(uri.getPath());
                                    boolean exists = file.exists();
                                    if (exists) {
                                        //file exists, open it
                                        String mime = MyUtils.getMimeType(attachmentUri.toString());
                                        openDownloadedAttachment(context, uri, mime);
                                    } else {
                                        //file was removed after download, let's download again
                                        downloadFile(attachmentUrl);
                                    }
                                } else {
                                    //no record in localDB, let's download
                                    downloadFile(attachmentUrl);
                                }
                            }
                        });
                        viewHolder.linearLayoutAttachment.addView(viewRow);

                    }
                }

                // A non-null video value longer than one character is treated as a video id; an
                // empty or one-character value hides the thumbnail.
                if (model.getVideo() != null) {
                    MyUtils.logThis("video found validating ");
                    if (model.getVideo().length() > 1) {
                        MyUtils.logThis("video id = " + model.getVideo());
                        viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.VISIBLE);
                        viewHolder.youTubeThumbnailView.setTag(model.getVideo());
                        // A new initialization runs on every bind. On success the loader is
                        // recorded in the map and in the field, and setVideo loads this post's
                        // thumbnail into the view.
                        viewHolder.youTubeThumbnailView.initialize(getString(R.string.youtube_developer_key), new YouTubeThumbnailView.OnInitializedListener() {
                            @Override
                            public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader youTubeThumbnailLoader) {
                                LiveClassActivity.this.youTubeThumbnailLoader = youTubeThumbnailLoader;
                                mThumbnailViewToLoaderMap.put(youTubeThumbnailView, LiveClassActivity.this.youTubeThumbnailLoader);
                                LiveClassActivity.this.youTubeThumbnailLoader.setVideo(model.getVideo());
                            }

                            @Override
                            public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {

                            }
                        });
                        // Opening the video passes its id, the title, the post key and the batch
                        // key to ActivityClassroom.
                        viewHolder.ImageButtonYoutubePlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent i = new Intent(context, ActivityClassroom.class);
                                i.putExtra("videoId", model.getVideo());
                                i.putExtra("videoTitle", model.getTitle());
                                i.putExtra("key",  model.getKey());
                                i.putExtra("key2",  selectedBatchKey);
                                startActivity(i);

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

                Map<String, String> imagesMap = model.getImages();
                // A post without an images node keeps both image sections hidden.
                if (imagesMap == null) {
                    MyUtils.logThis("no of images : 0");
                    viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                    viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                } else {
                    int noOfImages = imagesMap.size();
                    MyUtils.logThis("no of images : " + noOfImages);
                    // The full URL of this post's images node is sent as "url" to
                    // ImageDetailsActivity, next to the tapped image's own URL.
                    DatabaseReference dbRef = getRef(position).child("images");
                    dbRef.keepSynced(true);
                    final String imageDbRef = dbRef.getRef().toString();
                    // The same images node, reached from the batch reference and post key and
                    // ordered by key, feeds the nested adapter.
                    DatabaseReference dbRefImages = databaseReferenceLiveClass.child(postKey).child("images");
                    Query imagesQuery = dbRefImages.orderByKey();
                    imagesQuery.keepSynced(true);
                    String keysValue = "";

                    // The loop leaves keysValue holding the value of the last key iterated; with
                    // exactly one image, that is the only URL.
                    for (Object key : imagesMap.keySet()) {
                        keysValue = imagesMap.get(key.toString());
                    }
                    // One image shows the large single view. Every other count, including an empty
                    // map, takes the nested-list branch.
                    if (noOfImages == 1) {
                        viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.VISIBLE);
                        viewHolder.imageViewPostSingleImage.setVisibility(View.VISIBLE);
                        MyUtils.loadThumbnailGlide(context, viewHolder.imageViewPostSingleImage, keysValue);
                        final String finalKeysValue = keysValue;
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
                        // The images section is the last one bound, so returning here skips
                        // nothing else; the nested list stays hidden from the reset above.
                        return;
                    } else {
                        viewHolder.recyclerViewImage.setVisibility(View.VISIBLE);
                        // Each value under the images node is read as a plain String URL.
                        FirebaseRecyclerOptions<String> options = new FirebaseRecyclerOptions.Builder<String>()
                                .setQuery(imagesQuery, String.class).build();
                        FirebaseRecyclerAdapter<String, ImageViewHolder> imageAdapter = new FirebaseRecyclerAdapter<String, ImageViewHolder>(options) {
                            @Override
                            public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                                View view = LayoutInflater.from(parent.getContext())
                                        .inflate(R.layout.row_image, parent, false);
                                return new ImageViewHolder(view);
                            }

                            @Override
                            protected void onBindViewHolder(final ImageViewHolder imageViewHolder, int position, final String imageUrl) {
                                // Each image cell loads a thumbnail of its URL and opens the
                                // detail screen with the same node URL as the single-image case.
                                MyUtils.loadThumbnailGlide(context, imageViewHolder.imageViewSingleRecyclerImage, imageUrl);
                                imageViewHolder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Each row with two or more images builds its own nested
                                        // FirebaseRecyclerAdapter over that post's "images" node,
                                        // ordered by key, and starts it listening at once. A
                                        // rebind of the row stops the one before, and onDestroy
                                        // the ones still running.
                                        Intent intent = new Intent(context, ImageDetailsActivity.class);
                                        intent.putExtra("url", imageDbRef);
                                        intent.putExtra("imageUrl", imageUrl);
                                        startActivity(intent);
                                    }
                                });
                            }
                        };
                        // A recycled row may still hold the adapter of an earlier post; it is
                        // stopped and dropped from the set so each row has at most one listening
                        // nested adapter.
                        RecyclerView.Adapter previousImages = viewHolder.recyclerViewImage.getAdapter();
                        if (previousImages instanceof FirebaseRecyclerAdapter) {
                            ((FirebaseRecyclerAdapter) previousImages).stopListening();
                            imageAdapters.remove(previousImages);
                        }
                        viewHolder.recyclerViewImage.setAdapter(imageAdapter);
                        // The new adapter starts listening at once and is tracked in the set so
                        // onDestroy can stop it.
                        imageAdapter.startListening();
                        imageAdapters.add(imageAdapter);

                    }
                }
            }
        };
        // The list adapter starts listening as soon as it is attached, and stays live until the
        // next batch choice or onDestroy.
        recyclerViewLiveClass.setAdapter(adapter);
        adapter.startListening();

    }

    private void setupNavigationDrawer() {
        // This local drawer is the same layout view the field holds; the toggle links the
        // toolbar's drawer button to it.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        // The menu is kept so readUser can pass it to MyUtils.renderDrawerUI once authorization is
        // known.
        navMenu = navigationView.getMenu();
    }

    private void setupAuthStateListener() {
        // While signed out, the listener opens LoginActivity with CLEAR_TOP and finishes this
        // activity. While signed in, it stores the user and starts readUser, once, through
        // authFlag.
        authStateListener = new FirebaseAuth.AuthStateListener() {

            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {

                if (firebaseAuth.getCurrentUser() == null) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null && !authFlag) {
                        authFlag = true;
                        readUser();

                    }
                }
            }
        };


    }

    private void readUser() {
        // The node read is user/<uid> under the configured database URL, kept synced for offline
        // use.
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("user").child(firebaseUser.getUid());
        databaseReference.keepSynced(true);
        // This is a persistent listener until onDestroy, so any change to the user node re-renders
        // the drawer and rebuilds the course spinner, which resets the selections.
        userReference = databaseReference;
        userListener = databaseReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Only the authorization for the current center counts; when it is absent,
                // authorization keeps its earlier value, null at first.
                if (dataSnapshot.child("authorization").child(localDB.getCenter()).exists()) {
                    authorization = dataSnapshot.child("authorization").child(localDB.getCenter()).getValue(AuthorizationModel.class);
                    MyUtils.renderDrawerUI(navMenu, authorization);
                    // optionsMenu is set in onCreateOptionsMenu, which hides the action itself
                    // when user data arrives before the menu is created.
                    if (optionsMenu != null && !authorization.isW_live_class()) {
                        optionsMenu.findItem(R.id.action_add).setVisible(false);
                    }
                }
                // Runs whether or not authorization exists, so a user with roles but no
                // authorization entry still gets spinners.
                initProgramme(dataSnapshot.child("roles").child(localDB.getCenter()));
                // The loading dialog first shown in init ends here, whether or not the roles node
                // existed.
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Works out a download name and suffix from the URL and enqueues the file into the public
     * Downloads folder. For a URL ending in /docs%2Fnotes.pdf?alt=media, getName gives
     * docs%2Fnotes.pdf?alt=media, and the suffix becomes .pdf once the query part is cut.
     */
    private void downloadFile(String url) {
        Uri attachmentUri = Uri.parse(url);
        String mime = MyUtils.getMimeType(attachmentUri.toString());
        File file = new File(url);
        String fileName = file.getName();
        int lastIndex = fileName.lastIndexOf(".");
        String suffix = "";
        // lastIndex > 0 leaves a name that starts with a dot, or has no dot, without a suffix.
        if (lastIndex > 0) {
            suffix = fileName.substring(lastIndex);
        }
        if (suffix.contains("?"))
            suffix = suffix.substring(0, suffix.indexOf("?"));
        int index = fileName.lastIndexOf("%2F");
        String attachmentName = MyUtils.getFileName(context, attachmentUri);
        // When getFileName gives null or an empty name, the title is "file ", then the current
        // milliseconds, then the suffix, such as .pdf.
        if (attachmentName == null) {
            attachmentName = "file " + System.currentTimeMillis() + suffix;
        } else {
            if (attachmentName.length() < 1) {
                attachmentName = "file " + System.currentTimeMillis() + suffix;
            }
        }
        // The receiver is registered on the first download and unregistered in onDestroy.
        if (!downloadReceiverRegistered) {
            context.registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            downloadReceiverRegistered = true;
        }
        // The title and the saved file name are both attachmentName, and the notification stays
        // visible while the download runs.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription(getResources().getString(R.string.downloading));
        request.setTitle(attachmentName);
        request.allowScanningByMediaScanner();
        request.setMimeType(mime);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, attachmentName);
        // Get download service and enqueue the file
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns the id that the completion broadcast will carry; it is stored with the
        // URL for that lookup.
        long downloadId = manager.enqueue(request);
        downloadIdUrlMap.put(downloadId, url);
        Toast.makeText(context, getResources().getString(R.string.download_started), Toast.LENGTH_SHORT).show();
    }


    /**
     * Guards unregisterReceiver in onDestroy, which throws IllegalArgumentException for a receiver
     * never registered.
     */
    private boolean downloadReceiverRegistered = false;
    /**
     * Handles every download-complete broadcast it receives; a missing id extra reads as 0, which
     * matches no row in downloadIdUrlMap and so stores nothing.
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


    /**
     * Looks up the finished download by id, saves its local URI under the source URL in LocalDB,
     * and opens it when it succeeded.
     */
    private void openDownloadedAttachment(final Context context, final long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        // An id with no row in DownloadManager is skipped, and the cursor is still closed below.
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            String url = downloadIdUrlMap.get(downloadId);
            // The URI is saved before the status is checked; downloads started by an earlier
            // activity instance have no URL in the map and are not saved.
            if (url != null && url.length() > 1) localDB.setString(url, downloadLocalUri);
            // Opening happens only for a successful download with a local URI, using the MIME type
            // DownloadManager reports.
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
            // The read grant lets the receiving app open the content URI; without a matching app a
            // toast is shown.
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "unable to open file", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // All drawer routing is done by MyUtils.navigate; this only closes the drawer afterwards.
        MyUtils.navigate(id, context, firebaseAnalytics, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is stored so readUser can still hide the add action when user data arrives
        // after the menu has been created.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_add, menu);
        if (authorization != null && !authorization.isW_live_class()) {
            menu.findItem(R.id.action_add).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            // The add action opens LiveClassAddActivity; it is hidden for users without
            // W_live_class once authorization is known.
            startActivity(new Intent(context, LiveClassAddActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The auth listener is added on each start and removed on each stop, so a sign-out seen
        // after a restart still leads to login.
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
        // Glide image loads are paused while the activity is not in the foreground and resumed in
        // onResume.
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, and only otherwise leaves the activity.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Every thumbnail loader must be released before the activity is destroyed. The adapter's
        // listener, the nested image adapters and the user listener are stopped here as well.
        Glide.get(this).clearMemory();
        // The receiver is unregistered only when downloadFile registered it, and the flag is reset
        // with it.
        if (downloadReceiverRegistered) {
            context.unregisterReceiver(attachmentDownloadCompleteReceive);
            downloadReceiverRegistered = false;
        }
        // The loaders still in the map are released, then the last one the field kept.
        for (YouTubeThumbnailLoader ytl : mThumbnailViewToLoaderMap.values()) {
            ytl.release();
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
            // userReference is set together with userListener in readUser, so it is non-null
            // whenever this line runs.
            userReference.removeEventListener(userListener);
        }
        // super.onDestroy comes last, after all of this activity's listeners and loaders are
        // released.
        super.onDestroy();
    }
}
