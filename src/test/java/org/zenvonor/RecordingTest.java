/*
 * Robolectric tests of recording: the full start-to-stop path through the record screen,
 * RecordDataService and the files under readOuts; the start dialog's permission, already-running
 * and cancel branches and their survival across recreation; the probe button writing one file per
 * sensor; and RecordingThread's file layout and sampling rules driven directly. Writer threads run
 * in the background while the test thread feeds fake events through Device.sendEventsUntil and
 * polls file contents, counting readouts by how often one of the sent values occurs. A thread is
 * ended by interrupting and joining it, and only then converted, after which its files parse as
 * JSON.
 */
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
import android.hardware.SensorEvent;
import android.os.BatteryManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import org.zenvonor.recording.RecordDataService;
import org.zenvonor.recording.RecordingThread;
import org.zenvonor.sensor.KrakenSensor;
import org.zenvonor.sensor.ZenvoNorManager;
import org.zenvonor.sensor.ZenvoNorSystemSensor;
import org.zenvonor.ui.settings.GeneralPreferenceItem;
import org.zenvonor.ui.settings.SensorPreferenceItem;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private static final float[] VALUES = {1.5f, -2.25f, 9.75f};
    /**
     * The text form Arrays.toString gives VALUES; each readout stores its values as this string.
     */
    private static final String RECORDED = "[1.5, -2.25, 9.75]";

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A file that does not exist yet reads as empty, so polling conditions on it simply
            // stay false until the writer creates it.
            return "";
        }
    }

    private static int records(File file) {
        // Counts occurrences of 9.75, which each readout of VALUES contains once. The -1 limit
        // keeps trailing empty pieces, so n occurrences give n + 1 pieces: "a9.75b9.75" splits
        // into "a", "b" and "" and counts 2.
        return read(file).split("9\\.75", -1).length - 1;
    }

    private static JsonObject json(File file) {
        // Throws on a file that is not yet complete JSON, so tests call it only after a stop, a
        // conversion or a wait for the closing characters.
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
        // Interrupting is how the recording thread is told to end; convertFile runs only once the
        // join shows it has stopped writing.
        thread.interrupt();
        thread.join(20000);
        assertFalse(thread.isAlive());
        thread.convertFile();
    }

    private static AlertDialog dialog() {
        // Idles first so a dialog shown by a posted task has appeared before the latest one is
        // fetched.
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
        // Stored after start, because the first start writes its own deactivated defaults under
        // Sensors; interval -1 makes the accelerometer use the general default of 20 stored next.
        Device.storeSensors(item("Accelerometer", Sensor.TYPE_ACCELEROMETER, -1, true, false));
        prefs().edit().putString("General", general(20).toString()).commit();

        click(activity, R.id.recordDataHome);
        click(activity, R.id.startDataRecording);
        // Robolectric records the start request without running the service, so the test builds
        // the service itself from the recorded intent.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(RecordDataService.class.getName(), started.getComponent().getClassName());
        ServiceController<RecordDataService> service = Robolectric.buildService(RecordDataService.class, started)
                .create().startCommand(0, 1);
        // Once the foreground notification exists, the recording directory under readOuts is
        // expected to be present.
        waitFor(() -> shadowOf(service.get()).getLastForegroundNotification() != null);
        // The only entry under readOuts; its name is also the Started value checked in usedSensors
        // below.
        File recording = new File(app().getFilesDir(), "readOuts").listFiles()[0];
        File recorded = new File(recording, "Accelerometer");
        sendEventsUntil(accelerometer, VALUES, () -> records(recorded) >= 3);

        click(activity, R.id.stopDataRecording);
        // The stop button only requests the stop; destroy runs the service's teardown, after which
        // the notification with id 2338 appears.
        assertEquals(RecordDataService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(notifications).getNotification(2338) != null);

        JsonObject sensor = json(recorded).getAsJsonObject("Accelerometer");
        assertEquals("Accelerometer", sensor.getAsJsonObject("SensorInfo").get("Name").getAsString());
        int withValues = 0;
        for (JsonElement readOut : sensor.getAsJsonArray("readOuts")) {
            // Readouts without Values are skipped, so only those carrying the sent values are
            // counted and compared.
            if (readOut.getAsJsonObject().has("Values")) {
                assertEquals(RECORDED, readOut.getAsJsonObject().get("Values").getAsString());
                withValues++;
            }
        }
        assertTrue(withValues >= 3);
        assertNotNull(sensor.getAsJsonObject("RecordingErrors").getAsJsonArray("Errors"));
        // usedSensors records the directory's name as start, the recorded sensors and the general
        // settings in force.
        JsonObject used = json(new File(recording, "usedSensors"));
        assertEquals(recording.getName(), used.get("Started").getAsString());
        assertEquals("[\"Accelerometer\"]", used.get("Sensors").toString());
        assertEquals(20, used.getAsJsonObject("GeneralSettings").get("defaultInterval").getAsInt());
    }

    @Test
    public void recordsWithoutNotificationPermission() throws Exception {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER, "Accelerometer");
        Device.grantAllPermissions();
        // Everything else is granted, so notification posting is the only missing permission.
        shadowOf(app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = Device.start();
        Device.storeSensors(item("Accelerometer", Sensor.TYPE_ACCELEROMETER, 10, true, false));

        click(activity, R.id.recordDataHome);
        click(activity, R.id.startDataRecording);
        // The missing permission brings up the start dialog; its positive button goes ahead
        // anyway.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        ServiceController<RecordDataService> service = Robolectric.buildService(RecordDataService.class,
                shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).getLastForegroundNotification() != null);
        assertEquals("Notification Permissions missing", ShadowToast.getTextOfLatestToast());
        File recorded = new File(new File(app().getFilesDir(), "readOuts").listFiles()[0], "Accelerometer");
        sendEventsUntil(accelerometer, VALUES, () -> records(recorded) >= 2);

        service.destroy();
        // The file ending in }} shows it has been closed into JSON, and the count of 2 means a
        // second toast followed the first one about the missing permission.
        waitFor(() -> read(recorded).endsWith("}}") && ShadowToast.shownToastCount() == 2);
        assertEquals(RECORDED, json(recorded).getAsJsonObject("Accelerometer").getAsJsonArray("readOuts")
                .get(0).getAsJsonObject().get("Values").getAsString());
    }

    @Test
    public void missingPermissionsAreListedBeforeRecording() {
        // No permission is granted here, so the start dialog lists what is missing.
        MainActivity activity = Device.start();
        click(activity, R.id.recordDataHome);
        click(activity, R.id.startDataRecording);
        AlertDialog ask = dialog();
        assertEquals("Start Recording?", title(ask));
        String log = ((TextView) ask.findViewById(R.id.logMessage)).getText().toString();
        assertTrue(log.contains(Manifest.permission.RECORD_AUDIO) && log.contains(Manifest.permission.ACCESS_FINE_LOCATION));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        // Yes starts the service even with permissions still missing.
        assertEquals(RecordDataService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // a recording that runs already is not started twice
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), RecordDataService.class);
        // The app sees RecordDataService in the running service list, so Yes now shows the
        // already-running dialog instead of starting a second service.
        shadowOf(app().getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        click(activity, R.id.startDataRecording);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Recording already running!", title(dialog()));
        assertNull(shadowOf(app()).getNextStartedService());

        // Cancel, then Yes: the missing permissions are asked for
        click(activity, R.id.startDataRecording);
        // The negative button cancels, which opens the Canceled recording dialog whose positive
        // button asks for the missing permissions.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AlertDialog canceled = dialog();
        assertEquals("Canceled recording", title(canceled));
        canceled.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        // one request at a time, the next once the user has answered
        List<String> asked = new ArrayList<>();
        // The loop ends when the last request is the same object as the one just answered, meaning
        // no new request followed; if nothing was ever asked, both start out null and the body
        // never runs.
        for (ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission(), answered = null;
             request != answered; answered = request, request = shadowOf(activity).getLastRequestedPermission()) {
            assertEquals(1, request.requestedPermissions.length);
            asked.add(request.requestedPermissions[0]);
            // the system's answer, as a dismissed dialog gives it
            ReflectionHelpers.callInstanceMethod(activity, "dispatchRequestPermissionsResult",
                    ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, null));
            Device.idle();
        }
        // The audio permission is asked for somewhere in the sequence, and the last three requests
        // are the location permissions, background last.
        assertTrue(asked.contains(Manifest.permission.RECORD_AUDIO));
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION), asked.subList(asked.size() - 3, asked.size()));
        // Asking for permissions starts no recording.
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void startDialogsOutliveARotation() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        click(controller.get(), R.id.recordDataHome);
        click(controller.get(), R.id.startDataRecording);
        // recreate destroys and rebuilds the activity as a rotation would; the latest dialog read
        // afterwards is the one shown by the rebuilt activity.
        controller.recreate();
        assertEquals("Start Recording?", title(dialog()));

        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        click(controller.get(), R.id.startDataRecording);
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("Canceled recording", title(dialog()));
        controller.recreate();
        assertEquals("Canceled recording", title(dialog()));
    }

    @Test
    public void probeWritesOneFilePerSensorOfEveryKind() throws Exception {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER, "Accelerometer");
        addSensor(Sensor.TYPE_SIGNIFICANT_MOTION, "Significant motion");
        // A sticky battery broadcast with level 40 of scale 100, which the Battery file reports as
        // 40 percent.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100));
        MainActivity activity = Device.start();
        click(activity, R.id.probeSensors);
        // The probe writes into a new directory, the only entry under readOuts.
        File probe = new File(app().getFilesDir(), "readOuts").listFiles()[0];
        String[] sensors = {"Accelerometer", "Significant motion", "Battery", "AppProcessInfo"};
        sendEventsUntil(accelerometer, VALUES, () -> {
            // Each pass fires every armed trigger with 1 and sends accelerometer events, until all
            // four files end with } and are complete.
            Device.trigger(1f);
            return Arrays.stream(sensors).allMatch(name -> read(new File(probe, name)).endsWith("}"));
        });
        // Exactly four files: one per added sensor plus Battery and AppProcessInfo, and nothing
        // else.
        assertEquals(4, probe.list().length);

        JsonObject readOut = json(new File(probe, "Accelerometer")).getAsJsonObject("ReadOut");
        assertEquals(RECORDED, readOut.get("Values").getAsString());
        readOut = json(new File(probe, "Significant motion")).getAsJsonObject("ReadOut");
        // The trigger value 1f fired above, as the significant motion readout stores it.
        assertEquals("[1.0]", readOut.get("Values").getAsString());
        JsonObject battery = json(new File(probe, "Battery"));
        assertEquals(-4, battery.getAsJsonObject("Sensor").get("Type").getAsInt());
        assertEquals(40f, battery.getAsJsonObject("ReadOut").get("BatteryPercent").getAsFloat(), 0f);
        readOut = json(new File(probe, "AppProcessInfo")).getAsJsonObject("ReadOut");
        // Process memory records come from the ProcessMemory shadow in Device.
        assertTrue(readOut.has("ProcessInfos") && readOut.getAsJsonArray("SysProc").size() > 0);
    }

    @Test
    public void ownFileClosesIntoJsonAndSharedFileStaysWhole() throws Exception {
        Sensor sensor = addSensor(Sensor.TYPE_ACCELEROMETER, "Accelerometer");
        File directory = new File(app().getFilesDir(), "readOuts/rec");

        // Type 1 is Sensor.TYPE_ACCELEROMETER; interval 5 and own file true put readouts in a file
        // named after the sensor inside the directory, and the general default 10000 does not
        // apply.
        RecordingThread own = new RecordingThread(accelerometer(item("Accelerometer", 1, 5, true, false)), directory, general(10000));
        own.start();
        File ownFile = new File(directory, "Accelerometer");
        sendEventsUntil(sensor, VALUES, () -> records(ownFile) >= 2);
        stop(own);
        // The own file holds an object keyed by the sensor name whose readOuts array holds the
        // readouts.
        JsonArray readOuts = json(ownFile).getAsJsonObject("Accelerometer").getAsJsonArray("readOuts");
        assertEquals(RECORDED, readOuts.get(0).getAsJsonObject().get("Values").getAsString());

        RecordingThread shared = new RecordingThread(accelerometer(item("Accelerometer", 1, 5, false, false)), directory, general(10000));
        shared.start();
        // Without its own file the sensor writes into a file named after the directory, here rec.
        File sharedFile = new File(directory, "rec");
        sendEventsUntil(sensor, VALUES, () -> records(sharedFile) >= 2);
        stop(shared);
        // In the shared file the sensor name maps straight to the array of readouts.
        readOuts = json(sharedFile).getAsJsonArray("Accelerometer");
        assertEquals(RECORDED, readOuts.get(0).getAsJsonObject().get("Values").getAsString());
        // Every readout in the shared file carries the values, so the array size equals the count
        // of 9.75.
        assertEquals(readOuts.size(), records(sharedFile));

        // a negative interval without pause writes to the shared file too
        assertTrue(ownFile.delete() && sharedFile.delete());
        RecordingThread unpaused = new RecordingThread(accelerometer(item("Accelerometer", 1, -5, false, false)), directory, general(10000));
        unpaused.start();
        sendEventsUntil(sensor, VALUES, () -> records(sharedFile) >= 2);
        stop(unpaused);
        assertEquals(RECORDED, json(sharedFile).getAsJsonArray("Accelerometer").get(0).getAsJsonObject().get("Values").getAsString());
        // The own file was deleted before this run and no writer recreated it.
        assertFalse(ownFile.exists());
    }

    @Test
    public void continuousReadoutRecordsEveryEvent() throws Exception {
        Sensor sensor = addSensor(Sensor.TYPE_ACCELEROMETER, "Accelerometer");
        File directory = new File(app().getFilesDir(), "readOuts/rec");
        File file = new File(directory, "Accelerometer");
        // stopped before any event: the file closes with no readouts
        RecordingThread idle = new RecordingThread(accelerometer(item("Accelerometer", 1, -5, true, true)), directory, general(10000));
        idle.start();
        // The file ends with [ once its header and the open readouts array are written, before any
        // event arrives.
        waitFor(() -> read(file).endsWith("["));
        stop(idle);
        assertEquals(0, json(file).getAsJsonObject("Accelerometer").getAsJsonArray("readOuts").size());
        assertTrue(file.delete());

        RecordingThread continuous = new RecordingThread(accelerometer(item("Accelerometer", 1, -5, true, true)), directory, general(10000));
        continuous.start();
        // With continuous readout every delivered event becomes a readout, so five are reached
        // quickly.
        sendEventsUntil(sensor, VALUES, () -> records(file) >= 5);
        stop(continuous);
        JsonObject recorded = json(file).getAsJsonObject("Accelerometer");
        for (JsonElement readOut : recorded.getAsJsonArray("readOuts")) {
            assertEquals(RECORDED, readOut.getAsJsonObject().get("Values").getAsString());
            assertTrue(readOut.getAsJsonObject().has("TimeKrakenEvent"));
        }
        // Stopping unregisters the sensor's listener.
        assertTrue(shadowOf(Device.sensorManager()).getListeners().isEmpty());
    }

    @Test
    public void intervalMinusOneWaitsTheGeneralDefault() throws Exception {
        Sensor sensor = addSensor(Sensor.TYPE_ACCELEROMETER, "Accelerometer");
        File directory = new File(app().getFilesDir(), "readOuts/rec");
        File file = new File(directory, "Accelerometer");

        // Interval -1 defers to the general default of 100000, far longer than the test waits, so
        // after the first readout no second one is due.
        RecordingThread general = new RecordingThread(accelerometer(item("Accelerometer", 1, -1, true, false)), directory, general(100000));
        general.start();
        sendEventsUntil(sensor, VALUES, () -> records(file) == 1);
        // During the 300 ms pause the listener stays unregistered, so the events sent before could
        // add nothing and the count stays at 1.
        Thread.sleep(300);
        assertTrue(shadowOf(Device.sensorManager()).getListeners().isEmpty());
        assertEquals(1, records(file));
        stop(general);
        assertTrue(file.delete());

        // An own interval of 10 samples repeatedly, reaching three readouts within the wait.
        RecordingThread own = new RecordingThread(accelerometer(item("Accelerometer", 1, 10, true, false)), directory, general(100000));
        own.start();
        sendEventsUntil(sensor, VALUES, () -> records(file) >= 3);
        stop(own);
        assertTrue(file.delete());

        // an interval of 0 samples without a pause
        RecordingThread unpaused = new RecordingThread(accelerometer(item("Accelerometer", 1, 0, true, false)), directory, general(100000));
        unpaused.start();
        sendEventsUntil(sensor, VALUES, () -> records(file) >= 3);
        stop(unpaused);
    }

    @Test
    public void systemSensorReadsKeepTheirOwnEvent() throws Exception {
        Sensor sensor = addSensor(Sensor.TYPE_ACCELEROMETER, "Accelerometer");
        ZenvoNorSystemSensor accelerometer = (ZenvoNorSystemSensor) accelerometer(item("Accelerometer", 1, 5, true, false));
        SensorEvent event = SensorEventBuilder.newBuilder(sensor, VALUES).setTimestamp(77).build();
        // All fields give 32 bytes: the timestamp 77 as a long at offset 4 and the three floats at
        // 20, 24 and 28, 9.75 last.
        ByteBuffer bytes = ByteBuffer.wrap(accelerometer.parseEvent2Bytes(new KrakenSensor.KrakenListener.KrakenEvent<>(event), "all"));
        assertEquals(32, bytes.capacity());
        assertEquals(77, bytes.getLong(4));
        assertEquals(9.75f, bytes.getFloat(28), 0f);

        // one-shot bytes: 32 of the event, 8 of sources and 4 of errors
        FutureTask<byte[]> oneShot = new FutureTask<>(() -> accelerometer.oneShotByteData(1));
        new Thread(oneShot).start();
        sendEventsUntil(sensor, VALUES, oneShot::isDone);
        bytes = ByteBuffer.wrap(oneShot.get());
        // 32 + 8 + 4 = 44, with the first value 1.5 at offset 20 as in the event bytes.
        assertEquals(44, bytes.capacity());
        assertEquals(1.5f, bytes.getFloat(20), 0f);

        // contByteData reads from a registered listener, so the sensor is registered before and
        // unregistered after.
        accelerometer.register();
        FutureTask<byte[]> continuous = new FutureTask<>(() -> accelerometer.contByteData(1));
        new Thread(continuous).start();
        sendEventsUntil(sensor, VALUES, continuous::isDone);
        assertEquals(-2.25f, ByteBuffer.wrap(continuous.get()).getFloat(24), 0f);

        // an event after the read no longer writes into what it returned
        JsonObject read = accelerometer.contJsonData("all");
        shadowOf(Device.sensorManager()).sendSensorEventToListeners(event);
        // The event sent after the read leaves the returned object without Values, so it holds no
        // reference the listener still writes into.
        assertFalse(read.has("Values"));
        accelerometer.unregister();
    }
}
