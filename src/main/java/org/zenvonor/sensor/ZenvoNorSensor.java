package org.zenvonor.sensor;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.zenvonor.ui.settings.PreferenceItem;
import org.zenvonor.ui.settings.SensorPreferenceItem;

/**
 * A class that implements {@link KrakenSensor} and collects basic info for the Sensors.
 */
public class ZenvoNorSensor implements KrakenSensor {
    /**
     * Subclasses declare their own TAG. Methods in this class still log with this one.
     */
    final String TAG = "ZenvoNorSensor";
    /**
     * A variable containing the Vendor of the Sensor.
     * Values set to {@link String}.
     */
    protected String vendor;
    /**
     * A variable containing the Version of the Sensor.
     * Values set to {@link Integer}.
     */
    protected Integer version;
    /**
     * A variable containing the Power drained by the Sensor.
     * Values set to {@link Float}.
     */
    protected float power;
    /**
     * A variable containing the Resolution of the Sensor.
     * Values set to {@link Float}.
     */
    protected float resolution;
    /**
     * A variable containing the Name of the Sensor.
     * Values set to {@link String}.
     */
    protected String sensorName;
    /**
     * A variable containing the type of the Sensor.
     * Values set to {@link Integer}.
     */
    protected int type;
    /**
     * A variable containing any additional sources to get Information from, e.g. Files.
     * Values set to {@link List <String>}.
     */
    protected List<String> extraSysSources;
    /**
     * A variable containing whether the Sensor is collapsed.
     * Values set to {@link Boolean}.
     */
    protected Boolean isCollapsed;
    /**
     * A variable containing the corresponding {@link Context}.
     */
    protected Context context;
    /**
     * A variable containing the corresponding {@link SensorPreferenceItem}.
     */
    protected SensorPreferenceItem preferenceItem;
    /**
     * In case a {@link KrakenListener} is needed.
     */
    protected KrakenListener krakenListener;
    /**
     * A variable containing the extra information of the Sensor in a Json format.
     * Values set to {@link JsonObject}.
     */

    protected JsonObject extraInfo;
    /**
     * The boot time of the device in nanoseconds since the epoch.
     */
    protected final long timeStampBoot;
    /**
     * A List containing all the needed permissions.
     * The permissions are {@link String}.
     */
    protected List<String> requiredPermissions;

    /**
     * A lock to ensure that some code are only being executed by one thread.
     */
    protected final Object sensorLock = new Object();

    /**
     * Every value is taken from the builder by reference. The lists and the JSON object stay
     * shared with the builder.
     */
    public ZenvoNorSensor(KrakenSensor.ZenvoNorBuilder builder) {
        this.vendor = builder.vendor;
        this.version = builder.version;
        this.power = builder.power;
        this.resolution = builder.resolution;
        this.sensorName = builder.sensorName;
        this.type = builder.type;
        this.extraSysSources = builder.extraSysSources;
        this.isCollapsed = builder.isCollapsed;
        this.context = builder.context;
        this.preferenceItem = builder.preferenceItem;
        this.extraInfo = builder.extraInfo;
        // Boot time in nanoseconds since the epoch is the wall clock converted from milliseconds
        // to nanoseconds, minus the nanoseconds elapsed since boot. For example, 1,000 ms wall
        // time and 400,000,000 ns since boot give 1,000,000,000 − 400,000,000 = 600,000,000. It is
        // fixed once, at construction.
        this.timeStampBoot = System.currentTimeMillis() * 1000000 - SystemClock.elapsedRealtimeNanos();
        this.requiredPermissions = builder.requiredPermissions;
    }


    /**
     * Registers the given Sensor and starts collecting info from it.
     */
    @Override
    public void register() {

    }

    /**
     * Unregisters the given Sensor and stops collecting info from it.
     */
    @Override
    public void unregister() {

    }

    /**
     * Getter method.
     *
     * @return {@link #version} - {@link #version}
     */
    @Override
    public Integer getVersion() {
        return this.version;
    }

    /**
     * Getter method.
     *
     * @return {@link #vendor} - {@link #vendor}
     */
    @Override
    public String getVendor() {
        return vendor;
    }

    /**
     * Getter method.
     *
     * @return {@link #isCollapsed} - {@link #isCollapsed}
     */
    @Override
    public Boolean getIsCollapsed() {
        return isCollapsed;
    }

    /**
     * Flips the {@link #isCollapsed} boolean.
     */
    @Override
    public void setIsCollapsed() {
        // Unboxes isCollapsed, so a null value throws a NullPointerException.
        this.isCollapsed = !this.isCollapsed;
    }

    /**
     * Setter method for the sensorPreferenceItems.
     *
     * @param sensorPreferenceItem - {@link SensorPreferenceItem}
     */
    @Override
    public void setPreferenceItems(PreferenceItem sensorPreferenceItem) {
        if (sensorPreferenceItem != null) {
            // Null is ignored and the current item is kept. An item that is not a
            // SensorPreferenceItem throws a ClassCastException.
            preferenceItem = (SensorPreferenceItem) sensorPreferenceItem;
        }
    }

