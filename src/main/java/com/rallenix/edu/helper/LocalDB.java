/*
 * Wraps one private SharedPreferences file named "data" so the app can read and write small
 * persisted values through typed getters and setters. Each setter opens an editor, writes or
 * removes a single key and calls apply, so later reads through this instance already see the
 * change. Some keys are built at call time: generic strings get a "string" prefix, subscriptions
 * append the center, and new-data counters join the stored default student with an activity name.
 * Because of that, counters follow whichever default student is stored when they are called.
 */
package com.rallenix.edu.helper;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;

import com.rallenix.edu.R;

public class LocalDB {
    private static final String SP_NAME = "data";
    private static final String FCM_TOKEN = "fcmToken";
    private static final String CURRENT_CENTER = "currentCenter";
    private static final String CURRENT_STUDENT_NAME = "currentStudentName";
    static private final String CURRENT_SCHOOL = "currentSchool";
    static private final String DEFAULT_STUDENT = "defaultStudent";
    static private final String DEFAULT_STUDENT_CENTER = "defaultStudentCenter";
    /**
     * Activity names; when passed to the new-data methods they become the suffix of a per-student
     * counter key.
     */
    public static final String ACTIVITY_STUDY_MATERIAL = "studyMaterial";
    public static final String ACTIVITY_HOMEWORK = "homework";
    public static final String ACTIVITY_STUDENT_ATTENDANCE = "studentAttendance";
    public static final String ACTIVITY_STAFF_ATTENDANCE = "staffAttendance";
    public static final String ACTIVITY_PAYMENT = "payment";
    public static final String ACTIVITY_EVENTS = "events";
    public static final String ACTIVITY_CIRCULAR = "circular";
    public static final String ACTIVITY_STAFF_CIRCULAR = "staffCircular";
    public static final String ACTIVITY_SCORE = "score";
    public static final String ACTIVITY_STUDENT_MESSAGING = "studentMessaging";
    public static final String ACTIVITY_CAREER = "career";
    public static final String ACTIVITY_DYNAMIC_CONTENT = "dynamicContent";
    public static final String ACTIVITY_LIVE_CLASS = "liveClass";
    /**
     * Opened once in the constructor and shared by every getter and setter.
     */
    private SharedPreferences sp;
    /**
     * Kept so reads can fall back to the R.string.center_code resource when no center is stored.
     */
    private Context context;

