/*
 * Caches the views of one image tile: the image itself, loading and retry indicators, and a delete
 * icon, all found inside the row view.
 */
package com.rallenix.edu.holder;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;

public class ImageViewHolder extends RecyclerView.ViewHolder{

    public ImageView imageViewSingleRecyclerImage, imageViewLoading, imageViewRetry, imageViewDelete;
    public View view;

    public ImageViewHolder(View itemView) {
        super(itemView);
        // Same root as the inherited itemView.
        view = itemView;

        imageViewSingleRecyclerImage = view.findViewById(R.id.imageViewSingleRecyclerImage);
        imageViewLoading = view.findViewById(R.id.imageViewLoading);
        imageViewRetry = view.findViewById(R.id.imageViewRetry);
        imageViewDelete = view.findViewById(R.id.imageViewDelete);
    }
}
