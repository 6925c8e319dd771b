/*
 * Renders bulletin posts, each with a title, a date, a collapsible description, attachment rows,
 * an optional YouTube thumbnail and either a single image or a nested, live Firebase image list.
 * Tapping an attachment opens the local copy recorded in LocalDB if that file still exists;
 * otherwise it enqueues a DownloadManager download. A broadcast receiver catches the finished
 * download, stores its local URI under the source URL, and opens the file. Thumbnail loaders, the
 * receiver and the nested Firebase adapters are kept in fields, and the owner must call onDestroy
 * to release, unregister and stop them.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.activity.ActivityVideo;
import com.rallenix.edu.activity.ImageDetailsActivity;
import com.rallenix.edu.helper.ExpandableTextView;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.CircularViewHolder;
import com.rallenix.edu.holder.ImageViewHolder;
import com.rallenix.edu.model.CircularModel;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CircularRecyclerAdapter extends RecyclerView.Adapter<CircularViewHolder> {

    public ClickListener clickListener;
    /**
     * Holds the loader from the most recent successful thumbnail initialization; onDestroy
     * releases it together with the loaders in the map.
     */
    private YouTubeThumbnailLoader youTubeThumbnailLoader;
    private ArrayList<CircularModel> circularList;
    private final Context context;
    private LocalDB localDB;
    private DatabaseReference ref;
    private LayoutInflater inflater;
    /**
     * Maps each DownloadManager id to the URL it was enqueued for, so the completion handler can
     * record the local file under that URL.
     */
    private HashMap<Long, String> downloadIdUrlMap = new HashMap<>();
    /**
     * Keyed by thumbnail view, so a recycled view has at most one live loader tracked at a time.
     */
    private Map<View, YouTubeThumbnailLoader> mThumbnailViewToLoaderMap;
    /**
     * Makes the receiver register only on the first download and unregister in onDestroy only if
     * it was registered.
     */
    private boolean downloadReceiverRegistered;
    /**
     * Nested Firebase adapters that are currently listening; each is stopped when its row is
     * rebound or in onDestroy.
     */
    private final ArrayList<FirebaseRecyclerAdapter<?, ?>> imageAdapters = new ArrayList<>();

    /**
     * Children of ref are addressed by post key, and each post's images sit under "<key>/images".
     * The inflater builds the attachment rows.
     */
    public CircularRecyclerAdapter(Context context, ArrayList<CircularModel> circularList, DatabaseReference ref, LayoutInflater inflater) {
        this.circularList = circularList;
        this.context = context;
        this.localDB = new LocalDB(context);
        this.ref = ref;
        this.inflater = inflater;
        mThumbnailViewToLoaderMap = new HashMap<>();
    }

    public interface ClickListener {
        public void onItemClick(View view, CircularModel model, int position);
    }

    @NonNull
    @Override
    public CircularViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bulletin, parent, false);
        return new CircularViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CircularViewHolder holder, final int position) {
        final CircularModel model = circularList.get(position);

        // setting title and description
        holder.textViewPostTitle.setText(String.valueOf(model.getTitle()));
        holder.textViewDescription.setText(String.valueOf(model.getDescription()));

        String key = model.getKey();

        holder.textViewPostTitle.setText(model.getTitle());
        holder.textViewDescription.setText(model.getDescription());
        holder.textViewPostDate.setText(model.getDate());

        // Every optional section is hidden first because holders are recycled; each branch below
        // shows only the sections this post has.
        holder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
        holder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
        holder.imageViewPostSingleImage.setVisibility(View.GONE);
        holder.recyclerViewImage.setVisibility(View.GONE);
        // If a recycled holder still has a nested Firebase adapter from an earlier bind, it is
        // stopped and untracked before a new one may be attached.
        if (holder.recyclerViewImage.getAdapter() instanceof FirebaseRecyclerAdapter) {
            ((FirebaseRecyclerAdapter<?, ?>) holder.recyclerViewImage.getAdapter()).stopListening();
            imageAdapters.remove(holder.recyclerViewImage.getAdapter());
        }

        final CircularViewHolder viewHolder = holder;
        holder.buttonExpandCollapse.setVisibility(View.GONE);
        // The button's label and icon follow the text's state: "show less" with the expand icon
        // while expanded, "show more" with the collapse icon while collapsed.
        viewHolder.textViewDescription.setOnExpandListener(new ExpandableTextView.OnExpandListener() {
            @Override
            public void onExpand(ExpandableTextView view) {
                viewHolder.buttonExpandCollapse.setText(context.getString(R.string.show_less));
                viewHolder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expand, 0, 0, 0);

            }

            @Override
            public void onCollapse(ExpandableTextView view) {
                viewHolder.buttonExpandCollapse.setText(context.getString(R.string.show_more));
                viewHolder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_collapse, 0, 0, 0);
            }
        });
        viewHolder.buttonExpandCollapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHolder.textViewDescription.toggle();

            }
        });
        // Every bind starts collapsed, so a recycled holder never keeps the expanded state of an
        // earlier post.
        viewHolder.textViewDescription.collapse();
        // The toggle appears only for descriptions longer than 200 characters; for example, a
        // 200-character text hides it and a 201-character text shows it.
        if (model.getDescription().length() <= 200) {
            viewHolder.buttonExpandCollapse.setVisibility(View.GONE);
        } else {
            viewHolder.buttonExpandCollapse.setVisibility(View.VISIBLE);
            if (model.getDescription().length() < 200) {
                model.getDescription().length();
            }
        }

        holder.linearLayoutAttachment.setVisibility(View.GONE);
        final Map<String, String> files = model.getFiles();
        if (files != null && files.size() > 0) {
            viewHolder.linearLayoutAttachment.setVisibility(View.VISIBLE);
            // Attachment rows are rebuilt from scratch, because a recycled container still holds
            // the previous post's rows.
            viewHolder.linearLayoutAttachment.removeAllViews();

            for (Object mapKey : files.keySet()) {
                // Each value in the files map is a remote URL; the row label comes from
                // MyUtils.getFileName for that URI.
                final String attachmentUrl = files.get(mapKey.toString());
                final Uri attachmentUri = Uri.parse(attachmentUrl);
                View attachmentView = inflater.inflate(R.layout.row_attachment, viewHolder.linearLayoutAttachment, false);
                TextView textViewAttachment = attachmentView.findViewById(R.id.textViewAttachment);
                textViewAttachment.setText(MyUtils.getFileName(context, attachmentUri));

                ImageView imageButtonAttachmentDownload = attachmentView.findViewById(R.id.imageButtonDownloadAttachment);
                imageButtonAttachmentDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without storage permission the tap only asks for it and returns, so the
                        // user must tap again after granting.
                        if (!MyUtils.hasStoragePermission(context)) {
                            Toast.makeText(context, context.getResources().getString(R.string.requires_storage_permission), Toast.LENGTH_SHORT).show();
                            MyUtils.requestStoragePermission(context);
                            return;
                        }
                        // LocalDB maps an attachment URL to the local URI saved when its download
                        // completed. The local copy is opened only if that path still exists on
                        // disk; a null path or a deleted file triggers a fresh download.
                        if (localDB.getString(attachmentUrl)!=null){
                            Uri localFile = Uri.parse(localDB.getString(attachmentUrl));
                            if (localFile.getPath()==null){
                                downloadFile(attachmentUrl);
                            } else if (new File(localFile.getPath()).exists()) {
                                // The MIME type comes from the remote URL, not from the local
                                // file.
                                String mimeType = MyUtils.getMimeType(attachmentUri.toString());

                                openDownloadedAttachment(context, localFile, mimeType);
                            } else {
                                //file deleted
                                downloadFile(attachmentUrl);
                            }
                        } else {
                            downloadFile(attachmentUrl);
                        }
                    }
                });

                viewHolder.linearLayoutAttachment.addView(attachmentView);
            }
        }

        //set video
        if (model.getVideo() != null) {
            // A video id must be longer than one character; a null, empty or one-character value
            // hides the thumbnail container.
            if (model.getVideo().length() > 1) {
                holder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.VISIBLE);
                holder.youTubeThumbnailView.setTag(model.getVideo());
                // Initialization is asynchronous; only the success callback stores the loader and
                // asks it to load this post's video thumbnail.
                holder.youTubeThumbnailView.initialize(context.getString(R.string.youtube_developer_key), new YouTubeThumbnailView.OnInitializedListener() {
                    @Override
                    public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader youTubeThumbnailLoader) {


                        //Save the loader so onDestroy can release it
                        CircularRecyclerAdapter.this.youTubeThumbnailLoader = youTubeThumbnailLoader;
                        // Loaders are tracked per thumbnail view so onDestroy can release each of
                        // them; the map is keyed by view, so a reused view's entry is replaced,
                        // not added, and the loader it held is released.
                        YouTubeThumbnailLoader previousLoader = mThumbnailViewToLoaderMap.put(youTubeThumbnailView, youTubeThumbnailLoader);
                        // The loader that was replaced for this view is released, unless the same
                        // loader object was handed back again.
                        if (previousLoader != null && previousLoader != youTubeThumbnailLoader) {
                            previousLoader.release();
                        }
                        youTubeThumbnailLoader.setVideo(model.getVideo());
                    }

                    @Override
                    public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {
                    }
                });
                // The play button opens ActivityVideo and passes the video id and title as extras.
                holder.ImageButtonYoutubePlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ActivityVideo.class);
                        intent.putExtra("videoId", model.getVideo());
                        intent.putExtra("videoTitle", model.getTitle());

                        context.startActivity(intent);
                    }
                });
            } else {
                holder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
            }
        } else {
            //hide holder
            holder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
        }

        // setting image

        Map<String, String> images = model.getImages();

        // A null map hides the image area, a map of size 1 shows one thumbnail, and any other
        // size, including an empty map, takes the nested-list branch.
        if (images == null) {
            //hide
            holder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
            holder.imageViewPostSingleImage.setVisibility(View.GONE);
        } else {
            int size = images.size();
            String keysValue = "";
            //Get firebase database referance
            final DatabaseReference imagesDbRef = ref.child(model.getKey() + "/images");
            imagesDbRef.keepSynced(true);

            final String imageDbRef = imagesDbRef.getRef().toString();
            // The query reads the same images node, ordered by child key, and feeds the nested
            // list.
            Query query = ref.child(key + "/images").orderByKey();
            query.keepSynced(true);

            // After this loop, keysValue holds the last value visited; it is used only when the
            // map has exactly one entry, so it is that entry's URL.
            for (Object mapKey : images.keySet()) {
                keysValue = images.get(mapKey.toString());
            }
            if (size == 1) {
                holder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.VISIBLE);
                holder.imageViewPostSingleImage.setVisibility(View.VISIBLE);

                //load thumbnail
                MyUtils.loadThumbnailGlide(context, holder.imageViewPostSingleImage, keysValue);

                final String finalKeysValue = keysValue;
                holder.imageViewPostSingleImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ImageDetailsActivity.class);
                        intent.putExtra("url", imageDbRef);
                        intent.putExtra("imageUrl", finalKeysValue);
                        context.startActivity(intent);

                    }
                });
            } else {
                holder.recyclerViewImage.setVisibility(View.VISIBLE);

                // Each child under the images node is read as a plain String URL.
                FirebaseRecyclerOptions<String> options =
                        new FirebaseRecyclerOptions.Builder<String>()
                                .setQuery(query, String.class)
                                .build();

                // A new Firebase adapter is built and started on every bind, so the images row
                // follows live changes to the images node; it is stopped when its row is bound again or in onDestroy.
                FirebaseRecyclerAdapter<String, ImageViewHolder> adapter =
                        new FirebaseRecyclerAdapter<String, ImageViewHolder>(options) {
                            @Override
                            public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int pos) {
                                View holderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_image, parent, false);
                                return new ImageViewHolder(holderView);
                            }

                            @Override
                            protected void onBindViewHolder(@NonNull ImageViewHolder imageViewHolder, int pos, String url) {
                                //load thumbnail
                                MyUtils.loadThumbnailGlide(context, imageViewHolder.imageViewSingleRecyclerImage, url);
                                imageViewHolder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(context, ImageDetailsActivity.class);
                                        intent.putExtra("url", imageDbRef);
                                        intent.putExtra("imageUrl", url);
                                        context.startActivity(intent);

                                    }
                                });
                            }
                        };

                // startListening starts delivering rows from the query, and tracking the adapter
                // here lets a later rebind or onDestroy stop it.
                holder.recyclerViewImage.setAdapter(adapter);
                adapter.startListening();
                imageAdapters.add(adapter);
            }
        }
    }

    public CircularModel getItem(int position) {
        return circularList.get(position);
    }

    @Override
    public int getItemCount() {
        return circularList.size();
    }

    /**
     * Picks a file name and extension, enqueues the URL with DownloadManager into the public
     * Downloads folder, and records the returned id. For example, ".../report.pdf?alt=media" gives
     * the name "report.pdf?alt=media", the last dot gives ".pdf?alt=media", and cutting at "?"
     * leaves ".pdf".
     */
    private void downloadFile(String url) {
        MyUtils.logThis("downloadFile");

        Uri uri = Uri.parse(url);
        String mimeType = MyUtils.getMimeType(uri.toString());
        File file = new File(url);
        String extensionString = file.getName();
        String extension = "";
        int i = extensionString.lastIndexOf(".");
        // i > 0 skips names with no dot and names whose only dot is the first character; those get
        // no extension.
        if (i > 0) {
            extension = extensionString.substring(i);

        }
        if (extension.contains("?")) {
            extension = extension.substring(0, extension.indexOf("?"));
        }
        extensionString.lastIndexOf("%2F");
        String fileName = MyUtils.getFileName(context, uri);
        // When no usable name is found, a name such as "file 1700000000000.pdf" is built from the
        // current time in milliseconds and the extension.
        if (fileName == null) {
            fileName = "file " + System.currentTimeMillis() + extension;
        } else if (fileName.length() < 1) {
            fileName = "file " + System.currentTimeMillis() + extension;
        }

        // The receiver is registered once, on the first download, before the enqueue, so the
        // completion broadcast is not missed.
        if (!downloadReceiverRegistered) {
            context.registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            downloadReceiverRegistered = true;
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription(context.getResources().getString(R.string.downloading));
        request.setTitle(fileName);
        request.allowScanningByMediaScanner();
        request.setMimeType(mimeType);
        // The system notification stays visible while downloading and after completion.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        // get download service and enqueue file
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long fileDownloadedId = manager.enqueue(request);

        // The id from enqueue is the key the completion broadcast carries back, which ties it to
        // this URL.
        downloadIdUrlMap.put(fileDownloadedId, url);

        MyUtils.logThis("fileDownloadedId=" + fileDownloadedId);
        Toast.makeText(context, context.getResources().getString(R.string.download_started), Toast.LENGTH_SHORT).show();

    }

    /**
     * Every finished download is looked up by the id in the broadcast; a missing extra gives id 0.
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
     * Queries DownloadManager for this id, stores the local URI under the source URL, and opens
     * the file. The local URI is stored before the status check, so it is recorded for any
     * completed id whose URL is in the map. The file is opened only when the status is
     * STATUS_SUCCESSFUL and the URI is not null; if the cursor is empty, nothing happens.
     */
    private void openDownloadedAttachment(final Context context, final long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));

            String fileUrl = downloadIdUrlMap.get(downloadId);
            if (fileUrl != null && fileUrl.length() > 1) {
                localDB.setString(fileUrl, downloadLocalUri);
            }
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
            }
        }
        // The cursor is closed on both paths, whether or not a row was found.
        cursor.close();
    }
    /**
     * A file: URI is turned into a content URI through the FileProvider whose authority is the
     * package name plus ".provider", so the viewer app can read it under
     * FLAG_GRANT_READ_URI_PERMISSION. Other schemes are passed on unchanged, and a null URI does
     * nothing.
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
    public void setOnClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * The owner calls this when the list goes away: it releases the thumbnail loaders, unregisters
     * the download receiver, and stops every tracked Firebase adapter. The registered flag stops a
     * repeated call from unregistering the receiver twice.
     */
    public void onDestroy() {
        for (YouTubeThumbnailLoader loader : mThumbnailViewToLoaderMap.values()) {
            loader.release();
        }
        if (youTubeThumbnailLoader != null) {
            youTubeThumbnailLoader.release();
        }
        if (downloadReceiverRegistered) {
            context.unregisterReceiver(attachmentDownloadCompleteReceive);
            downloadReceiverRegistered = false;
        }
        for (FirebaseRecyclerAdapter<?, ?> imageAdapter : imageAdapters) {
            imageAdapter.stopListening();
        }
        // Clearing the list means a later onDestroy will not stop the same adapters again.
        imageAdapters.clear();
    }
}
