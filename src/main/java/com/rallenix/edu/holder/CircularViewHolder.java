/*
 * Caches the views of one circular post row: title, expandable description, date, a single image
 * or YouTube thumbnail container, an attachment area, a horizontal image strip, an expand/collapse
 * button and a delete icon. Unlike most holders here, it also configures the nested image list in
 * the constructor. A RecyclerView runs the constructor only when it creates a holder, not when it
 * rebinds a recycled one, so that setup happens once per holder.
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

public class CircularViewHolder extends RecyclerView.ViewHolder {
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
    public View view;

    public CircularViewHolder(View itemView) {
        super(itemView);
        // Holds the same root as itemView, so later lookups can go through either one.
        view = itemView;

        linearLayoutContainer = view.findViewById(R.id.linearLayoutContainer);
        imageViewPostSingleImage = view.findViewById(R.id.imageViewPostSingleImage);
        imageViewThumbnailView = view.findViewById(R.id.imageViewThumbnailView);
        textViewPostTitle = view.findViewById(R.id.textViewPostTitle);
        // The field is typed ExpandableTextView and is bound to R.id.textViewPostDescription, so
        // that view in the layout must be of that type or the assignment fails with a
        // ClassCastException.
        textViewDescription = view.findViewById(R.id.textViewPostDescription);
        textViewPostDate = view.findViewById(R.id.textViewPostDate);
        relativeLayoutPostSingleImageViewContainer = view.findViewById(R.id.relativeLayoutPostSingleImageViewContainer);
        relativeLayoutYoutubeThumbnailContainer = view.findViewById(R.id.relativeLayoutYoutubeThumbnailContainer);
        youTubeThumbnailView = view.findViewById(R.id.youTubeThumbnailView);
        ImageButtonYoutubePlay = view.findViewById(R.id.ImageButtonYoutubePlay);
        linearLayoutAttachment = view.findViewById(R.id.linearLayoutAttachment);
        recyclerViewImage = view.findViewById(R.id.recyclerViewImage);
        // The row layout must contain R.id.recyclerViewImage, because this call dereferences the
        // lookup result and a null would throw here. setHasFixedSize(true) tells RecyclerView that
        // adapter changes do not change the list's own size, so it can skip re-measuring itself.
        recyclerViewImage.setHasFixedSize(true);
        // Lays the image strip out horizontally. With reverseLayout false, the first item sits at
        // the start edge.
        recyclerViewImage.setLayoutManager(new LinearLayoutManager(itemView.getContext(),LinearLayoutManager.HORIZONTAL,false));
        buttonExpandCollapse = view.findViewById(R.id.buttonExpandCollapse);
        imageViewDelete = view.findViewById(R.id.imageViewDelete);
    }
}
