/*
 * Reads course and batch lists out of a single programme snapshot. Course keys and names come from
 * the snapshot's direct children, and batch keys and names come from the batches child of a given
 * course. Each call walks the snapshot again and builds a fresh list, so a keys list and a names
 * list from the same snapshot line up by index.
 */
package com.rallenix.edu.model;

import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;
import java.util.List;

// Model class to parse the programme data taken from a snapshot

public class ProgrammeModel {

    // snapshot of the programme node: course keys, each with a name and batches
    private DataSnapshot programmeSnap;

    public ProgrammeModel(DataSnapshot programmeSnap) {
        this.programmeSnap = programmeSnap;
    }

    public List<String> getCourseKeys() {

        List<String> courseKeys = new ArrayList<>();

        for(DataSnapshot ds: programmeSnap.getChildren()) {
            courseKeys.add(ds.getKey());
        }

        return courseKeys;
    }

    public List<String> getCourseNames() {
        List<String> courseNames = new ArrayList<>();

        for(DataSnapshot ds: programmeSnap.getChildren()) {
            // A course with no name child adds null, which keeps this list the same length as
            // getCourseKeys.
            String s = ds.child("name").getValue(String.class);
            courseNames.add(s);
        }

        return courseNames;
    }

    public List<String> getBatchKeys(String courseKey) {

        List<String> batchKeys = new ArrayList<>();

        // An unknown courseKey gives an empty child snapshot, so the result is an empty list
        // rather than an error.
        for(DataSnapshot ds: programmeSnap.child(courseKey).child("batches").getChildren()) {
            batchKeys.add(ds.getKey());
        }

        return batchKeys;
    }

    public List<String> getBatchNames(String courseKey) {

        List<String> batchNames = new ArrayList<>();

        for(DataSnapshot ds: programmeSnap.child(courseKey).child("batches").getChildren()) {
            // Each batch child's own value is read as its name. Batches therefore map key to name
            // directly, whereas a course keeps its name under a name child.
            String s = ds.getValue(String.class);
            batchNames.add(s);
        }

        return batchNames;
    }
}
