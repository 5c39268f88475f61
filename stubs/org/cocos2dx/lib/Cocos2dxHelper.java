// Stand-in for the cocos2d-x engine's helper (not served by any registry): the engine's key-value
// storage, kept in the app's own SharedPreferences so that values survive between launches.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class Cocos2dxHelper {

    private static SharedPreferences sPreferences;

    public static void setAppIndex(Activity activity) {
        sPreferences = activity.getApplicationContext().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
    }

    public static String getStringForKey(String key, String defaultValue) {
        return sPreferences.getString(key, defaultValue);
    }

    public static void setStringForKey(String key, String value) {
        sPreferences.edit().putString(key, value).apply();
    }
}
