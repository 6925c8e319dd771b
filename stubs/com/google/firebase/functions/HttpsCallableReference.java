// Stand-in for the Firebase Cloud Functions client's HttpsCallableReference. It plays the server
// for the one function the app calls, "allowExam", reading the database stand-in.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A named callable function. Any name but "allowExam" fails as not found.
 */
public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        if ("allowExam".equals(name)) {
            allowExam((JSONObject) data, source);
        } else {
            source.setException(new Exception("Function not found: " + name));
        }
        return source.getTask();
    }

    /**
     * Answers "true" when the paper center/<center>/exam/structure/<batch>/<exam>/subjects/<subject>
     * is open, or is dated today and the time of day is within its start and end (both ends
     * included), as the exam list decides; else an "Error: ..." text. Start and end are times of
     * day as the app stores them: an "HH:mm" text parsed in the default time zone.
     */
    private void allowExam(JSONObject data, TaskCompletionSource<HttpsCallableResult> source) {
        String path = "center/" + data.optString("center") + "/exam/structure/" + data.optString("batch")
                + "/" + data.optString("exam") + "/subjects/" + data.optString("subject");
        FirebaseDatabase.getInstance().getReference().child(path)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot paper) {
                        String reply;
                        Boolean open = paper.child("open").getValue(Boolean.class);
                        Long date = paper.child("date").getValue(Long.class);
                        Long start = paper.child("start").getValue(Long.class);
                        Long end = paper.child("end").getValue(Long.class);
                        if (!paper.exists()) {
                            reply = "Error: this paper does not exist";
                        } else if (open != null && open) {
                            reply = "true";
                        } else if (date == null || start == null || end == null) {
                            reply = "Error: this paper has no schedule";
                        } else if (isRunning(date, start, end)) {
                            reply = "true";
                        } else {
                            reply = "Error: this paper is not running now";
                        }
                        source.setResult(new HttpsCallableResult(reply));
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        source.setException(new Exception(error.getMessage()));
                    }
                });
    }

    private static boolean isRunning(long date, long start, long end) {
        long now = System.currentTimeMillis();
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.US);
        try {
            long timeNow = time.parse(time.format(now)).getTime();
            return day.format(now).equals(day.format(date)) && timeNow >= start && timeNow <= end;
        } catch (ParseException e) {
            return false;
        }
    }
}
