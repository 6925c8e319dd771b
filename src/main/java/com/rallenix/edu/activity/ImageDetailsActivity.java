package com.rallenix.edu.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.rallenix.edu.R;
import com.rallenix.edu.adapter.FullScreenImageAdapter;
import com.rallenix.edu.helper.MyUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * Shows a post's images full screen, one page each, with a download button. "url" is the
 * database URL of the post's images node; the pager starts at "imageUrl", the tapped image.
 */
public class ImageDetailsActivity extends AppCompatActivity {
    private Context context;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_details);
        init();
        readImages(getIntent().getStringExtra("url"), getIntent().getStringExtra("imageUrl"));
    }

    private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        context = ImageDetailsActivity.this;
        viewPager = findViewById(R.id.viewPager);
    }

    /**
     * Reads the image URLs in key order, the order the posts list them in.
     */
    private void readImages(String url, final String imageUrl) {
        FirebaseDatabase.getInstance().getReferenceFromUrl(url).orderByKey()
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        ArrayList<String> images = new ArrayList<>();
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            images.add(snapshot.getValue(String.class));
                        }
                        MyUtils.logThis("images = " + images.size());
                        viewPager.setAdapter(new FullScreenImageAdapter(context, images));
                        // indexOf gives -1 for an image no longer in the node; the pager then
                        // starts at the first image.
                        viewPager.setCurrentItem(Math.max(images.indexOf(imageUrl), 0));
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Toast.makeText(context, "Error : " + databaseError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
