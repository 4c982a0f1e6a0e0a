package org.zenvonor.ui.settings;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * A settings item that is stored in the preferences as JSON.
 */
public interface PreferenceItem {

    JsonObject toJsonObject();

    class PrefItemHandler {
        /**
         * The item stored under "General", or the defaults when there is none.
         */
        public static GeneralPreferenceItem getGeneralPref(SharedPreferences sharedPreferences) {
            String general = sharedPreferences.getString("General", null);
            if (general == null) {
                return new GeneralPreferenceItem.GeneralPreferenceItemBuilder().build();
            }
            return new Gson().fromJson(general, GeneralPreferenceItem.class);
        }
    }
}
