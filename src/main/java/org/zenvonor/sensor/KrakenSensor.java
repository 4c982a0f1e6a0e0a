package org.zenvonor.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.google.gson.JsonObject;

import java.util.LinkedList;
import java.util.List;

import org.zenvonor.ui.settings.PreferenceItem;
import org.zenvonor.ui.settings.SensorPreferenceItem;

/**
 * A source of readings: a system sensor, a trigger sensor, the battery or the process list.
 */
public interface KrakenSensor {

    void register();

    void unregister();

    Integer getVersion();

    String getVendor();

    Boolean getIsCollapsed();

    void setIsCollapsed();

    void setPreferenceItems(PreferenceItem sensorPreferenceItem);

    SensorPreferenceItem getSensorPreferenceItem();

    void notifySensorLock();

    void setKrakenListener(Object krakenListener);

    /**
     * Lets a plain lambda be passed without a cast.
     */
    default void setKrakenListener(KrakenListener krakenListener) {
        setKrakenListener((Object) krakenListener);
    }

    String[] getSysFsInfo(String filePath);

    String getSensorName();

    JsonObject getExtraInfo();

    void setExtraInfo(JsonObject extraInfo);

    JsonObject getSensorInfo();

    Integer getType();

    float getPower();

    float getResolution();

    JsonObject contJsonData(String information);

    JsonObject parseEvent(KrakenListener.KrakenEvent<?> krakenEvent, String information);

    byte[] oneShotByteData(String information);

    JsonObject oneShotJsonData(String information);

    /**
     * Receives every reading of a sensor as it arrives.
     */
    @FunctionalInterface
    interface KrakenListener {
        void onKrakenEvent(KrakenEvent<?> krakenEvent);

        /**
         * A reading with the time it arrived, on the clock of sensor timestamps (nanoseconds since
         * boot).
         */
        class KrakenEvent<T> {
            public final T event;
            public final long time;

            public KrakenEvent(T event) {
                this.event = event;
                this.time = SystemClock.elapsedRealtimeNanos();
            }
        }
    }

    /**
     * Holds what a {@link ZenvoNorSensor} is made from.
     */
    class ZenvoNorBuilder {
        public String vendor;
        public Integer version;
        public float power;
        public float resolution;
        public String sensorName;
        public int type;
        public List<String> extraSysSources = new LinkedList<>();
        public Boolean isCollapsed = false;
        public Context context;
        public SensorPreferenceItem preferenceItem;
        public JsonObject extraInfo = new JsonObject();
        public List<String> requiredPermissions = new LinkedList<>();
        public SensorManager sensorManager;
        public Sensor sensor;

        public ZenvoNorBuilder(Context context, int type, String sensorName) {
            this.context = context;
            this.type = type;
            this.sensorName = sensorName;
            this.preferenceItem = new SensorPreferenceItem.SensorPreferenceBuilder(sensorName, type).build();
        }
    }
}
