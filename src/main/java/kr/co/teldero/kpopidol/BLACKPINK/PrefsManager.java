/*
 * Keeps player and ad settings in the one SharedPreferences file named Pref. These are the
 * full-screen ad flag, a first-run marker, a saved x and y position, the repeat and shuffle
 * settings, and strings under caller-given keys. Every setter writes with apply, which updates the
 * in-memory values at once and saves to disk in the background.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsManager {

    private SharedPreferences prefs;

    public PrefsManager(Context context) {
        prefs = context.getSharedPreferences("Pref", Context.MODE_MULTI_PROCESS);
    }

    public boolean isFullAdEnabled() {
        return prefs.getBoolean("fullAdVal", true);
    }

    /**
     * Returns true on the first call ever and writes false straight away, so every later call
     * returns false, in this instance or a new one.
     */
    public boolean checkFirstRun() {
        boolean isFirstrun = prefs.getBoolean("isFirstRun", true);
        if (isFirstrun) {
            prefs.edit().putBoolean("isFirstRun", false).apply();
        }
        return isFirstrun;
    }

    public int getXPos() {
        return prefs.getInt("xPos", 0);
    }

    public int getYPos() {
        return prefs.getInt("yPos", 0);
    }

    /**
     * Returns null when the key has never been set.
     */
    public String getStringPref(String key) {
        return prefs.getString(key, null);
    }

    public int getRepeatMode() {
        return prefs.getInt("RepeatVal", 0);
    }

    public boolean isShuffleOn() {
        return prefs.getBoolean("shuffleVal", false);
    }

    public void setFullAdEnabled(boolean value) {
        prefs.edit().putBoolean("fullAdVal", value).apply();
    }

    /**
     * x and y are written by two separate edits, each with its own apply.
     */
    public void setPosition(int x, int y) {
        prefs.edit().putInt("xPos", x).apply();
        prefs.edit().putInt("yPos", y).apply();
    }

    public void setPurchasingAdEnabled(boolean value) {
        prefs.edit().putBoolean("PurchasingAdVal", value).apply();
    }

    public void setStringPref(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void setRepeatMode(int value) {
        prefs.edit().putInt("RepeatVal", value).apply();
    }

    public void setShuffleOn(boolean value) {
        prefs.edit().putBoolean("shuffleVal", value).apply();
    }
}
