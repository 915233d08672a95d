/*
 * Reads and writes the app's settings in SharedPreferences, opening the file anew on every call.
 * Flags and thresholds go to "MoreSetting", and the guide marker goes to a separate "Guide" file.
 * Writes use commit, so each setter saves synchronously on the calling thread.
 */
package com.mh.appclean;

import android.content.Context;

public class PreferenceHelper {
    /**
     * Only the one-argument constructor sets this. With the no-argument constructor it stays null
     * and the MoreSetting accessors throw NullPointerException, while the guide methods still work
     * because they take their own context.
     */
    private Context context;

    public PreferenceHelper() {

    }

    public PreferenceHelper(Context context) {
        this.context = context;
    }

    public void putFlag(String name, Boolean flag) {
        context.getSharedPreferences("MoreSetting", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).edit().putBoolean(name, flag).commit();
    }

    public boolean getFlag(String name) {
        // A flag that was never written reads as false.
        return context.getSharedPreferences("MoreSetting", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).getBoolean(name, false);
    }

    public void setDataSizeWarning(int value) {
        context.getSharedPreferences("MoreSetting", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).edit().putInt("DataSizeWarningValue", value).commit();
    }

    public int getDataSizeWarning() {
        return context.getSharedPreferences("MoreSetting", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).getInt("DataSizeWarningValue", 0);
    }

    public void setMultipleWarning(int value) {
        context.getSharedPreferences("MoreSetting", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).edit().putInt("MultipleWarningValue", value).commit();
    }

    public int getMultipleWarning() {
        // Unset values default to 10 here, 0 for the data size warning and 3 for the wait time.
        return context.getSharedPreferences("MoreSetting", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).getInt("MultipleWarningValue", 10);
    }
    public void setClickCleanCacheTime(int value){
        context.getSharedPreferences("MoreSetting", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).edit().putInt("ClickCleanCacheButtonTime",value).commit();
    }
    public int getClickCleanCacheTime(){
        return context.getSharedPreferences("MoreSetting", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).getInt("ClickCleanCacheButtonTime",3);
    }
    public void markGuideShown(Context context) {
        // Writes false under GuideShow, so isGuideShown, which defaults to true, returns false
        // from then on.
        context.getSharedPreferences("Guide", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).edit().putBoolean("GuideShow", false).commit();
    }

    public boolean isGuideShown(Context context) {
        return context.getSharedPreferences("Guide", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).getBoolean("GuideShow", true);
    }
}
