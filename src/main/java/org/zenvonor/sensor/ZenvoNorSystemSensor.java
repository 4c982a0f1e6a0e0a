/*
 * Wraps one Android hardware sensor so it can be registered with SensorManager and sampled into
 * JSON objects or packed big-endian byte arrays. Each platform callback in onSensorChanged is
 * passed to the current krakenListener under sensorLock, which then wakes a thread waiting on that
 * lock. The one-shot methods install a listener, register, wait for an event or the search
 * duration, then unregister. The continuous methods install a listener and wait without
 * registering, so they only get events if the sensor is already registered. Both kinds then append
 * optional sysfs file contents and any errors they caught.
 */
package org.zenvonor.sensor;

import android.hardware.Sensor;
import android.hardware.SensorDirectChannel;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * SystemSensor is a class dealing with Sensor Information, e.g. the different types and values.
 * {@link #sensorManager} contains the SensorService.
 */

public class ZenvoNorSystemSensor  extends ZenvoNorSensor implements SensorEventListener {
    /**
     * Hides the base class TAG, so log lines from this class's methods carry this tag while
     * inherited methods keep the base one.
     */
    final String TAG = "KrakenSystemSensor";

    /**
     * Platform service used by register and unregister; it comes from the builder and is used
     * without a null check whenever sensor is set.
     */
    protected SensorManager sensorManager;

    /**
     * The wrapped hardware sensor. When it is null, register and unregister do nothing and
     * getSensorInfo reports only the base fields.
     */
    protected Sensor sensor;

    /**
     * Constructor
     *
     * @param builder - {@link KrakenSensor.ZenvoNorBuilder} - The object holding the data to create Sensor
     */

    public ZenvoNorSystemSensor(KrakenSensor.ZenvoNorBuilder builder) {
        super(builder);
        this.sensorManager = builder.sensorManager;
        this.sensor = builder.sensor;
    }

    // Methods

    /**
     * Updates Sensor info when it changes and notifies {@link #sensorLock}.
     */

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event != null) {
            // The listener runs and notify is called inside the same lock that the data methods
            // wait on, so a waiting thread can only resume after the listener has finished writing
            // its result.
            synchronized (sensorLock) {
                if(krakenListener != null) {
                    // The event is wrapped in a KrakenEvent, whose time field the data methods
                    // record as TimeKrakenEvent next to the sensor's own timestamp.
                    krakenListener.onKrakenEvent(new KrakenListener.KrakenEvent<>(event));
                }
                try {
                    // notify wakes only one waiting thread, unlike notifySensorLock in the base
                    // class, which wakes all of them.
                    sensorLock.notify();
                } catch (IllegalMonitorStateException ex) {
                    Log.e(TAG, ex.getMessage());
                }
            }
        }
    }

    /**
     * Listens to a change in accuracy of the listened to sensor. Currently not used.
     *
     * @param sensor   - The sensor in which the accuracy is changed.
     * @param accuracy - The new accuracy
     */

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Registers the given Sensor and starts collecting info from it.
     */
    @Override
    public void register() {
        // Without a sensor nothing is registered and no events arrive, so waits in the data
        // methods run until their timeout.
        if (sensor != null) {
            if (preferenceItem != null) {
                // The four-argument registerListener takes the sampling period and the maximum
                // report latency, both in microseconds.
                int samplingPeriod = preferenceItem.getSamplingPeriod();
                int maxReportLatency = preferenceItem.getMaxRepLat();
                sensorManager.registerListener(this, sensor, samplingPeriod, maxReportLatency);
            } else {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    /**
     * Unregisters the given Sensor and stops collecting info from it.
     */
    @Override
    public void unregister() {
        if (sensor != null) {
            sensorManager.unregisterListener(this, sensor);
        }
        // The listener is cleared even when no sensor is set, so the one-shot listeners stop
        // receiving events once unregister runs in their finally blocks.
        krakenListener = null;
    }

    /**
     * Method used for Continuous mode
     */
    @Override
    public JsonObject contJsonData(String information){
        JsonObject jsonSensorObject = new JsonObject();
        JsonArray jsonArrayErrors = new JsonArray();
        // The listener fills the result from the first event and then clears itself, so later
        // events leave the object unchanged.
        setKrakenListener(zenvoNorEvent -> {
            SensorEvent event = (SensorEvent) zenvoNorEvent.event;
            if (information.equals("all")) {
                jsonSensorObject.addProperty("Accuracy", event.accuracy);
            }
            jsonSensorObject.addProperty("TimeStampSensor", event.timestamp);
            jsonSensorObject.addProperty("TimeKrakenEvent", zenvoNorEvent.time);
            jsonSensorObject.addProperty("Values", Arrays.toString(event.values));
            krakenListener = null;
        });

        // A negative search duration skips the wait and the listener is cleared right away, so the
        // result normally lacks the event fields. A duration of zero makes wait block until an
        // event notifies the lock.
        if (preferenceItem.getSearchDuration() >= 0) {
            try {
                synchronized (sensorLock) {
                    sensorLock.wait(preferenceItem.getSearchDuration());
                }
            } catch (InterruptedException ex) {
                Log.d("SystemSensor", String.valueOf(ex.getMessage()));
                // An interrupted wait is recorded in the Errors array instead of being thrown, and
                // whatever the listener wrote before it is kept.
                jsonArrayErrors.add(ex.getMessage());
            }
        }
        // Cleared under the lock, so an event after the wait no longer writes into the returned
        // object.
        synchronized (sensorLock) {
            krakenListener = null;
        }

        // Each additional source becomes an object holding the read text and the error text, which
        // is empty when the file was read without error.
        if (preferenceItem.getUseAdditional() && (preferenceItem.getAdditionalSources() != null)) {
            JsonArray jsonArraySources = new JsonArray();
            for (String filePath : preferenceItem.getAdditionalSources()) {
                JsonObject jsonObjectSources = new JsonObject();
                String[] sysFsInfo = getSysFsInfo(filePath);
                jsonObjectSources.addProperty("SysFs", sysFsInfo[0]);
                jsonObjectSources.addProperty("Error", sysFsInfo[1]);
                jsonArraySources.add(jsonObjectSources);
            }
            jsonSensorObject.add("AdditionalSources", jsonArraySources);
        }

        // Errors is always added, as an empty array when nothing failed.
        jsonSensorObject.add("Errors", jsonArrayErrors);
        return jsonSensorObject;
    }

    /**
     * This method is used for converting the new info to KrakenJson.
     *
     * @return {@link JsonObject}
     */

    @Override
    public JsonObject parseEvent(KrakenListener.KrakenEvent<?> krakenEvent, String information) {
        // Builds the same fields as the listeners in the data methods, but from an event the
        // caller passes in, without waiting or touching krakenListener.
        JsonObject jsonSensorObject = new JsonObject();
        SensorEvent event = (SensorEvent) krakenEvent.event;
        if (information.equals("all")) {
            jsonSensorObject.addProperty("Accuracy", event.accuracy);
        }
        jsonSensorObject.addProperty("TimeStampSensor", event.timestamp);
        jsonSensorObject.addProperty("TimeKrakenEvent", krakenEvent.time);
        jsonSensorObject.addProperty("Values", Arrays.toString(event.values));
        return jsonSensorObject;
    }

    /**
     * Packs one event into a big-endian record: an optional 4-byte accuracy, the 8-byte sensor
     * timestamp, the 8-byte event time, then 4 bytes per value.
     */
    public byte[] parseEvent2Bytes(KrakenListener.KrakenEvent<?> krakenEvent, String information) {
        SensorEvent event = (SensorEvent) krakenEvent.event;
        ByteBuffer byteBuffer;
        // Twenty bytes cover the accuracy int and the two longs, so three values give 3 * 4 + 20 =
        // 32 bytes whether or not the accuracy is written.
        int offset = (event.values.length * 4) + 20;

        byteBuffer = ByteBuffer.allocate(offset);

        // Without all, the record starts with the timestamp and its last 4 bytes stay zero; with
        // three values, 28 of the 32 bytes are written.
        if (information.equals("all")) {
            byteBuffer.putInt(event.accuracy);
        }
        byteBuffer.putLong(event.timestamp);
        byteBuffer.putLong(krakenEvent.time);
        for (float value : event.values) {
            byteBuffer.putFloat(value);
        }

        // array returns the whole backing array, including any unwritten trailing bytes,
        // regardless of the buffer's position.
        return byteBuffer.array();
    }

    /**
     * Method used for OneShot.
     */
    @Override
    public JsonObject oneShotJsonData(String information) {
        JsonObject jsonSensorObject = new JsonObject();
        JsonArray jsonArrayErrors = new JsonArray();

        // Unlike the continuous listener, this one overwrites the object on every event until
        // unregister clears it, so the result holds the last event handled before that.
        setKrakenListener(zenvoNorEvent -> {
            SensorEvent event = (SensorEvent) zenvoNorEvent.event;
            if (information.equals("all")) {
                jsonSensorObject.addProperty("Accuracy", event.accuracy);
            }
            jsonSensorObject.addProperty("TimeStampSensor", event.timestamp);
            jsonSensorObject.addProperty("TimeKrakenEvent", zenvoNorEvent.time);
            jsonSensorObject.addProperty("Values", Arrays.toString(event.values));
        });

        try {
            // Registering inside the try means a SecurityException from the platform is recorded
            // in Errors, and the finally block unregisters in every case.
            register();
            synchronized (sensorLock) {
                // A negative search duration falls back to one second; zero waits with no time
                // limit until the first event notifies the lock.
                if (preferenceItem.getSearchDuration() >= 0) {
                    sensorLock.wait(preferenceItem.getSearchDuration());
                } else {
                    Log.d(TAG, "DefaultSearchTime < 0" + "\n" + "Defaulting to 1 second");
                    sensorLock.wait(1000);
                }
            }
        } catch (InterruptedException | SecurityException ex) {
            jsonArrayErrors.add(ex.getMessage());
        } finally {
            unregister();
        }

        if (preferenceItem.getUseAdditional() && (preferenceItem.getAdditionalSources() != null)) {
            JsonArray jsonArraySources = new JsonArray();
            for (String filePath : preferenceItem.getAdditionalSources()) {
                JsonObject jsonObjectSources = new JsonObject();
                String[] sysFsInfo = getSysFsInfo(filePath);
                jsonObjectSources.addProperty("SysFs", sysFsInfo[0]);
                jsonObjectSources.addProperty("Error", sysFsInfo[1]);
                jsonArraySources.add(jsonObjectSources);
            }
            jsonSensorObject.add("AdditionalSources", jsonArraySources);
        }

        jsonSensorObject.add("Errors", jsonArrayErrors);
        return jsonSensorObject;
    }

    /**
     * Returns the sensor block, the sources block and the error block back to back in one array.
     * An accuracy of 1 adds the accuracy int to the sensor block.
     */
    public byte[] contByteData(int accuracy) {
        // The sources and error blocks start with zero capacity, so they add no bytes unless they
        // are filled below.
        ByteBuffer byteBufferSources = ByteBuffer.allocateDirect(0);
        ByteBuffer byteBufferErrors = ByteBuffer.allocateDirect(0);
        // With this one-byte placeholder, the sensor block is a single zero byte when no event
        // arrives. The AtomicReference lets the lambda replace the buffer, since a lambda can only
        // capture effectively final locals.
        AtomicReference<ByteBuffer> byteBufferSensor = new AtomicReference<>(ByteBuffer.allocateDirect(1));

        // Each event replaces the sensor buffer with a new one sized for its values, so only the
        // last event handled before the listener is cleared is returned. As in contJsonData,
        // register is not called here.
        setKrakenListener(zenvoNorEvent -> {
            SensorEvent event = (SensorEvent) zenvoNorEvent.event;
            int offset = (event.values.length * 4) + 20;

            byteBufferSensor.set(ByteBuffer.allocateDirect(offset));

            // The buffer is always sized for the accuracy int, so with any value other than 1 the
            // sensor block ends in 4 zero bytes.
            if (accuracy == 1) {
                byteBufferSensor.get().putInt(event.accuracy);
            }
            byteBufferSensor.get().putLong(event.timestamp);
            byteBufferSensor.get().putLong(zenvoNorEvent.time);
            for (float value : event.values) {
                byteBufferSensor.get().putFloat(value);
            }
        });

        try {
            synchronized (sensorLock) {
                if (preferenceItem.getSearchDuration() >= 0) {
                    sensorLock.wait(preferenceItem.getSearchDuration());
                } else {
                    Log.d(TAG, "DefaultSearchTime < 0" + "\n" + "Defaulting to 1 second");
                    sensorLock.wait(1000);
                }
            }
        } catch (InterruptedException | SecurityException ex) {

            // The error block holds the message bytes with no length in front; when the exception
            // has no message it holds the text null.
            byteBufferErrors = ByteBuffer.allocateDirect(String.valueOf(ex.getMessage()).length());
            byteBufferErrors.put(String.valueOf(ex.getMessage()).getBytes());
        }
        // Cleared under the lock, so no later event swaps or fills the buffer while it is copied.
        synchronized (sensorLock) {
            krakenListener = null;
        }

        // This size is right when no sources are read, and it is computed again after they are.
        ByteBuffer returnValue = ByteBuffer.allocate(byteBufferSensor.get().capacity() + byteBufferSources.capacity() + byteBufferErrors.capacity());

        if (preferenceItem.getUseAdditional() && (preferenceItem.getAdditionalSources() != null)) {
            StringBuilder stringBuilderSources = new StringBuilder();
            for (String filePath : preferenceItem.getAdditionalSources()) {
                String[] sysFsInfo = getSysFsInfo(filePath);
                // Each text is written as its decimal character count followed by the text. For
                // example, a file read as the line abc with no error gives 4abc, a newline, then
                // 0.
                stringBuilderSources.append(sysFsInfo[0].length()).append(sysFsInfo[0]);
                stringBuilderSources.append(sysFsInfo[1].length()).append(sysFsInfo[1]);
            }
            // getBytes uses the platform charset, so for non-ASCII text the block's byte length
            // can exceed the character counts written into it.
            byte[] sourceBytes = stringBuilderSources.toString().getBytes();
            byteBufferSources = ByteBuffer.allocateDirect(sourceBytes.length);
            byteBufferSources.put(sourceBytes);
            returnValue = ByteBuffer.allocate(byteBufferSensor.get().capacity() + byteBufferSources.capacity() + byteBufferErrors.capacity());
        }

        // Rewind the filled buffers so that their whole content gets copied
        byteBufferSensor.get().rewind();
        byteBufferSources.rewind();
        byteBufferErrors.rewind();

        returnValue.put(byteBufferSensor.get());
        returnValue.put(byteBufferSources);
        returnValue.put(byteBufferErrors);

        // The heap buffer's array is exactly the sum of the three capacities, so it is returned
        // whole.
        return returnValue.array();
    }

    /**
     * Follows the same steps as oneShotJsonData but packs the result like contByteData, except
     * that the sources and error blocks have fixed-size prefixes. For example, one event with
     * three values, accuracy 1, no sources and no error gives 32 + 8 + 4 = 44 bytes.
     */
    public byte[] oneShotByteData(int accuracy) {
        // Eight zero bytes take the place of the sources block when none are read, and four zero
        // bytes take the place of the error block when nothing fails.
        ByteBuffer byteBufferSources = ByteBuffer.allocateDirect(Float.BYTES * 2);
        ByteBuffer byteBufferErrors = ByteBuffer.allocateDirect(Float.BYTES);
        AtomicReference<ByteBuffer> byteBufferSensor = new AtomicReference<>(ByteBuffer.allocateDirect(1));

        setKrakenListener(zenvoNorEvent -> {
            SensorEvent event = (SensorEvent) zenvoNorEvent.event;
            int offset = (event.values.length * 4) + 20;

            byteBufferSensor.set(ByteBuffer.allocateDirect(offset));

            if (accuracy == 1) {
                byteBufferSensor.get().putInt(event.accuracy);
            }
            byteBufferSensor.get().putLong(event.timestamp);
            byteBufferSensor.get().putLong(zenvoNorEvent.time);
            for (float value : event.values) {
                byteBufferSensor.get().putFloat(value);
            }
        });

        try {
            // As in oneShotJsonData, a SecurityException from registering is caught, but here it
            // is encoded into the error block.
            register();
            synchronized (sensorLock) {
                if (preferenceItem.getSearchDuration() >= 0) {
                    sensorLock.wait(preferenceItem.getSearchDuration());
                } else {
                    Log.d(TAG, "DefaultSearchTime < 0" + "\n" + "Defaulting to 1 second");
                    sensorLock.wait(1000);
                }
            }
        } catch (InterruptedException | SecurityException ex) {
            String errorMessage = String.valueOf(ex.getMessage());
            // The error block is a 4-byte big-endian int with the message's character count,
            // followed by the message bytes; Float.BYTES serves only as the width of that int.
            byteBufferErrors = ByteBuffer.allocateDirect(errorMessage.length() + Float.BYTES);
            byteBufferErrors.putInt(errorMessage.length());
            byteBufferErrors.put(errorMessage.getBytes());
        } finally {
            unregister();
        }

        ByteBuffer returnValue = ByteBuffer.allocate(byteBufferSensor.get().capacity() + byteBufferSources.capacity() + byteBufferErrors.capacity());

        if (preferenceItem.getUseAdditional() && (preferenceItem.getAdditionalSources() != null)) {
            StringBuilder stringBuilderSources = new StringBuilder();
            for (String filePath : preferenceItem.getAdditionalSources()) {
                String[] sysFsInfo = getSysFsInfo(filePath);
                stringBuilderSources.append(sysFsInfo[0].length()).append(sysFsInfo[0]);
                stringBuilderSources.append(sysFsInfo[1].length()).append(sysFsInfo[1]);
            }
            // The sources block starts with the byte length of the text written as a 4-byte float,
            // then the text. The other 4 of the 8 reserved bytes stay zero.
            byte[] sourceBytes = stringBuilderSources.toString().getBytes();
            byteBufferSources = ByteBuffer.allocateDirect(sourceBytes.length + Float.BYTES * 2);
            byteBufferSources.putFloat(sourceBytes.length);
            byteBufferSources.put(sourceBytes);
            returnValue = ByteBuffer.allocate(byteBufferSensor.get().capacity() + byteBufferSources.capacity() + byteBufferErrors.capacity());
        }

        // Rewind the filled buffers so that their whole content gets copied
        byteBufferSensor.get().rewind();
        byteBufferSources.rewind();
        byteBufferErrors.rewind();

        returnValue.put(byteBufferSensor.get());
        returnValue.put(byteBufferSources);
        returnValue.put(byteBufferErrors);

        return returnValue.array();
    }

    // Getters

    /**
     * Adds the system Sensor details to the information of the Sensor.
     *
     * @return {@link JsonObject} - the Sensor information
     */

    @Override
    public JsonObject getSensorInfo() {
        // The base method reads the interval, search duration, mode and sources from
        // preferenceItem, so it must be set before this call.
        JsonObject sensorInfo = super.getSensorInfo();

        if (sensor != null) {
            sensorInfo.addProperty("MaxRange", sensor.getMaximumRange());
            sensorInfo.addProperty("MinDelay", sensor.getMinDelay());
            sensorInfo.addProperty("FifoMaxEventCount", sensor.getFifoMaxEventCount());
            sensorInfo.addProperty("FifoReservedEventCount", sensor.getFifoReservedEventCount());
            // Each nested check adds more fields on newer API levels: Lollipop adds reporting
            // mode, wake-up and max delay; Nougat adds the id, additional-info and dynamic flags;
            // Oreo adds direct channel support.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                sensorInfo.addProperty("ReportingMode", getStringOfReportMode(sensor.getReportingMode()));
                sensorInfo.addProperty("IsWakeUp", sensor.isWakeUpSensor());
                sensorInfo.addProperty("MaxDelay", sensor.getMaxDelay());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    sensorInfo.addProperty("ID", sensor.getId());
                    sensorInfo.addProperty("IsAdditionalInfoSupported", sensor.isAdditionalInfoSupported());
                    sensorInfo.addProperty("IsDynamic", sensor.isDynamicSensor());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        JsonObject isDirectChannelTypeSupported = new JsonObject();
                        isDirectChannelTypeSupported.addProperty("HardWareBuffer", sensor.isDirectChannelTypeSupported(SensorDirectChannel.TYPE_HARDWARE_BUFFER));
                        isDirectChannelTypeSupported.addProperty("MemoryFile", sensor.isDirectChannelTypeSupported(SensorDirectChannel.TYPE_MEMORY_FILE));
                        sensorInfo.add("IsDirectChannelTypeSupported", isDirectChannelTypeSupported);
                        sensorInfo.addProperty("HighestDirectReportRateLevel", sensor.getHighestDirectReportRateLevel());
                    }
                }
            }
        }

        return sensorInfo;
    }

    /**
     * Turns the platform reporting-mode constant into a readable label; any value other than the
     * four known constants becomes Unknown.
     */
    private String getStringOfReportMode(int reportMode) {
        String mode;
        switch (reportMode) {
            case Sensor.REPORTING_MODE_CONTINUOUS:
                mode = "Continuous";
                break;
            case Sensor.REPORTING_MODE_ONE_SHOT:
                mode = "OneShot";
                break;
            case Sensor.REPORTING_MODE_ON_CHANGE:
                mode = "OnChange";
                break;
            case Sensor.REPORTING_MODE_SPECIAL_TRIGGER:
                mode = "SpecialTrigger";
                break;
            default:
                mode = "Unknown";
                break;
        }
        return mode;
    }

    /**
     * Getter method.
     *
     * @return {@link #sensor} - {@link #sensor}
     */

    public Sensor getSensor() {
        return sensor;
    }

}
