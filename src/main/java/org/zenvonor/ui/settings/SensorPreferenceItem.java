/*
 * A per-sensor settings record built only through SensorPreferenceBuilder, whose fields give the
 * defaults. Only activation, interval, own file and continuous readout can change after building,
 * and the sensor settings screen sets these before storing. Gson writes every field into an
 * element of the "Sensors" array and reads it back. ZenvoNorManager then pairs each stored item
 * with a device sensor by name and type.
 */
package org.zenvonor.ui.settings;

import android.hardware.SensorManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.LinkedList;
import java.util.List;

/**
 * How one sensor is recorded, stored as an element of the "Sensors" array.
 */
public class SensorPreferenceItem implements PreferenceItem {
    /**
     * Together with type, this is the key that getSensorsFromPref matches on. A sensor that
     * matches several stored items keeps the last one in the array.
     */
    private final String sensorName;
    private final int type;
    private boolean activated;
    /**
     * Milliseconds between two readouts; -1 takes the general default.
     */
    private int interval;
    /**
     * Milliseconds to wait for an event per readout; -1 lets the sensor choose.
     */
    private final int searchDuration;
    /**
     * "all" adds the accuracy and the details of the sensor to each readout.
     */
    private final String mode;
    private boolean useOwnFile;
    private boolean continuousReadout;
    /**
     * Has no setter, so it keeps the value it was built with.
     */
    private final boolean useAdditional;
    private final List<String> additionalSources;
    /**
     * Defaults to SensorManager.SENSOR_DELAY_NORMAL, one of the named delay constants, not a count
     * of microseconds.
     */
    private final int samplingPeriod;
    private final int maxRepLat;

    private SensorPreferenceItem(SensorPreferenceBuilder builder) {
        this.sensorName = builder.sensorName;
        this.type = builder.type;
        this.activated = builder.activated;
        this.interval = builder.interval;
        this.searchDuration = builder.searchDuration;
        this.mode = builder.mode;
        this.useOwnFile = builder.useOwnFile;
        this.continuousReadout = builder.continuousReadout;
        this.useAdditional = builder.useAdditional;
        this.additionalSources = builder.additionalSources;
        this.samplingPeriod = builder.samplingPeriod;
        this.maxRepLat = builder.maxRepLat;
    }

    public String getSensorName() {
        return sensorName;
    }

    public int getType() {
        return type;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getSearchDuration() {
        return searchDuration;
    }

    public String getMode() {
        return mode;
    }

    public boolean getUseOwnFile() {
        return useOwnFile;
    }

    public void setUseOwnFile(boolean useOwnFile) {
        this.useOwnFile = useOwnFile;
    }

    public boolean getContinuousReadout() {
        return continuousReadout;
    }

    public void setContinuousReadout(boolean continuousReadout) {
        this.continuousReadout = continuousReadout;
    }

    public boolean getUseAdditional() {
        return useAdditional;
    }

    public List<String> getAdditionalSources() {
        return additionalSources;
    }

    public int getSamplingPeriod() {
        return samplingPeriod;
    }

    public int getMaxRepLat() {
        return maxRepLat;
    }

    @Override
    public JsonObject toJsonObject() {
        // Writes every field by name. For the defaults this gives activated false, interval -1,
        // searchDuration -1, mode "all", useOwnFile true and samplingPeriod 3.
        // SensorSettingsFragment compares these objects to drop duplicates.
        return new Gson().toJsonTree(this).getAsJsonObject();
    }

    public static class SensorPreferenceBuilder {
        private final String sensorName;
        private final int type;
        private boolean activated = false;
        /**
         * -1 puts the sensor among the general-interval sensors in ZenvoNorManager. Any other
         * value, even 0, counts as an interval of its own.
         */
        private int interval = -1;
        private int searchDuration = -1;
        private String mode = "all";
        private boolean useOwnFile = true;
        private boolean continuousReadout = false;
        private boolean useAdditional = false;
        /**
         * Each builder makes a new list, and the item keeps this same list rather than a copy.
         */
        private List<String> additionalSources = new LinkedList<>();
        private int samplingPeriod = SensorManager.SENSOR_DELAY_NORMAL;
        private int maxRepLat = 0;

        /**
         * Name and type are required; everything else keeps the defaults above, since this builder
         * has no other setters.
         */
        public SensorPreferenceBuilder(String sensorName, int type) {
            this.sensorName = sensorName;
            this.type = type;
        }

        public SensorPreferenceItem build() {
            return new SensorPreferenceItem(this);
        }
    }
}
