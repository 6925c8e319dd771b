/*
 * Caches the views of one package row: an outer container, a head section, a background image, and
 * title, category, description, features and fee text. The constructor only finds these views, and
 * filling or styling them falls to whatever binds the row.
 */
package com.rallenix.edu.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;

public class PackageViewHolder extends RecyclerView.ViewHolder {

    public LinearLayout linearLayoutContainer;
    public LinearLayout linearLayoutHead;
    public ImageView imageBackground;
    public TextView textViewTitle;
    public TextView textViewCategory;
    public TextView textViewDescription;
    public TextView textViewFeatures;
    public TextView textViewFee;

    public View view;

    public PackageViewHolder(View itemView) {
        super(itemView);
        // Same root as itemView, which is kept so later code can reach the whole row.
        view = itemView;

        linearLayoutContainer = view.findViewById(R.id.linearLayoutContainer);
        linearLayoutHead = view.findViewById(R.id.linearLayoutHead);
        // Unlike the other ImageView fields in these holders, this one has no imageView prefix,
        // and the id matches its name.
        imageBackground = view.findViewById(R.id.imageBackground);
        textViewTitle = view.findViewById(R.id.textViewTitle);
        textViewCategory = view.findViewById(R.id.textViewCategory);
        textViewDescription = view.findViewById(R.id.textViewDescription);
        textViewFeatures = view.findViewById(R.id.textViewFeatures);
        textViewFee = view.findViewById(R.id.textViewFee);
    }
}
