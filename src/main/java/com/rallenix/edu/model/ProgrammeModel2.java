/*
 * Gives the same course and batch lists as ProgrammeModel, but first checks whether the programme
 * snapshot exists and returns an empty list if it does not. Keys and names taken from one snapshot
 * match by index. Batch lookups read the batches child under the given course key.
 */
package com.rallenix.edu.model;

import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;
import java.util.List;

public class ProgrammeModel2 {

    // snapshot of the programme node; may not exist
    private DataSnapshot programmeSnap;

    public ProgrammeModel2(DataSnapshot programmeSnap) {
        this.programmeSnap = programmeSnap;
    }

    public List<String> getCourseKeys() {

        List<String> courseKeys = new ArrayList<>();

        // An absent programme node returns the empty list right away, without looking at any
        // children.
        if (!programmeSnap.exists()) {
            return courseKeys;
        }

        for(DataSnapshot ds: programmeSnap.getChildren()) {
            courseKeys.add(ds.getKey());
        }

        return courseKeys;
    }

    public List<String> getCourseNames() {

        List<String> courseNames = new ArrayList<>();

        if (!programmeSnap.exists()) {
            return courseNames;
        }

        for(DataSnapshot ds: programmeSnap.getChildren()) {
            // Adds null for a course that lacks a name child, so the indexes still match
            // getCourseKeys.
            String s = ds.child("name").getValue(String.class);
            courseNames.add(s);
        }

        return courseNames;
    }

    public List<String> getBatchKeys(String courseKey) {

        List<String> batchKeys = new ArrayList<>();

        // Only the programme node's existence is checked. A missing course or batches child still
        // reaches the loop, finds no children and returns an empty list.
        if (!programmeSnap.exists()) {
            return batchKeys;
        }

        for(DataSnapshot ds: programmeSnap.child(courseKey).child("batches").getChildren()) {
            batchKeys.add(ds.getKey());
        }

        return batchKeys;
    }

    public List<String> getBatchNames(String courseKey) {

        List<String> batchNames = new ArrayList<>();

        if (!programmeSnap.exists()) {
            return batchNames;
        }

        for(DataSnapshot ds: programmeSnap.child(courseKey).child("batches").getChildren()) {
            // Each batch value is expected to be a plain string name, because it is read with
            // getValue(String.class).
            String s = ds.getValue(String.class);
            batchNames.add(s);
        }

        return batchNames;
    }
}