    public LocalDB(Context context) {
        this.context = context;
        sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Only ever stores true; no method in this class clears the "Rating" key.
     */
    public void setRating() {
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putBoolean("Rating", true);
        spEditor.apply();
    }

    public Boolean getRating() {
        return sp.getBoolean("Rating", false);
    }

    /**
     * Staff flag is toggled by this method and resetIsStaffAccount, and reads false until first
     * set.
     */
    public void setIsStaffAccount(){
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putBoolean("StaffAccount", true);
        spEditor.apply();
    }
    public void resetIsStaffAccount(){
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putBoolean("StaffAccount", false);
        spEditor.apply();
    }

    public Boolean getIsStaffAccount() {
        return sp.getBoolean("StaffAccount", false);
    }

    /**
     * The "string" prefix keeps caller keys apart from the fixed keys in the same file; key "x" is
     * stored as "stringx".
     */
    public void setString(String key, String value) {
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putString("string" + key, value);
        spEditor.apply();
    }

    /**
     * Returns null when the prefixed key was never set or was removed.
     */
    public String getString(String key) {
        return sp.getString("string" + key, null);
    }

    public void removeString(String key) {
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.remove("string" + key);
        spEditor.apply();
    }

    /**
     * Read-increment-write on the "open" counter: the first call reads the default 0 and stores 1,
     * the next stores 2.
     */
    public void setOpen() {
        int open = sp.getInt("open", 0);
        open += 1;
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putInt("open", open);
        spEditor.apply();
    }

    public int getOpen() {
        return sp.getInt("open", 0);
    }

    public void setCenter(String center) {
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putString(CURRENT_CENTER, center);
        spEditor.apply();
    }

    /**
     * Falls back to the resource center code both before any setCenter and after removeCenter.
     */
    public String getCenter() {
        return sp.getString(CURRENT_CENTER, context.getString(R.string.center_code));
    }

    /**
     * One boolean per center, so center "c1" is stored under "subscriptionc1" and other centers
     * stay false.
     */
    public void setSubscription(String center) {
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putBoolean("subscription" + center, true);
        spEditor.apply();
    }

    public Boolean getSubscription(String center) {
        return sp.getBoolean("subscription" + center, false);
    }

    public void removeCenter() {
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.remove(CURRENT_CENTER);
        spEditor.apply();
    }

    public void setDefaultStudent(String defaultStudent){
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putString(DEFAULT_STUDENT, defaultStudent);
        spEditor.apply();
    }

    /**
     * Key for a flag that is set to true or removed, never stored as false.
     */
    static private final String tempView = "tempView";

    public Boolean getTempStudentView() {
        return sp.getBoolean(tempView, false);
    }

    public void setTempStudentView() {
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putBoolean(tempView, true);
        spEditor.apply();
    }
    /**
     * Removing the key makes getTempStudentView return false, the same as never having set it.
     */
    public void removeTempStudentView(){
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.remove(tempView);
        spEditor.apply();
    }

    /**
     * Returns null when no default student is stored; the new-data counters read this same key.
     */
    public String getDefaultStudent(){
        return sp.getString(DEFAULT_STUDENT, null);
    }

    public void removeDefaultStudent(){
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.remove(DEFAULT_STUDENT);
        spEditor.apply();
    }

    public void setDefaultStudentCenter(String defaultStudentCenter){
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putString(DEFAULT_STUDENT_CENTER, defaultStudentCenter);
        spEditor.apply();
    }

    /**
     * Like getCenter, falls back to the resource center code when unset or removed.
     */
    public String getDefaultStudentCenter(){
        return sp.getString(DEFAULT_STUDENT_CENTER, context.getString(R.string.center_code));
    }

    public void removeDefaultStudentCenter(){
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.remove(DEFAULT_STUDENT_CENTER);
        spEditor.apply();
    }

    public void setCurrentStudentName(String currentStudentName) {
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putString(CURRENT_STUDENT_NAME, currentStudentName);
        spEditor.apply();
    }

    public String getCurrentStudentName() {
        return sp.getString(CURRENT_STUDENT_NAME, null);
    }

    /**
     * Stored as given; getFcmToken returns an empty string until this has been called.
     */
    public void setFcmToken(String fcmToken) {
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putString(FCM_TOKEN, fcmToken);
        spEditor.apply();
    }

    public String getFcmToken() {
        return sp.getString(FCM_TOKEN, "");
    }

    /**
     * The key is the permission's own name string, and it records only that the request was made,
     * not whether it was granted.
     */
    public Boolean wasStoragePermissionAsked() {
        return sp.getBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
    }

    public void setStoragePermissionAsked() {
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        spEditor.apply();
    }

    public Boolean wasCameraPermissionAsked() {
        return sp.getBoolean(Manifest.permission.CAMERA, false);
    }

    public void setCameraPermissionAsked() {
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putBoolean(Manifest.permission.CAMERA, true);
        spEditor.apply();
    }

    public Boolean wasAudioPermissionAsked() {
        return sp.getBoolean(Manifest.permission.RECORD_AUDIO, false);
    }

    public void setAudioPermissionAsked() {
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putBoolean(Manifest.permission.RECORD_AUDIO, true);
        spEditor.apply();
    }

    /**
     * Stored under "result_view"; getResultView returns an empty string until set.
     */
    public void setResultView(String resultView) {
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putString("result_view", resultView);
        spEditor.apply();
    }

    public String getResultView() {
        return sp.getString("result_view", "");
    }

    /**
     * Raises the counter for the current default student and this activity by one; student "s1"
     * with ACTIVITY_HOMEWORK uses key "s1homework", going 0 to 1, then 1 to 2.
     */
    public void setNewData(String activity){
        SharedPreferences.Editor spEditor = sp.edit();
        String studentKey = sp.getString(DEFAULT_STUDENT, "");
        MyUtils.logThis("studentKey = " + studentKey + " , activity="+activity);
        int newData = sp.getInt(studentKey+activity, 0) + 1;
        spEditor.putInt(studentKey+activity, newData);
        spEditor.apply();
    }

    /**
     * Writes 0 rather than removing the key, so getNewData reads 0 either way.
     */
    public void setNewDataSeen(String activity){
        SharedPreferences.Editor spEditor = sp.edit();
        String studentKey = sp.getString(DEFAULT_STUDENT, "");
        spEditor.putInt(studentKey+activity, 0);
        spEditor.apply();
    }

    /**
     * Switching the default student switches which counters this reads, without touching the
     * others.
     */
    public int getNewData(String activity){
        String studentKey = sp.getString(DEFAULT_STUDENT, "");
        return sp.getInt(studentKey + activity, 0);
    }

    /**
     * Returns an empty string while no language has been stored.
     */
    public String getDefaultLanguage(){
        return sp.getString("language", "");
    }

    public void setDefaultLanguage(String language){
        MyUtils.logThis("default language changed to "+language);
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putString("language", language);
        spEditor.apply();
    }

    /**
     * Returns an empty string until setACType stores a value under "actype".
     */
    public String getACType(){
        return sp.getString("actype", "");
    }

    public void setACType(String actype){
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putString("actype", actype);
        spEditor.apply();
    }
}
