/*
 * Wraps an Android trigger sensor so it can be read as JSON. The constructor builds a
 * TriggerEventListener that hands each trigger to the current krakenListener while holding
 * sensorLock and then notifies that lock. The read methods install a krakenListener that writes
 * the event's timestamp and values into a JsonObject, then wait on sensorLock for it to be filled.
 * oneShotJsonData arms the sensor with register() and disarms it with unregister() before
 * returning, while contJsonData does neither and only captures an event delivered while the sensor
 * is armed by another call. parseEvent and getSensorInfo turn an event or the sensor's hardware
 * description into JSON.
 */
package org.zenvonor.sensor;

import android.hardware.Sensor;
import android.hardware.SensorDirectChannel;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Build;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;

public class ZenvoNorTriggerSensor extends ZenvoNorSensor {
    private TriggerEventListener triggerEventListener;
    private SensorManager sensorManager;
    private Sensor sensor;

    /**
     * Copies the manager and sensor from the builder and creates the one listener instance that
     * register and unregister both pass to the platform; cancelTriggerSensor must receive the same
     * instance that requestTriggerSensor armed.
     */
    public ZenvoNorTriggerSensor(KrakenSensor.ZenvoNorBuilder builder) {
        super(builder);
        this.sensorManager = builder.sensorManager;
        this.sensor = builder.sensor;
        triggerEventListener = new TriggerEventListener() {
            @Override
            public void onTrigger(TriggerEvent event) {
                // Events that arrive before a KrakenListener is set are dropped. The listener runs
                // under sensorLock, which is then notified so that a reader blocked in wait()
                // returns as soon as the listener has filled its data.
                synchronized (sensorLock) {
                    if (krakenListener != null) {
                        krakenListener.onKrakenEvent(new KrakenListener.KrakenEvent<>(event));
                        try {
                            // krakenListener may be cleared inside onKrakenEvent, as
                            // contJsonData's listener does, but the notify still runs because the
                            // null check was made before the call.
                            sensorLock.notify();
                        } catch (IllegalMonitorStateException e) {
                            Log.e("ZenvoNorSensor", e.getMessage());
                        }
                    }
                }
            }
        };
    }

    @Override
    public JsonObject oneShotJsonData(String mode) {
        JsonObject data = new JsonObject();
        JsonArray errors = new JsonArray();
        // The listener is set before arming, so a trigger that fires at once is not dropped.
        setKrakenListener(krakenEvent -> {
            // This lambda runs inside onTrigger while sensorLock is held, so its writes to data
            // are complete before the waiting thread wakes and reads data; Arrays.toString renders
            // values such as {1.0f} as "[1.0]".
            TriggerEvent event = (TriggerEvent) krakenEvent.event;
            data.addProperty("TimeStampSensor", event.timestamp);
            data.addProperty("Values", Arrays.toString(event.values));
        });
        register();

        // A negative search duration waits at most 1000 ms, and does not wait at all if the event
        // was already recorded. Otherwise the configured duration is used; 0 waits until notified,
        // since Object.wait(0) has no timeout. The check under the lock skips the wait when the
        // trigger has already fired.
        if (preferenceItem.getSearchDuration() < 0) {
            if (!data.has("Values")) {
                try {
                    synchronized (sensorLock) {
                        sensorLock.wait(1000);
                    }
                } catch (InterruptedException e) {
                    Log.d("SystemSensor", String.valueOf(e.getMessage()));
                    // An interrupted wait ends early; the message is logged and also appended to
                    // the returned Errors array, and the method still returns whatever was
                    // collected.
                    errors.add(e.getMessage());
                }
            }
        } else {
            try {
                synchronized (sensorLock) {
                    if (!data.has("Values")) sensorLock.wait(preferenceItem.getSearchDuration());
                }
            } catch (InterruptedException e) {
                Log.d("SystemSensor", String.valueOf(e.getMessage()));
                errors.add(e.getMessage());
            }
        }
        // Each configured path is read through getSysFsInfo, whose first element goes under
        // "SysFs" and second under "Error"; when getUseAdditional is false or there is no source
        // list, the AdditionalSources key is left out.
        if (preferenceItem.getUseAdditional() && preferenceItem.getAdditionalSources() != null) {
            JsonArray sysFsData = new JsonArray();
            for (String path : preferenceItem.getAdditionalSources()) {
                JsonObject sysObj = new JsonObject();
                String[] sys = getSysFsInfo(path);
                sysObj.addProperty("SysFs", sys[0]);
                sysObj.addProperty("Error", sys[1]);
                sysFsData.add(sysObj);
            }
            data.add("AdditionalSources", sysFsData);
        }
        data.add("Errors", errors);
        // Cancelling here also covers a trigger that never fired within the wait, so the sensor
        // does not stay armed after the result is returned.
        unregister();
        return data;
    }

