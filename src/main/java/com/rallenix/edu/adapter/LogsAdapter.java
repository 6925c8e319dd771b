/*
 * A RecyclerView adapter for activity log rows. Each LogsModel is bound with its time, action,
 * page and message, an icon telling whether it came via the app or the web, and the acting staff
 * member's name and avatar. The staff member is resolved from the log's "by" value through the
 * static LogsActivity.getStaff lookup, whose result is read directly and so must be non-null.
 */
package com.rallenix.edu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.activity.LogsActivity;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.LogViewHolder;
import com.rallenix.edu.model.LogsModel;
import com.rallenix.edu.model.StaffModelShort;

import java.util.ArrayList;

public class LogsAdapter extends RecyclerView.Adapter<LogViewHolder> {

    private ArrayList<LogsModel> logsList;
    private final Context context;

    public LogsAdapter(Context context, ArrayList<LogsModel> list) {
        logsList = list;
        this.context = context;
    }

    @NonNull
    @Override
    public LogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_log, parent, false);
        return new LogViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(@NonNull LogViewHolder holder, final int index) {
        final LogsModel logs = logsList.get(index);

        // The staff lookup runs again on every bind; the result is not cached in the adapter.
        final StaffModelShort staff = LogsActivity.getStaff(logs.getBy());

        holder.textViewDate.setText(logs.getDateTime());
        holder.textViewAction.setText(String.valueOf(logs.getAction()));
        holder.textViewPage.setText(String.valueOf(" on " + logs.getPage()));
        holder.textViewMessage.setText(String.valueOf(logs.getMsg()));
        // Only the exact string "App" gets the Android icon; any other value, including a
        // different letter case, shows the web icon.
        if (logs.getVia().equals("App")) {
            holder.imageViewVia.setImageResource(R.drawable.ic_android);
        } else {
            holder.imageViewVia.setImageResource(R.drawable.ic_web);
        }

        holder.textViewName.setText(String.valueOf("by " + staff.getName()));

        // The male placeholder is reset on every bind so a recycled holder loses earlier images;
        // the constant-first equals lets a null gender keep the male icon.
        holder.imageViewImage.setImageResource(R.drawable.ic_staff_male);
        if ("Female".equals(staff.getGender())) {
            holder.imageViewImage.setImageResource(R.drawable.ic_staff_female);
        }
        // The staff thumbnail replaces the placeholder only for a non-null, non-empty image
        // string.
        if (!(staff.getImage() == null)) {
            if (!staff.getImage().equals("")) {
                MyUtils.loadThumbnailGlide(context, holder.imageViewImage, staff.getImage());
            }
        }


    }


    public LogsModel getItem(int i) {
        return logsList.get(i);
    }

    @Override
    public int getItemCount() {
        return logsList.size();
    }


}