    @Override
    public SensorPreferenceItem getSensorPreferenceItem() {
        return preferenceItem;
    }

    /**
     * Method used to notify the {@link #sensorLock}.
     */
    @Override
    public void notifySensorLock() {
        // notifyAll must be called while holding the lock's monitor. It wakes every thread waiting
        // on sensorLock.
        synchronized (sensorLock) {
            try {
                sensorLock.notifyAll();
            } catch (IllegalMonitorStateException ex) {
                Log.e(TAG, ex.getMessage());
            }
        }
    }

    /**
     * Setter method for the krakenListener.
     *
     * @param krakenListener - {@link KrakenListener}
     */
    @Override
    public void setKrakenListener(Object krakenListener) {
        if (krakenListener != null) {
            // Null is ignored, so this method cannot clear the listener. An object that is not a
            // KrakenListener throws a ClassCastException.
            this.krakenListener = (KrakenListener) krakenListener;
        }
    }

    /**
     * Method that reads the SysFs information.
     */
    @Override
    public String[] getSysFsInfo(String filePath) {
        StringBuilder fileContent = new StringBuilder();
        try (
                FileInputStream fileInputStream = new FileInputStream(filePath);
                InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader)
        ) {
            String line = bufferedReader.readLine();
            while (line != null) {
                // Every line, including the last, is stored with a trailing '\n'. An empty file
                // yields "".
                fileContent.append(line).append('\n');
                line = bufferedReader.readLine();
            }
        } catch (SecurityException | IOException ex) {
            // The result is a pair: index 0 holds whatever text was read and index 1 holds the
            // error message. On failure, the lines read before the error are kept.
            Log.e("SystemSensor", String.valueOf(ex.getMessage()));
            return new String[]{fileContent.toString(), ex.getMessage()};
        }
        // An empty error string marks a successful read.
        return new String[]{fileContent.toString(), ""};
    }

    // Getters

    @Override
    public String getSensorName() {
        return sensorName;
    }

    @Override
    public JsonObject getExtraInfo() {
        return extraInfo;
    }

    @Override
    public void setExtraInfo(JsonObject extraInfo) {
        // Null is ignored and the current extra info is kept.
        if (extraInfo != null) {
            this.extraInfo = extraInfo;
        }
    }

    /**
     * Collects the information about the Sensor.
     *
     * @return {@link JsonObject} - the Sensor information
     */
    @Override
    public JsonObject getSensorInfo() {
        JsonObject sensorInfo = new JsonObject();

        sensorInfo.addProperty("Name", sensorName);
        sensorInfo.addProperty("Type", type);
        sensorInfo.addProperty("Vendor", vendor);
        sensorInfo.addProperty("TimeStampBoot", timeStampBoot);
        sensorInfo.addProperty("Resolution", resolution);
        sensorInfo.addProperty("Power", power);
        sensorInfo.addProperty("Version", version);
        // Requires preferenceItem to be set. A null item, or null additional sources in the line
        // below, throws a NullPointerException.
        sensorInfo.addProperty("Interval", preferenceItem.getInterval());
        sensorInfo.addProperty("SearchingDuration", preferenceItem.getSearchDuration());
        sensorInfo.addProperty("Information", preferenceItem.getMode());
        sensorInfo.addProperty("AdditionalSources", preferenceItem.getAdditionalSources().toString());
        sensorInfo.add("ExtraInfo", extraInfo);


        return sensorInfo;
    }

    /**
     * Getter method.
     *
     * @return {@link #type} - {@link #type}
     */
    @Override
    public Integer getType() {
        return type;
    }

    /**
     * Getter method.
     *
     * @return {@link #power} - {@link #power}
     */
    @Override
    public float getPower() {
        return power;
    }

    /**
     * Getter method.
     *
     * @return {@link #resolution} - {@link #resolution}
     */
    @Override
    public float getResolution() {
        return resolution;
    }

    /**
     * Method used for Continuous mode
     */
    @Override
    public JsonObject contJsonData(String information) {
        return new JsonObject();
    }

    /**
     * Method used for converting the new info to Json.
     */
    @Override
    public JsonObject parseEvent(KrakenListener.KrakenEvent<?> krakenEvent, String information) {
        return new JsonObject();
    }

    /**
     * Method used for OneShot with the data as bytes.
     */
    @Override
    public byte[] oneShotByteData(String information) {
        return new byte[0];
    }

    /**
     * Method used for OneShot.
     */
    @Override
    public JsonObject oneShotJsonData(String information) {
        return new JsonObject();
    }

    /**
     * Base sensors report no trigger behaviour.
     */
    public boolean isTriggerSensor() {
        return false;
    }
}
