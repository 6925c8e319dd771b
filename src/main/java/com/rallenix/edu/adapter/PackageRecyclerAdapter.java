/*
 * Shows a list of packages, each row with its name, description, price in INR, two tints built
 * from the package's colour, and a background image. Rows read the list passed in at construction,
 * so later changes to it appear only after the adapter is notified.
 */
package com.rallenix.edu.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.rallenix.edu.R;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.PackageViewHolder;
import com.rallenix.edu.model.PackageModel;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;

public class PackageRecyclerAdapter extends RecyclerView.Adapter<PackageViewHolder> {
    private ArrayList<PackageModel> packageList;
    private final Context context;
    private DatabaseReference ref;

    public PackageRecyclerAdapter(Context context, ArrayList<PackageModel> packageList) {
        this.packageList = packageList;
        this.context = context;
        this.ref = ref;
    }

    @Override
    public PackageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_package, parent, false);
        return new PackageViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(PackageViewHolder holder, int position) {
        PackageModel packageModel = packageList.get(position);

        holder.textViewTitle.setText(String.valueOf(packageModel.getName()));
        holder.textViewDescription.setText(String.valueOf(packageModel.getDescription()));
        // The price is joined with " INR" before String.valueOf, so a price of 499 shows as "499
        // INR".
        holder.textViewFee.setText(String.valueOf(packageModel.getPrice() + " INR"));

        // getColor must be six hex digits without '#'. Prefixing B3 or 88 builds an #AARRGGBB
        // value, so "FF8800" gives a mostly opaque container (alpha 0xB3, about 70%) and a paler
        // head (alpha 0x88, about 53%). Any other format makes Color.parseColor throw
        // IllegalArgumentException.
        holder.linearLayoutContainer.setBackgroundColor(Color.parseColor("#B3" + packageModel.getColor()));
        holder.linearLayoutHead.setBackgroundColor(Color.parseColor("#88" + packageModel.getColor()));

        // getImage must not be null. An empty string skips loading and clears the image the
        // recycled view last showed.
        if (!packageModel.getImage().isEmpty()) {
            MyUtils.loadFullImage(context, holder.imageBackground, packageModel.getImage());
        } else {
            Glide.with(context).clear(holder.imageBackground);
        }
    }

    public PackageModel getItem(int position) {
        return packageList.get(position);
    }

    @Override
    public int getItemCount() {
        return packageList.size();
    }
}
