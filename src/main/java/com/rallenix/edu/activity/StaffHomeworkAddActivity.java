package com.rallenix.edu.activity;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.MyUtils;
import com.google.firebase.database.DatabaseReference;

import java.util.Calendar;
import java.util.Map;

/**
 * Form that sets one homework under center/<center>/batch/homework/<batch>, which
 * StaffHomeworkListActivity and UserHomeworkActivity list. The batch is picked from the course and
 * batch spinners filled, as in StaffHomeworkListActivity, from the user's roles for the center. A
 * title is required; the description, YouTube video id, file URL and image URL are optional, and
 * the URLs go into the files and images maps the rows read. submittable (a boolean) lets students
 * answer until lastDate, the end of the picked day in epoch millis, as UserHomeworkActivity reads
 * them.
 */
public class StaffHomeworkAddActivity extends PostAddActivity {
    private EditText editTextLastDate;
    private CheckBox checkBoxSubmittable;
    /**
     * The last day for submissions, shown in editTextLastDate; it starts at the end of today.
     */
    private Calendar calendarLastDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_staff_homework_add, "homework", "Homework posted");
        checkBoxSubmittable = findViewById(R.id.checkBoxSubmittable);
        editTextLastDate = findViewById(R.id.editTextLastDate);
        calendarLastDate = Calendar.getInstance();
        calendarLastDate.set(Calendar.HOUR_OF_DAY, 23);
        calendarLastDate.set(Calendar.MINUTE, 59);
        calendarLastDate.set(Calendar.SECOND, 59);
        editTextLastDate.setText(MyUtils.getSimpleDate(calendarLastDate.getTimeInMillis()));
        editTextLastDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(context, DatePickerDialog.THEME_DEVICE_DEFAULT_LIGHT, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // Only the day changes; the time stays at the end of the day.
                        calendarLastDate.set(year, month, day);
                        editTextLastDate.setText(MyUtils.getSimpleDate(calendarLastDate.getTimeInMillis()));
                    }
                }, calendarLastDate.get(Calendar.YEAR), calendarLastDate.get(Calendar.MONTH), calendarLastDate.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        readRoles();
    }

    @Override
    DatabaseReference postsRef() {
        return batchRef("homework");
    }

    @Override
    void putExtras(Map<String, Object> post) {
        post.put("submittable", checkBoxSubmittable.isChecked());
        post.put("lastDate", calendarLastDate.getTimeInMillis());
    }
}
