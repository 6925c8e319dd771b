/*
 * Caches the views of one homework post row. It holds the same set of views as CircularViewHolder
 * (title, expandable description, date, single image or YouTube thumbnail, attachments, a
 * horizontal image strip, expand/collapse and delete) plus a response button. Each field is public
 * and assigned once per created holder, and the nested image list is configured here rather than
 * on each bind.
 */
package com.rallenix.edu.holder;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.ExpandableTextView;
import com.google.android.youtube.player.YouTubeThumbnailView;

public class HomeworkViewHolder extends RecyclerView.ViewHolder {

    public LinearLayout linearLayoutContainer;
    public YouTubeThumbnailView youTubeThumbnailView;
    public ImageButton ImageButtonYoutubePlay;
    public ImageView imageViewPostSingleImage, imageViewThumbnailView;
    public TextView textViewPostTitle;
    public ExpandableTextView textViewDescription;
    public TextView textViewPostDate;
    public RecyclerView recyclerViewImage;
    public RelativeLayout relativeLayoutPostSingleImageViewContainer, relativeLayoutYoutubeThumbnailContainer;
    public Button buttonExpandCollapse;
    public LinearLayout linearLayoutAttachment;
    public ImageView imageViewDelete;
    public Button buttonResponse;
    public View view;

    public HomeworkViewHolder(View itemView) {
        super(itemView);
        view = itemView;

        linearLayoutContainer = view.findViewById(R.id.linearLayoutContainer);
        imageViewPostSingleImage = view.findViewById(R.id.imageViewPostSingleImage);
        imageViewThumbnailView = view.findViewById(R.id.imageViewThumbnailView);
        textViewPostTitle = view.findViewById(R.id.textViewPostTitle);
        // Bound to R.id.textViewPostDescription, not to an id matching the field name. The view
        // found there must be an ExpandableTextView, or the assignment throws a
        // ClassCastException.
        textViewDescription = view.findViewById(R.id.textViewPostDescription);
        textViewPostDate = view.findViewById(R.id.textViewPostDate);
        relativeLayoutPostSingleImageViewContainer = view.findViewById(R.id.relativeLayoutPostSingleImageViewContainer);
        relativeLayoutYoutubeThumbnailContainer = view.findViewById(R.id.relativeLayoutYoutubeThumbnailContainer);
        youTubeThumbnailView = view.findViewById(R.id.youTubeThumbnailView);
        ImageButtonYoutubePlay = view.findViewById(R.id.ImageButtonYoutubePlay);
        linearLayoutAttachment = view.findViewById(R.id.linearLayoutAttachment);
        recyclerViewImage = view.findViewById(R.id.recyclerViewImage);
        // If R.id.recyclerViewImage is absent from the layout, the lookup returns null and this
        // call throws. Fixed size lets RecyclerView skip re-measuring itself when the adapter's
        // contents change.
        recyclerViewImage.setHasFixedSize(true);
        // Horizontal, non-reversed layout, so images scroll sideways starting from the start edge.
        recyclerViewImage.setLayoutManager(new LinearLayoutManager(itemView.getContext(),LinearLayoutManager.HORIZONTAL,false));
        buttonExpandCollapse = view.findViewById(R.id.buttonExpandCollapse);
        imageViewDelete = view.findViewById(R.id.imageViewDelete);
        // buttonResponse is the only view this holder has beyond what CircularViewHolder caches.
        buttonResponse = view.findViewById(R.id.buttonResponse);
    }
}
