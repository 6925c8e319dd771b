/*
 * Renders a lecture timetable as table rows, one per child of a Firebase DataSnapshot. A caller
 * first hands over the context, the snapshot and two key-to-name maps through
 * setupTimetableFragment. onCreateView then inflates the layout and converts each child into a
 * LectureModel. It adds one row per child, with one cell for time and place and another for
 * subject name and staff name. The maps turn the stored subject and staff keys into display names.
 */
package com.rallenix.edu.helper;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rallenix.edu.R;
import com.rallenix.edu.model.LectureModel;
import com.google.firebase.database.DataSnapshot;

import java.util.HashMap;

public class TimetableFragment extends Fragment {

    private TableLayout tableLayoutSchedule;

    public DataSnapshot dataSnapshot;
    public Context context;

    // Key to display name maps for subjects and staff
    private HashMap<String, String> subjectKeyNameMap;
    /**
     * Both maps are read only in onCreateView, and a key missing from its map makes get return
     * null, which the concatenation shows as the text null.
     */
    private HashMap<String, String> staffKeyNameMap;

    /**
     * Must be called before the view is created; without it onCreateView leaves the table empty.
     */
    public void setupTimetableFragment(Context context, DataSnapshot dataSnapshot,
                                       HashMap<String, String> subjectKeyNameMap, HashMap<String, String> staffKeyNameMap)
    {
        this.context = context;
        this.dataSnapshot = dataSnapshot;
        this.subjectKeyNameMap = subjectKeyNameMap;
        this.staffKeyNameMap = staffKeyNameMap;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.row_timetable, container, false);

        tableLayoutSchedule = v.findViewById(R.id.tableLayoutSchedule);

        TableLayout.LayoutParams tableLayoutLP = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT);

        // Each cell gets weight 1, so spare row width is split between the two cells; setMargins
        // takes pixels, so the 25 and 15 gaps shrink visually on denser screens.
        TableRow.LayoutParams tableRowLP = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1);
        tableRowLP.setMargins(25,0,15,0);

        tableLayoutSchedule.setLayoutParams(tableLayoutLP);

        // With no snapshot or no children the table stays empty and only the inflated layout is returned.
        if (dataSnapshot != null && dataSnapshot.hasChildren()) {

            // Rows are added in the order the snapshot yields its children.
            for (DataSnapshot row : dataSnapshot.getChildren()) {

                LectureModel lectureModel = row.getValue(LectureModel.class);

                // Views are built with the context stored by setupTimetableFragment rather than
                // the inflater's.
                TableRow tableRow = new TableRow(context);
                tableRow.setLayoutParams(tableLayoutLP);
                tableRow.setBackgroundResource(R.drawable.ic_divider);
                tableRow.setPadding(10,10,10,10);

                TextView textViewPlace = new TextView(context);
                textViewPlace.setLayoutParams(tableRowLP);

                // For time 09:00 and place Lab 2 the cell reads 09:00 at Lab 2.
                textViewPlace.setText(String.valueOf(lectureModel.getTime() + " at " + lectureModel.getPlace()));
                tableRow.addView(textViewPlace);

                TextView textViewSubject = new TextView(context);
                textViewSubject.setLayoutParams(tableRowLP);
                textViewSubject.setText(String.valueOf(subjectKeyNameMap.get(lectureModel.getSubject())
                        + " by " + staffKeyNameMap.get(lectureModel.getStaff())));
                tableRow.addView(textViewSubject);

                tableLayoutSchedule.addView(tableRow);

            }
        }

        return v;
    }
}
