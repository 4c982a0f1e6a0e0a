/*
 * An immutable settings value made only through its builder, whose interval defaults to 10000 ms.
 * Gson turns the one field into the JSON stored under "General", and PrefItemHandler reads that
 * JSON back.
 */
package org.zenvonor.ui.settings;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * The settings that hold for every sensor, stored under "General".
 */
public class GeneralPreferenceItem implements PreferenceItem {
    /**
     * Milliseconds between two readouts of a sensor whose own interval is -1.
     */
    private final int defaultInterval;

    private GeneralPreferenceItem(GeneralPreferenceItemBuilder builder) {
        this.defaultInterval = builder.defaultInterval;
    }

    public int getDefaultInterval() {
        return defaultInterval;
    }

    @Override
    public JsonObject toJsonObject() {
        // Gson writes the single field, so the defaults give {"defaultInterval":10000}.
        return new Gson().toJsonTree(this).getAsJsonObject();
    }

    @Override
    public String toString() {
        // The same JSON as toJsonObject, but as a string. SettingsGeneralFragment stores this
        // string under "General".
        return new Gson().toJson(this);
    }

    public static class GeneralPreferenceItemBuilder {
        private int defaultInterval = 10000;

        public GeneralPreferenceItemBuilder setDefaultInterval(int defaultInterval) {
            this.defaultInterval = defaultInterval;
            return this;
        }

        public GeneralPreferenceItem build() {
            return new GeneralPreferenceItem(this);
        }
    }
}
