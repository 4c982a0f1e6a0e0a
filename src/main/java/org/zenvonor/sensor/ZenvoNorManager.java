package org.zenvonor.sensor;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.google.gson.Gson;

import java.util.LinkedList;
import java.util.List;

import org.zenvonor.ZenvoNorApp;
import org.zenvonor.sensor.sensors.AppProcessInfo;
import org.zenvonor.sensor.sensors.Battery;
import org.zenvonor.ui.settings.SensorPreferenceItem;

/**
 * Finds the sensors of the device and joins them with their stored preference items.
 */
public class ZenvoNorManager {
    private final Context context;
    private final SensorManager sensorManager;

    public ZenvoNorManager(Context context) {
        this.context = context;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Every sensor of the SensorManager, one-shot ones as trigger sensors, then Battery and
     * AppProcessInfo. Each has the default preference item.
     */
    public List<KrakenSensor> getAllAvailableSensors() {
        List<KrakenSensor> sensors = new LinkedList<>();
        for (Sensor sensor : sensorManager.getSensorList(Sensor.TYPE_ALL)) {
            KrakenSensor.ZenvoNorBuilder builder = new KrakenSensor.ZenvoNorBuilder(context, sensor.getType(), sensor.getName());
            builder.vendor = sensor.getVendor();
            builder.version = sensor.getVersion();
            builder.power = sensor.getPower();
            builder.resolution = sensor.getResolution();
            builder.sensorManager = sensorManager;
            builder.sensor = sensor;
            if (sensor.getReportingMode() == Sensor.REPORTING_MODE_ONE_SHOT) {
                sensors.add(new ZenvoNorTriggerSensor(builder));
            } else {
                sensors.add(new ZenvoNorSystemSensor(builder));
            }
        }
        sensors.add(new Battery(context));
        sensors.add(new AppProcessInfo(context));
        return sensors;
    }

    /**
     * The available sensors, each given the item stored under "Sensors" with its name and type.
     */
    public List<KrakenSensor> getSensorsFromPref(SharedPreferences sharedPreferences) {
        List<KrakenSensor> sensors = getAllAvailableSensors();
        SensorPreferenceItem[] items = new Gson().fromJson(sharedPreferences.getString("Sensors", "[]"), SensorPreferenceItem[].class);
        for (KrakenSensor sensor : sensors) {
            for (SensorPreferenceItem item : items) {
                if (item.getSensorName().equals(sensor.getSensorName()) && item.getType() == sensor.getType()) {
                    sensor.setPreferenceItems(item);
                }
            }
        }
        return sensors;
    }

    /**
     * The activated sensors with an interval of their own.
     */
    public List<KrakenSensor> getActivatedCustomIntervalSensors() {
        return getActivatedSensors(true);
    }

    /**
     * The activated sensors that take the general default interval (-1).
     */
    public List<KrakenSensor> getActivatedIntervalSensors() {
        return getActivatedSensors(false);
    }

    private List<KrakenSensor> getActivatedSensors(boolean customInterval) {
        List<KrakenSensor> activated = new LinkedList<>();
        SharedPreferences preferences = context.getSharedPreferences(ZenvoNorApp.KRAKEN_PREFS, Context.MODE_PRIVATE);
        for (KrakenSensor sensor : getSensorsFromPref(preferences)) {
            SensorPreferenceItem item = sensor.getSensorPreferenceItem();
            if (item.isActivated() && (item.getInterval() != -1) == customInterval) {
                activated.add(sensor);
            }
        }
        return activated;
    }
}