    /**
     * Unlike oneShotJsonData, this neither arms nor disarms the sensor, so data is filled only if
     * the sensor was armed by an earlier register call. The listener clears krakenListener after
     * the first event, so at most one trigger is recorded and onTrigger drops later ones. A
     * negative search duration skips waiting entirely, so the result may hold only Errors and
     * AdditionalSources.
     */
    @Override
    public JsonObject contJsonData(String mode) {
        JsonObject data = new JsonObject();
        JsonArray errors = new JsonArray();
        setKrakenListener(krakenEvent -> {
            TriggerEvent event = (TriggerEvent) krakenEvent.event;
            data.addProperty("TimeStampSensor", event.timestamp);
            data.addProperty("Values", Arrays.toString(event.values));
            krakenListener = null;
        });
        if (preferenceItem.getSearchDuration() >= 0) {
            try {
                synchronized (sensorLock) {
                    if (!data.has("Values")) sensorLock.wait(preferenceItem.getSearchDuration());
                }
            } catch (InterruptedException e) {
                Log.d("SystemSensor", String.valueOf(e.getMessage()));
                errors.add(e.getMessage());
            }
        }
        if (preferenceItem.getUseAdditional() && preferenceItem.getAdditionalSources() != null) {
            JsonArray sysFsData = new JsonArray();
            for (String path : preferenceItem.getAdditionalSources()) {
                JsonObject sysObj = new JsonObject();
                String[] sysFsInfo = getSysFsInfo(path);
                sysObj.addProperty("SysFs", sysFsInfo[0]);
                sysObj.addProperty("Error", sysFsInfo[1]);
                sysFsData.add(sysObj);
            }
            data.add("AdditionalSources", sysFsData);
        }
        data.add("Errors", errors);
        return data;
    }

    @Override
    public boolean isTriggerSensor() {
        return true;
    }

    /**
     * requestTriggerSensor arms the sensor for a single event; once it fires the platform disarms
     * it, so register must be called again for another trigger.
     */
    @Override
    public void register() {
        if (triggerEventListener != null)
            sensorManager.requestTriggerSensor(triggerEventListener, sensor);
    }

    @Override
    public void unregister() {
        if (triggerEventListener != null)
            sensorManager.cancelTriggerSensor(triggerEventListener, sensor);
    }

    /**
     * Builds the same TimeStampSensor and Values fields as the read methods, plus TimeKrakenEvent
     * from the wrapper's time; mode is not used. The wrapped event must be a TriggerEvent,
     * otherwise the cast throws ClassCastException.
     */
    @Override
    public JsonObject parseEvent(KrakenListener.KrakenEvent<?> krakenEvent, String mode) {
        JsonObject data = new JsonObject();
        TriggerEvent event = (TriggerEvent) krakenEvent.event;
        data.addProperty("TimeStampSensor", event.timestamp);
        data.addProperty("Values", Arrays.toString(event.values));
        data.addProperty("TimeKrakenEvent", krakenEvent.time);
        return data;
    }

    /**
     * Each block is gated on the API level that added its getters: 21 for reporting mode, wake-up
     * and max delay, 24 for ID and the dynamic and additional-info flags, 26 for direct-channel
     * support. The checks are nested, so an API 24 device gets the first two blocks but no
     * direct-channel fields. With a null sensor only the base fields are returned.
     */
    @Override
    public JsonObject getSensorInfo() {
        JsonObject data = super.getSensorInfo();
        if (sensor != null) {
            data.addProperty("MaxRange", sensor.getMaximumRange());
            data.addProperty("MinDelay", sensor.getMinDelay());
            data.addProperty("FifoMaxEventCount", sensor.getFifoMaxEventCount());
            data.addProperty("FifoReservedEventCount", sensor.getFifoReservedEventCount());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                data.addProperty("ReportingMode", getStringOfReportMode(sensor.getReportingMode()));
                data.addProperty("IsWakeUp", sensor.isWakeUpSensor());
                data.addProperty("MaxDelay", sensor.getMaxDelay());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    data.addProperty("ID", sensor.getId());
                    data.addProperty("IsAdditionalInfoSupported", sensor.isAdditionalInfoSupported());
                    data.addProperty("IsDynamic", sensor.isDynamicSensor());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        JsonObject dirChannelTypes = new JsonObject();
                        dirChannelTypes.addProperty("HardWareBuffer", sensor.isDirectChannelTypeSupported(SensorDirectChannel.TYPE_HARDWARE_BUFFER));
                        dirChannelTypes.addProperty("MemoryFile", sensor.isDirectChannelTypeSupported(SensorDirectChannel.TYPE_MEMORY_FILE));
                        data.add("IsDirectChannelTypeSupported", dirChannelTypes);
                        data.addProperty("HighestDirectReportRateLevel", sensor.getHighestDirectReportRateLevel());
                    }
                }
            }
        }
        return data;
    }

    /**
     * Maps the platform reporting-mode constants to names; any other value yields "Unknown".
     */
    private String getStringOfReportMode(int modeNumber){
        switch (modeNumber){
            case Sensor.REPORTING_MODE_CONTINUOUS:
                return "Continuous";
            case Sensor.REPORTING_MODE_ON_CHANGE:
                return "OnChange";
            case Sensor.REPORTING_MODE_ONE_SHOT:
                return "OneShot";
            case Sensor.REPORTING_MODE_SPECIAL_TRIGGER:
                return "SpecialTrigger";
            default:
                return "Unknown";
        }
    }
}
