package org.zenvonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zenvonor.Device.addSensor;
import static org.zenvonor.Device.app;
import static org.zenvonor.Device.click;
import static org.zenvonor.Device.item;
import static org.zenvonor.Device.prefs;
import static org.zenvonor.Device.sendEventsUntil;
import static org.zenvonor.Device.waitFor;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.BatteryManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import org.zenvonor.recording.RecordDataService;
import org.zenvonor.recording.RecordingThread;
import org.zenvonor.sensor.KrakenSensor;
import org.zenvonor.sensor.ZenvoNorManager;
import org.zenvonor.ui.settings.GeneralPreferenceItem;
import org.zenvonor.ui.settings.SensorPreferenceItem;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private static final float[] VALUES = {1.5f, -2.25f, 9.75f};
    private static final String RECORDED = "[1.5, -2.25, 9.75]";

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    private static int records(File file) {
        return read(file).split("9\\.75", -1).length - 1;
    }

    private static JsonObject json(File file) {
        return JsonParser.parseString(read(file)).getAsJsonObject();
    }

    private static GeneralPreferenceItem general(int interval) {
        return new GeneralPreferenceItem.GeneralPreferenceItemBuilder().setDefaultInterval(interval).build();
    }

    private static KrakenSensor accelerometer(SensorPreferenceItem item) {
        Device.storeSensors(item);
        return new ZenvoNorManager(app()).getSensorsFromPref(prefs()).get(0);
    }

    private static void stop(RecordingThread thread) throws InterruptedException {
        thread.interrupt();
        thread.join(20000);
        assertFalse(thread.isAlive());
        thread.convertFile();
    }

    private static AlertDialog dialog() {
        Device.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void recordsActivatedAccelerometerFromStartToStop() throws Exception {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER, "Accelerometer");
        Device.grantAllPermissions();
        MainActivity activity = Device.start();
        Device.storeSensors(item("Accelerometer", Sensor.TYPE_ACCELEROMETER, -1, true, false));
        prefs().edit().putString("General", general(20).toString()).commit();

        click(activity, R.id.recordDataHome);
        click(activity, R.id.startDataRecording);
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(RecordDataService.class.getName(), started.getComponent().getClassName());
        ServiceController<RecordDataService> service = Robolectric.buildService(RecordDataService.class, started)
                .create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).getLastForegroundNotification() != null);
        File recording = new File(app().getFilesDir(), "readOuts").listFiles()[0];
        File recorded = new File(recording, "Accelerometer");
        sendEventsUntil(accelerometer, VALUES, () -> records(recorded) >= 3);

        click(activity, R.id.stopDataRecording);
        assertEquals(RecordDataService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(notifications).getNotification(2338) != null);

        JsonObject sensor = json(recorded).getAsJsonObject("Accelerometer");
        assertEquals("Accelerometer", sensor.getAsJsonObject("SensorInfo").get("Name").getAsString());
        int withValues = 0;
        for (JsonElement readOut : sensor.getAsJsonArray("readOuts")) {
            if (readOut.getAsJsonObject().has("Values")) {
                assertEquals(RECORDED, readOut.getAsJsonObject().get("Values").getAsString());
                withValues++;
            }
        }
        assertTrue(withValues >= 3);
        assertNotNull(sensor.getAsJsonObject("RecordingErrors").getAsJsonArray("Errors"));
        JsonObject used = json(new File(recording, "usedSensors"));
        assertEquals(recording.getName(), used.get("Started").getAsString());
        assertEquals("[\"Accelerometer\"]", used.get("Sensors").toString());
        assertEquals(20, used.getAsJsonObject("GeneralSettings").get("defaultInterval").getAsInt());
    }

    @Test
    public void missingPermissionsAreListedBeforeRecording() {
        MainActivity activity = Device.start();
        click(activity, R.id.recordDataHome);
        click(activity, R.id.startDataRecording);
        AlertDialog ask = dialog();
        assertEquals("Start Recording?", title(ask));
        String log = ((TextView) ask.findViewById(R.id.logMessage)).getText().toString();
        assertTrue(log.contains(Manifest.permission.RECORD_AUDIO) && log.contains(Manifest.permission.ACCESS_FINE_LOCATION));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals(RecordDataService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // a recording that runs already is not started twice
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), RecordDataService.class);
        shadowOf(app().getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        click(activity, R.id.startDataRecording);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Recording already running!", title(dialog()));
        assertNull(shadowOf(app()).getNextStartedService());

        // Cancel, then Yes: the missing permissions are asked for
        click(activity, R.id.startDataRecording);
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AlertDialog canceled = dialog();
        assertEquals("Canceled recording", title(canceled));
        canceled.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void probeWritesOneFilePerSensorOfEveryKind() throws Exception {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER, "Accelerometer");
        addSensor(Sensor.TYPE_SIGNIFICANT_MOTION, "Significant motion");
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100));
        MainActivity activity = Device.start();
        click(activity, R.id.probeSensors);
        File probe = new File(app().getFilesDir(), "readOuts").listFiles()[0];
        String[] sensors = {"Accelerometer", "Significant motion", "Battery", "AppProcessInfo"};
        sendEventsUntil(accelerometer, VALUES, () -> {
            Device.trigger(1f);
            return Arrays.stream(sensors).allMatch(name -> read(new File(probe, name)).endsWith("}"));
        });
        assertEquals(4, probe.list().length);

        JsonObject readOut = json(new File(probe, "Accelerometer")).getAsJsonObject("ReadOut");
        assertEquals(RECORDED, readOut.get("Values").getAsString());
        readOut = json(new File(probe, "Significant motion")).getAsJsonObject("ReadOut");
        assertEquals("[1.0]", readOut.get("Values").getAsString());
        JsonObject battery = json(new File(probe, "Battery"));
        assertEquals(-4, battery.getAsJsonObject("Sensor").get("Type").getAsInt());
        assertEquals(40f, battery.getAsJsonObject("ReadOut").get("BatteryPercent").getAsFloat(), 0f);
        readOut = json(new File(probe, "AppProcessInfo")).getAsJsonObject("ReadOut");
        assertTrue(readOut.has("ProcessInfos") && readOut.getAsJsonArray("SysProc").size() > 0);
    }

    @Test
    public void ownFileClosesIntoJsonAndSharedFileStaysWhole() throws Exception {
        Sensor sensor = addSensor(Sensor.TYPE_ACCELEROMETER, "Accelerometer");
        File directory = new File(app().getFilesDir(), "readOuts/rec");

        RecordingThread own = new RecordingThread(accelerometer(item("Accelerometer", 1, 5, true, false)), directory, general(10000));
        own.start();
        File ownFile = new File(directory, "Accelerometer");
        sendEventsUntil(sensor, VALUES, () -> records(ownFile) >= 2);
        stop(own);
        JsonArray readOuts = json(ownFile).getAsJsonObject("Accelerometer").getAsJsonArray("readOuts");
        assertEquals(RECORDED, readOuts.get(0).getAsJsonObject().get("Values").getAsString());

        RecordingThread shared = new RecordingThread(accelerometer(item("Accelerometer", 1, 5, false, false)), directory, general(10000));
        shared.start();
        File sharedFile = new File(directory, "rec");
        sendEventsUntil(sensor, VALUES, () -> records(sharedFile) >= 2);
        stop(shared);
        readOuts = json(sharedFile).getAsJsonArray("Accelerometer");
        assertEquals(RECORDED, readOuts.get(0).getAsJsonObject().get("Values").getAsString());
        assertEquals(readOuts.size(), records(sharedFile));
    }

    @Test
    public void continuousReadoutRecordsEveryEvent() throws Exception {
        Sensor sensor = addSensor(Sensor.TYPE_ACCELEROMETER, "Accelerometer");
        File directory = new File(app().getFilesDir(), "readOuts/rec");
        RecordingThread continuous = new RecordingThread(accelerometer(item("Accelerometer", 1, -5, true, true)), directory, general(10000));
        continuous.start();
        File file = new File(directory, "Accelerometer");
        sendEventsUntil(sensor, VALUES, () -> records(file) >= 5);
        stop(continuous);
        JsonObject recorded = json(file).getAsJsonObject("Accelerometer");
        for (JsonElement readOut : recorded.getAsJsonArray("readOuts")) {
            assertEquals(RECORDED, readOut.getAsJsonObject().get("Values").getAsString());
            assertTrue(readOut.getAsJsonObject().has("TimeKrakenEvent"));
        }
        assertTrue(shadowOf(Device.sensorManager()).getListeners().isEmpty());
    }

    @Test
    public void intervalMinusOneWaitsTheGeneralDefault() throws Exception {
        Sensor sensor = addSensor(Sensor.TYPE_ACCELEROMETER, "Accelerometer");
        File directory = new File(app().getFilesDir(), "readOuts/rec");
        File file = new File(directory, "Accelerometer");

        RecordingThread general = new RecordingThread(accelerometer(item("Accelerometer", 1, -1, true, false)), directory, general(100000));
        general.start();
        sendEventsUntil(sensor, VALUES, () -> records(file) == 1);
        Thread.sleep(300);
        assertTrue(shadowOf(Device.sensorManager()).getListeners().isEmpty());
        assertEquals(1, records(file));
        stop(general);
        assertTrue(file.delete());

        RecordingThread own = new RecordingThread(accelerometer(item("Accelerometer", 1, 10, true, false)), directory, general(100000));
        own.start();
        sendEventsUntil(sensor, VALUES, () -> records(file) >= 3);
        stop(own);
    }
}
