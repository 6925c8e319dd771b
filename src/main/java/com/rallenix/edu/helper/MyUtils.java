package com.rallenix.edu.helper;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.rallenix.edu.R;
import com.rallenix.edu.activity.AddStaffMessageActivity;
import com.rallenix.edu.activity.AdmissionActivity;
import com.rallenix.edu.activity.AdmissionListActivity;
import com.rallenix.edu.activity.ContentListActivity;
import com.rallenix.edu.activity.LanguageActivity;
import com.rallenix.edu.activity.LiveClassActivity;
import com.rallenix.edu.activity.LogsActivity;
import com.rallenix.edu.activity.ManageStudentsActivity;
import com.rallenix.edu.activity.StaffAttendanceActivity;
import com.rallenix.edu.activity.StaffCircularActivity;
import com.rallenix.edu.activity.StaffDashboardActivity;
import com.rallenix.edu.activity.StaffHomeworkListActivity;
import com.rallenix.edu.activity.StaffLeaveActivity;
import com.rallenix.edu.activity.StaffTransportActivity;
import com.rallenix.edu.activity.StudentAttendanceActivity;
import com.rallenix.edu.activity.StudentCircularActivity;
import com.rallenix.edu.activity.StudentMessageActivity;
import com.rallenix.edu.activity.StudentSelectFeeActivity;
import com.rallenix.edu.activity.StudyMaterialsActivity;
import com.rallenix.edu.activity.UserDashboardActivity;
import com.rallenix.edu.activity.WebViewActivity;
import com.rallenix.edu.model.AuthorizationModel;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Shared helpers of the app: logging, dialogs and notifications, date and time text, image
 * loading, permissions, the drawer menus and the action log.
 */
public class MyUtils {
    private static final String TAG = "Edu";

    /**
     * Text forms of dates and times. getLongDate reads back both date forms and the 12-hour time.
     */
    private static final String FORMATTED_DATE = "d MMM yyyy";
    private static final String SIMPLE_DATE = "dd/MM/yyyy";
    private static final String TIME_24 = "HH:mm";
    private static final String TIME_12 = "h:mm a";

    private static final int THUMBNAIL_SIZE = 300;
    private static final int REQUEST_STORAGE_PERMISSION = 101;
    private static final int REQUEST_CAMERA_PERMISSION = 102;
    private static final String NOTIFICATION_CHANNEL = "edu";
    private static int taskNotificationId = 1;
    private static boolean internetListenerRegistered = false;

    /**
     * Colours of the result charts: MATERIAL_COLORS gives one bar colour per subject, index 0
     * being the maximum marks.
     */
    public static final int[] MATERIAL_COLORS = {
            0xFF2196F3, 0xFFF44336, 0xFF4CAF50, 0xFFFF9800, 0xFF9C27B0, 0xFF009688, 0xFFE91E63,
            0xFF3F51B5, 0xFFCDDC39, 0xFF795548, 0xFF00BCD4, 0xFFFF5722, 0xFF673AB7, 0xFF8BC34A,
            0xFFFFC107, 0xFF607D8B, 0xFF03A9F4, 0xFF9E9E9E, 0xFFFFEB3B
    };
    public static final int[] CUSTOM_COLORS = {
            0xFF1565C0, 0xFF2E7D32, 0xFFC62828, 0xFFEF6C00, 0xFF6A1B9A
    };

    public static void logThis(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void logError(Context context, String action, String id, String student, String message, String page) {
        Log.e(TAG, page + " : " + action + " by " + id + " for student " + student + " : " + message);
    }

    /**
     * Writes one entry under center/<center>/logs with the fields LogsActivity lists by "date".
     * keys names the records that the action touched.
     */
    public static void logAction(Context context, String action, String by, String keys, String msg, String page) {
        Map<String, Object> log = new HashMap<>();
        log.put("action", action);
        log.put("by", by);
        log.put("keys", keys);
        log.put("msg", msg);
        log.put("page", page);
        log.put("via", "App");
        log.put("date", System.currentTimeMillis());
        FirebaseDatabase.getInstance().getReferenceFromUrl(context.getString(R.string.database_url))
                .child("center").child(new LocalDB(context).getCenter()).child("logs")
                .push().setValue(log);
    }


    public static void showProgress(Context context, ProgressDialog progressDialog) {
        // A finishing activity has no window left to show the dialog in.
        if (!((Activity) context).isFinishing()) {
            progressDialog.show();
        }
    }

    public static void hideProgress(Context context, ProgressDialog progressDialog) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public static void showSimpleDialog(Context context, String title, String message) {
        showSimpleDialog(context, title, message, null);
    }

    /**
     * Shows title and message with an OK button; the callback, if any, runs when OK is pressed.
     */
    public static void showSimpleDialog(Context context, String title, String message, @Nullable final GetUserCallback callback) {
        new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogWhite))
                .setTitle(title)
                .setMessage(message)
                .setCancelable(callback == null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (callback != null) callback.done();
                    }
                })
                .show();
    }

    public static void showDialog(Context context, String message, @Nullable GetUserCallback callback) {
        showSimpleDialog(context, null, message, callback);
    }

    /**
     * Reports the end of a database task as a status-bar notification, so the result is seen even
     * when a write queued offline completes after its screen is gone; then runs the callback.
     */
    public static void notifyTask(Context context, String title, String message, @Nullable GetUserCallback callback) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, NOTIFICATION_CHANNEL, NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true);
        notificationManager.notify(taskNotificationId++, builder.build());
        if (callback != null) callback.done();
    }

    /**
     * Returns true when the device is online, so the caller shows its progress dialog while the
     * write is sent. Offline, the write is only queued: the message is shown instead, its OK runs
     * the callback, and false is returned.
     */
    public static boolean handleOfflineTask(Context context, String message, @Nullable GetUserCallback callback) {
        if (isOnline(context)) return true;
        showDialog(context, message, callback);
        return false;
    }

    private static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Registers, once for the whole app, a network listener that tells the user when the device
     * goes offline.
     */
    public static void internetStateListener(Context context) {
        if (internetListenerRegistered) return;
        internetListenerRegistered = true;
        final Context appContext = context.getApplicationContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
        connectivityManager.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onLost(Network network) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isOnline(appContext)) {
                            Toast.makeText(appContext, appContext.getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }


    private static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /** For example "5 Mar 2024". */
    public static String getFormattedDate(long millis) {
        return format(FORMATTED_DATE, millis);
    }

    /** For example "05/03/2024", the form of the date fields. */
    public static String getSimpleDate(long millis) {
        return format(SIMPLE_DATE, millis);
    }

    /**
     * Start of the day written by getFormattedDate or getSimpleDate, in local time. A 12-hour time
     * such as "9:30 AM - 11:00 AM" gives the millis of its first time on 1 Jan 1970, so a date and
     * a time add up to a sortable instant. Any other text, such as "anytime", gives 0.
     */
    public static long getLongDate(String text) {
        for (String pattern : new String[]{FORMATTED_DATE, SIMPLE_DATE, TIME_12}) {
            try {
                return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text).getTime();
            } catch (ParseException ignored) {
            }
        }
        return 0;
    }

    /** For example "14:05". */
    public static String get24Time(long millis) {
        return format(TIME_24, millis);
    }

    /** For example "2:05 PM". */
    public static String get12Time(long millis) {
        return format(TIME_12, millis);
    }

    public static String getFormattedTime(long millis) {
        return get12Time(millis);
    }

    /**
     * Reads a get24Time text back as the millis of that local time on 1 Jan 1970; 0 when it is
     * not such a time.
     */
    public static long getLongTime(String time24) {
        try {
            return new SimpleDateFormat(TIME_24, Locale.getDefault()).parse(time24).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static boolean isSunday(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
    }

    /** Whole days from start to end. */
    public static long countDaysBetween(long start, long end) {
        TimeZone zone = TimeZone.getDefault();
        return TimeUnit.MILLISECONDS.toDays(end - start + zone.getOffset(end) - zone.getOffset(start));
    }

    /** Sundays after start, up to and including end. */
    public static long countSundaysBetween(long start, long end) {
        long sundays = 0;
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(start);
        day.add(Calendar.DATE, 1);
        while (day.getTimeInMillis() <= end) {
            if (day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) sundays++;
            day.add(Calendar.DATE, 1);
        }
        return sundays;
    }


    /**
     * Name of the file that a download URL points to, e.g. "notes.pdf" for
     * ".../o/materials%2Fnotes.pdf?alt=media".
     */
    public static String getFileName(Context context, Uri uri) {
        String segment = uri.getLastPathSegment();
        if (segment == null) return null;
        return segment.substring(segment.lastIndexOf('/') + 1);
    }

    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension == null || extension.isEmpty()) return null;
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
    }

    /**
     * Content URI, through the app's FileProvider, of fileName in the cache directory: where the
     * camera writes a captured answer image.
     */
    public static Uri getCacheImagePath(Context context, String fileName) {
        File file = new File(context.getCacheDir(), fileName);
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    /** A small, centre-cropped copy of the image, for lists and rows. */
    public static void loadThumbnailGlide(Context context, ImageView imageView, String url) {
        Glide.with(context).load(url).override(THUMBNAIL_SIZE).centerCrop().into(imageView);
    }

    /** A round portrait: student or staff photo, center logo. */
    public static void loadStudentImageGlide(Context context, ImageView imageView, String url) {
        Glide.with(context).load(url).circleCrop().into(imageView);
    }

    public static void loadFullImage(Context context, ImageView imageView, String url) {
        Glide.with(context).load(url).into(imageView);
    }

    /**
     * Loads the full image while the loading view shows; on failure the retry view shows and a tap
     * on it loads again.
     */
    public static void loadFullImageRetry(final Context context, final ImageView imageView, final String url,
                                          final View loadingView, final View retryView) {
        loadingView.setVisibility(View.VISIBLE);
        retryView.setVisibility(View.GONE);
        Glide.with(context).load(url).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                loadingView.setVisibility(View.GONE);
                retryView.setVisibility(View.VISIBLE);
                retryView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadFullImageRetry(context, imageView, url, loadingView, retryView);
                    }
                });
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                loadingView.setVisibility(View.GONE);
                return false;
            }
        }).into(imageView);
    }


    /**
     * Downloads go through DownloadManager, which needs no storage permission from Android 10 on.
     */
    public static boolean hasStoragePermission(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCameraPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the permission. LocalDB remembers that it was asked once; when it was asked before
     * and Android no longer shows a rationale, the user chose "don't ask again", so the app's
     * settings page is opened instead.
     */
    public static void requestStoragePermission(Context context) {
        LocalDB localDB = new LocalDB(context);
        if (isDeniedForGood(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, localDB.wasStoragePermissionAsked())) {
            openAppSettings(context);
        } else {
            localDB.setStoragePermissionAsked();
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
        }
    }

    public static void requestCameraPermission(Context context) {
        LocalDB localDB = new LocalDB(context);
        if (isDeniedForGood(context, Manifest.permission.CAMERA, localDB.wasCameraPermissionAsked())) {
            openAppSettings(context);
        } else {
            localDB.setCameraPermissionAsked();
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    private static boolean isDeniedForGood(Context context, String permission, boolean askedBefore) {
        return askedBefore && !ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission);
    }

    private static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }


    /**
     * Shows each staff drawer item only when the authorization allows its area (read or write
     * flag); a null authorization hides them all. Home, staff circulars (shown to all staff on
     * the dashboard) and sign out always stay.
     */
    public static void renderDrawerUI(Menu menu, AuthorizationModel auth) {
        boolean hasAuth = auth != null;
        menu.findItem(R.id.nav_student_attendance).setVisible(hasAuth && (auth.isR_attendance() || auth.isW_attendance()));
        menu.findItem(R.id.nav_staff_attendance).setVisible(hasAuth && (auth.isR_staff_attendance() || auth.isW_staff_attendance()));
        menu.findItem(R.id.nav_student_circular).setVisible(hasAuth && auth.isW_circular());
        menu.findItem(R.id.nav_study_materials).setVisible(hasAuth && (auth.isR_study_materials() || auth.isW_study_materials()));
        menu.findItem(R.id.nav_content).setVisible(hasAuth && (auth.isR_content() || auth.isW_content()));
        menu.findItem(R.id.nav_live_class).setVisible(hasAuth && (auth.isR_live_class() || auth.isW_live_class()));
        menu.findItem(R.id.nav_homework).setVisible(hasAuth && (auth.isR_homework() || auth.isW_homework()));
        menu.findItem(R.id.nav_student_message).setVisible(hasAuth && (auth.isR_messaging() || auth.isW_messaging()));
        menu.findItem(R.id.nav_staff_message).setVisible(hasAuth && (auth.isR_staff_messaging() || auth.isW_staff_messaging()));
        menu.findItem(R.id.nav_fee).setVisible(hasAuth && (auth.isR_fee() || auth.isW_fee()));
        menu.findItem(R.id.nav_admissions).setVisible(hasAuth && auth.isR_admissions());
        menu.findItem(R.id.nav_logs).setVisible(hasAuth && auth.isR_logs());
        menu.findItem(R.id.nav_transport).setVisible(hasAuth && (auth.isR_transport() || auth.isW_transport()));
        menu.findItem(R.id.nav_staff_leave).setVisible(hasAuth && (auth.isR_staff_leave() || auth.isW_staff_leave()));
    }

    /**
     * Handles a tap in the staff drawer. Sign out only signs out: each screen's auth listener then
     * leaves. The "my students" items (ids 0..n-1) switch student through their own click
     * listener, so they and any other id do nothing here.
     */
    public static void navigate(int itemId, Context context, FirebaseAnalytics firebaseAnalytics, Toolbar toolbar, FirebaseAuth firebaseAuth) {
        Class<?> target = null;
        if (itemId == R.id.nav_home) {
            target = StaffDashboardActivity.class;
        } else if (itemId == R.id.nav_student_attendance) {
            target = StudentAttendanceActivity.class;
        } else if (itemId == R.id.nav_staff_attendance) {
            target = StaffAttendanceActivity.class;
        } else if (itemId == R.id.nav_student_circular) {
            target = StudentCircularActivity.class;
        } else if (itemId == R.id.nav_staff_circular) {
            target = StaffCircularActivity.class;
        } else if (itemId == R.id.nav_study_materials) {
            target = StudyMaterialsActivity.class;
        } else if (itemId == R.id.nav_content) {
            target = ContentListActivity.class;
        } else if (itemId == R.id.nav_live_class) {
            target = LiveClassActivity.class;
        } else if (itemId == R.id.nav_homework) {
            target = StaffHomeworkListActivity.class;
        } else if (itemId == R.id.nav_student_message) {
            target = StudentMessageActivity.class;
        } else if (itemId == R.id.nav_staff_message) {
            target = AddStaffMessageActivity.class;
        } else if (itemId == R.id.nav_fee) {
            target = StudentSelectFeeActivity.class;
        } else if (itemId == R.id.nav_admissions) {
            target = AdmissionListActivity.class;
        } else if (itemId == R.id.nav_logs) {
            target = LogsActivity.class;
        } else if (itemId == R.id.nav_transport) {
            target = StaffTransportActivity.class;
        } else if (itemId == R.id.nav_staff_leave) {
            target = StaffLeaveActivity.class;
        } else if (itemId == R.id.nav_logout) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "logout");
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
            firebaseAuth.signOut();
        }
        if (target != null) {
            context.startActivity(new Intent(context, target));
        }
    }

    /**
     * Handles a tap in the student drawer. Home is the staff dashboard for a staff account and the
     * student dashboard otherwise.
     */
    public static void navigateStudent(int itemId, Context context, Toolbar toolbar, FirebaseAuth firebaseAuth) {
        if (itemId == R.id.nav_home) {
            boolean staff = new LocalDB(context).getIsStaffAccount();
            context.startActivity(new Intent(context, staff ? StaffDashboardActivity.class : UserDashboardActivity.class));
        } else if (itemId == R.id.nav_manage_students) {
            context.startActivity(new Intent(context, ManageStudentsActivity.class));
        } else if (itemId == R.id.nav_admission) {
            context.startActivity(new Intent(context, AdmissionActivity.class));
        } else if (itemId == R.id.nav_change_language) {
            context.startActivity(new Intent(context, LanguageActivity.class));
        } else if (itemId == R.id.nav_about) {
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("URL", "https://www.learning-center.example");
            context.startActivity(intent);
        } else if (itemId == R.id.nav_logout) {
            firebaseAuth.signOut();
        }
    }
}
