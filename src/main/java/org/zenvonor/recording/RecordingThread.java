package org.zenvonor.recording;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.zenvonor.sensor.KrakenSensor;
import org.zenvonor.sensor.ZenvoNorManager;
import org.zenvonor.ui.settings.GeneralPreferenceItem;
import org.zenvonor.ui.settings.SensorPreferenceItem;

/**
 * Runs one of three jobs, chosen by the constructor: probe a sensor once, record one sensor, or
 * start one child thread per activated interval sensor. Jobs stop only through interrupt(), which
 * sets jobCancelled and wakes waitLock.
 */
public class RecordingThread extends Thread{

    /**Recording thread with all functions needed to record one or more sensors simultaneously**/

    final Object waitLock = new Object();
    /**
     * Set only by interrupt(), while it holds waitLock. Every sampling loop polls this one field,
     * including the loops of child threads in multi-sensor mode, so a single call stops them all.
     */
    private volatile Boolean jobCancelled = false;

    /**
     * There is one lock per instance. Child threads in multi-sensor mode run lambdas of this
     * instance, so they share it and their file writes are serialized. readFromFile takes the read
     * lock while the write lock is already held, which ReentrantReadWriteLock allows for the same
     * thread.
     */
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final Lock writeLock = readWriteLock.writeLock();
    private final Lock readLock = readWriteLock.readLock();

    String RECORD_DATA_THREAD_TAG = "RecordingThread";

    /**
     * interrupt() wakes these sensors and convertFile() closes their files. The list stays empty
     * for a probe thread.
     */
    private List<KrakenSensor> sensors = new LinkedList<>();
    private File directory;

    private ZenvoNorManager sensorManager;

    private GeneralPreferenceItem generalSettings;

    /**
     * Holds JSON array text and is "" until a runnable finishes. It is overwritten, never merged:
     * the last child to finish, or the last failed readFromFile, decides what convertFile embeds.
     */
    private String errors = "";

    Runnable runnable;


    /**
     * Leaves directory and generalSettings unset, and the thread keeps its default name.
     */
    public RecordingThread(KrakenSensor sensor, File saveDir){
        /**
         * Constructor for sensor information collection
         */
        this.runnable = probeSingleSensor(sensor, saveDir);
    }

    public RecordingThread(KrakenSensor sensor, File directory,
                           GeneralPreferenceItem generalSettings){
        // The thread is named after the sensor. Continuous readout selects the event-stream
        // variant.
        super(sensor.getSensorName());
        this.directory = directory;
        this.generalSettings = generalSettings;
        if (sensor.getSensorPreferenceItem().getContinuousReadout()){
            this.runnable = recSingleSensorCont(sensor);
        }else {
            this.runnable = recSingleSensor(sensor);
        }
        // Added so that interrupt() can wake the sensor and convertFile() can close its file.
        this.sensors.add(sensor);
    }

    public RecordingThread(ZenvoNorManager sensorManager, File directory,
                           GeneralPreferenceItem generalSettings){
        super("MultipleSensors");
        this.sensorManager = sensorManager;
        this.directory = directory;
        this.generalSettings = generalSettings;
        // Copied once, so sensors activated after construction are not recorded.
        this.sensors.addAll(sensorManager.getActivatedIntervalSensors());
        this.runnable = recMultSensors();
    }



    /**
     * Records one sensor that delivers an event stream. It registers before sampling, unregisters
     * after cancellation, and publishes the collected stream errors to errors.
     */
    Runnable recSingleSensorCont(final KrakenSensor sensor){
        return () -> {
            SensorPreferenceItem sensorPreferenceItem = sensor.getSensorPreferenceItem();
            String sensorFileName = sensor.getSensorName();
            JsonArray streamErrors = new JsonArray();
            int interval = sensorPreferenceItem.getInterval();
            //If the interval is -1 the value provided by @link GeneralPreferenceItem
            // will be used and overwrite the value here
            int generalInterval = generalSettings.getDefaultInterval();
            // -1 defers to the general default, and a negative default falls back to 10000 ms. Any
            // other negative value means no pause between samples; for example, -5 stays -5.
            if (interval == -1){
                interval = (generalInterval < 0) ? 10000 : generalInterval;
            }

            //Initialize continuous event stream
            try {
                // A failed registration is recorded but not fatal. The loops below still run until
                // cancelled.
                sensor.register();
            } catch (IllegalStateException | SecurityException e){
                streamErrors.add(e.getMessage());
            }

            //Read data from sensor
            if (sensorPreferenceItem.getUseOwnFile()){
                // Records are appended from the listener callback, so this thread only has to stay
                // alive until cancellation.
                if (interval < 0){
                    //If the sensor either produces continuous output or we don't care
                    // about sampling frequency no need to wait between samples
                    createSensorFile(sensorFileName, sensor);
                    sensor.setKrakenListener(event -> {
                        JsonObject object = sensor
                                .parseEvent(event, sensorPreferenceItem.getMode());
                        if (sensorPreferenceItem.getUseAdditional() &&
                                sensorPreferenceItem.getAdditionalSources() != null){
                            JsonArray additionalObjects = new JsonArray();
                            for (String sysFsAddress : sensorPreferenceItem.getAdditionalSources()){
                                JsonObject temp = new JsonObject();
                                // Read on every event, so each record carries one SysFs/Error pair
                                // per configured source.
                                String[] result = sensor.getSysFsInfo(sysFsAddress);
                                temp.addProperty("SysFs", result[0]);
                                temp.addProperty("Error", result[1]);
                                additionalObjects.add(temp);
                            }
                            object.add("AdditionalSources", additionalObjects);
                        }
                        writeToFile(sensorFileName, object);
                    });
                    while (!jobCancelled){}
                }else {
                    //Only sensors with interval >= 0 should go into this
                    createSensorFile(sensorFileName, sensor);
                    while (!jobCancelled){
                        writeToFile(sensorFileName, sensor.contJsonData(sensorPreferenceItem.getMode()));
                        try {
                            // An interval of 0 does not wait, since wait(0) would block until the
                            // stop. interrupt() ends the wait early for any interval.
                            synchronized (waitLock) {
                                if (interval > 0) waitLock.wait(interval); // wait for interval instead of busy-waiting
                            }
                        } catch (InterruptedException e) {
                            streamErrors.add(e.getMessage());
                            Log.d(RECORD_DATA_THREAD_TAG, Objects.requireNonNull(e.getMessage()));
                        } catch (IllegalMonitorStateException e){
                            Log.e(RECORD_DATA_THREAD_TAG, Objects.requireNonNull(e.getMessage()));
                            streamErrors.add(e.getMessage());
                        }
                    }
                }
            }else {
                if (interval < 0){
                    while (!jobCancelled){
                        // Shared-file mode re-reads and rewrites the whole shared file per sample,
                        // here with no pause between samples.
                        writeToFile(directory.getName(), sensorFileName, sensor.contJsonData(sensorPreferenceItem.getMode()));
                    }
                }else {
                    while (!jobCancelled){
                        writeToFile(directory.getName(), sensorFileName, sensor.contJsonData(sensorPreferenceItem.getMode()));
                        try {
                            synchronized (waitLock) {
                                if (interval > 0) waitLock.wait(interval); // wait for interval instead of busy-waiting
                            }
                        } catch (InterruptedException e) {
                            streamErrors.add(e.getMessage());
                            Log.d(RECORD_DATA_THREAD_TAG, Objects.requireNonNull(e.getMessage()));
                        } catch (IllegalMonitorStateException e){
                            Log.e(RECORD_DATA_THREAD_TAG, Objects.requireNonNull(e.getMessage()));
                            streamErrors.add(e.getMessage());
                        }
                    }
                }
            }

            try {
                // Runs after the loop, so event delivery has stopped before errors is published.
                sensor.unregister();
            } catch (IllegalStateException | SecurityException e){
                streamErrors.add(e.getMessage());
            }
            errors = streamErrors.toString();
        };
    }

    /**
     * Overwrites probeFile/sensorName with one complete JSON object, so the file needs no
     * convertFile step.
     */
    Runnable probeSingleSensor(final KrakenSensor sensor, File probeFile) {
        /**
         * Function to gather sensor information like name, datasheet information, etc.. once before
         * starting any other recording jobs
         */
        return () -> {
            JsonObject allSensorData = new JsonObject();
            allSensorData.add("Sensor", sensor.getSensorInfo());//getting sensor information
            allSensorData.add("ReadOut", sensor.oneShotJsonData("all"));//probe sensor
            //write sensor information to the file
            writeToFile(new File(probeFile, sensor.getSensorName()), allSensorData);
        };
    }

    /**
     * Each write replaces the file contents, so an own file holds only the latest sample's bytes.
     */
    Runnable recSingleSensorBytes(final KrakenSensor sensor){
        /**Records a single sensor in {sensorName}, writing raw bytes*/
        return () -> {
            SensorPreferenceItem item = sensor.getSensorPreferenceItem();
            String sensorFileName = sensor.getSensorName();
            int interval = item.getInterval();
            //If the interval is -1 the value provided by @link GeneralPreferenceItem
            //will be used and overwrite the value here
            int generalInterval = generalSettings.getDefaultInterval();
            StringBuilder exceptions = new StringBuilder();

            if (interval == -1){
                interval = (generalInterval < 0) ? 10000 : generalInterval;
            }

            if (item.getUseOwnFile()){
                createSensorFile(sensorFileName, sensor);
                if (interval < 0){
                    while (!jobCancelled){
                        byte[] bytes = sensor.oneShotByteData(item.getMode());
                        writeBytesToFile(sensorFileName, bytes);
                    }
                }else {
                    while (!jobCancelled){
                        byte[] bytes = sensor.oneShotByteData(item.getMode());
                        writeBytesToFile(sensorFileName, bytes);
                        try {
                            synchronized (waitLock) {
                                if (interval > 0) waitLock.wait(interval); // wait for interval instead of busy-waiting
                            }
                        } catch (InterruptedException e) {
                            exceptions.append(e.getMessage());
                            Log.d(RECORD_DATA_THREAD_TAG, Objects.requireNonNull(e.getMessage()));
                        } catch (IllegalMonitorStateException e){
                            Log.e(RECORD_DATA_THREAD_TAG, Objects.requireNonNull(e.getMessage()));
                            exceptions.append(e.getMessage());
                        }
                    }
                }
            }else {
                if (interval < 0){
                    createSensorFile(sensorFileName, sensor);
                    while (!jobCancelled){
                        byte[] bytes = sensor.oneShotByteData(item.getMode());
                        writeBytesToFile(sensorFileName, bytes);
                    }
                }else {
                    while (!jobCancelled){
                        writeToFile(directory.getName(), sensorFileName, sensor.oneShotJsonData(item.getMode()));
                        try {
                            synchronized (waitLock) {
                                if (interval > 0) waitLock.wait(interval); // wait for interval instead of busy-waiting
                            }
                        } catch (InterruptedException e) {
                            exceptions.append(e.getMessage());
                            Log.d(RECORD_DATA_THREAD_TAG, Objects.requireNonNull(e.getMessage()));
                        } catch (IllegalMonitorStateException e){
                            Log.e(RECORD_DATA_THREAD_TAG, Objects.requireNonNull(e.getMessage()));
                            exceptions.append(e.getMessage());
                        }
                    }
                }
            }

            errors = exceptions.toString();
        };
    }

    /**
     * Polls one sensor with one-shot reads. The interval rules are the same as in
     * recSingleSensorCont: -1 defers to the general default, other negatives mean no pause.
     */
    Runnable recSingleSensor(final KrakenSensor sensor) {
        /** An advanced function that allows to record a single sensor
         * It will use the appropriate way of writing a value to a file
         * according to inter sensor specific settings
         * @param sensor The sensor which should be sampled
         */
        return () -> {
            SensorPreferenceItem item = sensor.getSensorPreferenceItem();
            JsonArray exceptions = new JsonArray();

            String sensorFileName = sensor.getSensorName();
            int interval = item.getInterval();
            //If the interval is -1 the value provided by @link GeneralPreferenceItem
            //will be used and overwrite the value here
            int generalInterval = generalSettings.getDefaultInterval();

            if (interval == -1){
                interval = (generalInterval < 0) ? 10000 : generalInterval;
            }

            if (item.getUseOwnFile()){
                createSensorFile(sensorFileName, sensor);
                // In own-file mode every record is appended with a trailing comma, and the file
                // stays open-ended until convertFile closes it.
                if (interval < 0){
                    while (!jobCancelled){
                        writeToFile(sensorFileName, sensor.oneShotJsonData(item.getMode()));
                    }
                }else {
                    while (!jobCancelled){
                        writeToFile(sensorFileName, sensor.oneShotJsonData(item.getMode()));
                        try {
                            synchronized (waitLock) {
                                if (interval > 0) waitLock.wait(interval); // wait for interval instead of busy-waiting
                            }
                        } catch (InterruptedException e) {
                            exceptions.add(e.getMessage());
                            Log.d(RECORD_DATA_THREAD_TAG, Objects.requireNonNull(e.getMessage()));
                        } catch (IllegalMonitorStateException e){
                            Log.e(RECORD_DATA_THREAD_TAG, Objects.requireNonNull(e.getMessage()));
                            exceptions.add(e.getMessage());
                        }
                    }
                }
            }else {
                if (interval < 0){
                    while (!jobCancelled){
                        writeToFile(directory.getName(), sensorFileName, sensor.oneShotJsonData(item.getMode()));
                    }
                }else {
                    while (!jobCancelled){
                        writeToFile(directory.getName(), sensorFileName, sensor.oneShotJsonData(item.getMode()));
                        try {
                            synchronized (waitLock) {
                                if (interval > 0) waitLock.wait(interval); // wait for interval instead of busy-waiting
                            }
                        } catch (InterruptedException e) {
                            exceptions.add(e.getMessage());
                            Log.d(RECORD_DATA_THREAD_TAG, Objects.requireNonNull(e.getMessage()));
                        } catch (IllegalMonitorStateException e){
                            Log.e(RECORD_DATA_THREAD_TAG, Objects.requireNonNull(e.getMessage()));
                            exceptions.add(e.getMessage());
                        }
                    }
                }
            }

            errors = exceptions.toString();
        };
    }

    /**
     * Each child runs a lambda of this instance, so all of them share waitLock, jobCancelled,
     * writeLock and errors with this thread.
     */
    Runnable recMultSensors(){
        /**
         * function to start the recording of multiple sensors simultaneously
         * Runs on multiple threads for each individual sensor. This function takes care of managing
         * these single threads
         */
        return () -> {
            List<Thread> threads = new LinkedList<>();
            for (KrakenSensor sensor : sensors){
                Thread sensorThread;
                if (sensor.getSensorPreferenceItem().getContinuousReadout()){
                    sensorThread = new Thread(this.recSingleSensorCont(sensor));
                } else {
                    sensorThread = new Thread(this.recSingleSensor(sensor));
                }
                sensorThread.setName(sensor.getSensorName());
                threads.add(sensorThread);
                // Children start as soon as they are created. A failing child does not stop the
                // others.
                sensorThread.start();
            }

            /**
             * Main thread will wait here. It will be woken up by the user through the Interrupt()
             * method. Instead of a busy wait were it checks through the whole time if the job has been cancelled.
             * This will reduce CPU usage
             *
             * Here it will wait until a interrupt call will wake it back up
             */
            while (!this.jobCancelled){
                // An untimed wait that only notifyAll from interrupt() ends. The while loop
                // re-checks the flag after every wakeup.
                synchronized (this.waitLock){
                    try {
                        // Checked again under the lock, so an interrupt() that ran after the check
                        // above is not missed.
                        if (!this.jobCancelled) this.waitLock.wait();
                    } catch (InterruptedException e) {
                        Log.e(RECORD_DATA_THREAD_TAG, Objects.requireNonNull(e.getMessage()));
                    }
                }
            }

            //wait for all threads to die before finishing up!
            for (Thread thread : threads){
                // run() returns only after every child has left its loop and written its last
                // record.
                if (thread.isAlive()){
                    try {
                        thread.join();
                    } catch (InterruptedException e){
                        Log.e(RECORD_DATA_THREAD_TAG, Objects.requireNonNull(e.getMessage()));
                    }
                }
            }
        };
    }

    public void run(){
        // Executes the job the constructor chose, on this thread.
        this.runnable.run();
    }

    /**
     * Closes an own-file recording into valid JSON. It strips the comma that writeToFile appends
     * after each record.
     */
    public void convertFile(String sensorFileName){
        /**
         * Converts a half written JSON file to a full JSON file that can be properly parsed
         */
        writeLock.lock();
        try {
            Log.d(RECORD_DATA_THREAD_TAG, "Converting file: " + sensorFileName);
            // errors is inserted as raw text, so it must already be a JSON array string.
            String errorsToJson = String.format("\"RecordingErrors\":{\"Errors\": %s}", this.errors);
            File sensorFile = new File(this.directory, sensorFileName);
            if (sensorFile.exists()){
                /**drop the trailing comma of the last record and then append the appropriate
                 * JSON object closings and add error logging
                 */
                try (RandomAccessFile raf = new RandomAccessFile(sensorFile, "rw")) {
                    // Drops the trailing comma after the last record; for example,
                    // ...{"x":1},{"x":2}, becomes ...{"x":1},{"x":2}. A file without records ends
                    // with the "[" of its header, which stays.
                    raf.seek(raf.length() - 1);
                    if (raf.read() == ',') raf.setLength(raf.length() - 1);
                }
                //append file with "]," + errors + "}}"
                try (FileOutputStream fileOutputStream = new FileOutputStream(sensorFile, true)){
                    // "]" ends readOuts, RecordingErrors joins the sensor object, and "}}" closes
                    // the sensor object and then the outer object. The result is {"acc":
                    // {"SensorInfo": ..., "readOuts": [...],"RecordingErrors":{"Errors": [...]}}}.
                    fileOutputStream.write(("]," + errorsToJson + "}}").getBytes());
                }
            }
        } catch (IOException e) {
            Log.e(RECORD_DATA_THREAD_TAG, Objects.requireNonNull(e.getLocalizedMessage()));
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Closes every file in directory whose name does not contain usedSensors, with a fixed error
     * note. It is not idempotent: a second run appends another closing.
     * The first IOException returns false, and files already processed stay converted.
     * requireNonNull throws when listFiles returns null, e.g. when directory does not exist.
     */
    public static boolean convertFile(File directory, String tag){
        try {
            Log.d(tag, "Converting file: " + directory.getName());
            for (File file : Objects.requireNonNull(directory.listFiles((file, name) -> {
                return !name.contains("usedSensors");
            }))){
                try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                    raf.seek(raf.length() - 1);
                    if (raf.read() == ',') raf.setLength(raf.length() - 1);
                }
                //append file with "]," + errors + "}}"
                try (FileOutputStream fileOutputStream = new FileOutputStream(file, true)){
                    fileOutputStream.write(("]" + "," +
                            "\"RecordingErrors\":{\"Errors\": [\"Called from manual conversion\"]}" + "}}")
                            .getBytes());
                }
            }
        }catch (IOException e){
            Log.e(tag, Objects.requireNonNull(e.getLocalizedMessage()));
            return false;
        }
        return true;
    }


    /**
     * Only own-file sensors are converted. The shared file is always rewritten as a complete JSON
     * object.
     */
    public void convertFile(){
        /**
         * Converts the files of all sensors that write to their own file
         */
        for (KrakenSensor sensor : this.sensors){
            if (sensor.getSensorPreferenceItem().getUseOwnFile()){
                this.convertFile(sensor.getSensorName());
            }
        }
    }

    /**
     * Opens without append, so earlier content is replaced.
     */
    private void writeToFile(File file, JsonObject newJsonObject){
        /**Writes a single Json Object to a file, hence overwriting any old content of the file */
        writeLock.lock();
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)){
            fileOutputStream.write(newJsonObject.toString().getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            writeLock.unlock();
        }
    }

    /**
     * Opens without append, so each call replaces the file contents.
     */
    private void writeBytesToFile(File file, byte[] bytes){
        writeLock.lock();
        try (FileOutputStream os = new FileOutputStream(file)){
            os.write(bytes);
        }catch (IOException e){
            Log.e(RECORD_DATA_THREAD_TAG, e.getMessage());
        }finally {
            writeLock.unlock();
        }
    }

    /**
     * Opens without append, so each call replaces the file contents. mkdirs failure is only
     * logged, and the open then fails and is logged too.
     */
    private void writeBytesToFile(String fileName, byte[] bytes){
        writeLock.lock();
        try {
            File file = new File(this.directory, fileName);
            if (!this.directory.exists()) {
                if (!this.directory.mkdirs()) {
                    Log.e(RECORD_DATA_THREAD_TAG, "Cannot create file");
                }
            }
            try (FileOutputStream os = new FileOutputStream(file)){
                os.write(bytes);
            }catch (IOException e){
                Log.e(RECORD_DATA_THREAD_TAG, e.getMessage());
            }
        }finally {
            writeLock.unlock();
        }
    }

    /**
     * Writes the opening {"<name>": {"SensorInfo": <info>, "readOuts": [ that convertFile later
     * closes. It opens in append mode, so the header follows any existing content.
     */
    private void createSensorFile(String fileName, KrakenSensor sensor){
        writeLock.lock();
        try {
            File file = new File(this.directory, fileName);
            if (!this.directory.exists()) {
                if (!this.directory.mkdirs()) {
                    Log.e(RECORD_DATA_THREAD_TAG, "Cannot create file");
                }
            }
            try (FileOutputStream fileOutputStream = new FileOutputStream(file, true)){
                fileOutputStream.write(String.format("{\"%s\": {\"SensorInfo\": %s, " +
                                "\"readOuts\": [", fileName, sensor.getSensorInfo()).getBytes());
            } catch (IOException e){
                Log.e(RECORD_DATA_THREAD_TAG, e.getLocalizedMessage());
            }
        }finally {
            writeLock.unlock();
        }
    }

    private void writeToFile(String fileName, JsonObject newJsonObject){
        /*Appends a single record followed by a comma to the sensor's own file.
        The file is closed into valid JSON later by convertFile
        */
        writeLock.lock();
        try {
            File file = new File(this.directory, fileName);
            if (!this.directory.exists()) {
                if (!this.directory.mkdirs()) {
                    Log.e(RECORD_DATA_THREAD_TAG, "Cannot create file");
                }
            }
            try (FileOutputStream fileOutputStream = new FileOutputStream(file, true)){
                // This comma is the byte convertFile strips from the last record.
                fileOutputStream.write((newJsonObject + ",").getBytes());
            } catch (IOException e){
                Log.e(RECORD_DATA_THREAD_TAG, e.getLocalizedMessage());
            }
        }finally {
            writeLock.unlock();
        }
    }

    /**
     * A read-modify-write of the whole shared file. Holding writeLock across both steps keeps
     * sensor threads sharing this instance from losing each other's records.
     */
    private void writeToFile(String fileName, String sensorName,JsonObject newJsonObject){
        // Reads the shared file, appends the record to the array of the sensor and rewrites the file
        writeLock.lock();
        try {
            JsonObject jsonObject = new JsonObject();
            try{
                // Returns an empty object when the file is missing, empty or unparseable. In that
                // case the file is rewritten holding only this record.
                jsonObject = readFromFile(fileName);
                if (jsonObject.has(sensorName)){
                    JsonArray jsonArray = jsonObject.get(sensorName).getAsJsonArray();
                    jsonArray.add(newJsonObject);
                }else {
                    JsonArray sensorValues = new JsonArray();
                    sensorValues.add(newJsonObject);
                    jsonObject.add(sensorName, sensorValues);
                }
            }catch (JsonSyntaxException e){
                Log.e(RECORD_DATA_THREAD_TAG, "Failed to parse JSON from file");
                e.printStackTrace();
            }
            try {
                File f = new File(this.directory,fileName);
                if (!this.directory.exists()) {
                    if (!this.directory.mkdirs()) {
                        Log.e(RECORD_DATA_THREAD_TAG, "couldn't create directory to store files, defaulting to files/");
                    }
                }
                try (FileOutputStream fOut = new FileOutputStream(f)) {
                    fOut.write(jsonObject.toString().getBytes());
                }
            }catch (Exception e){
                Log.e(RECORD_DATA_THREAD_TAG, e.getMessage());
            }
        }finally {
            writeLock.unlock();
        }
    }

    /**
     * Returns the parsed file, or an empty object on any failure. Failures are stored in errors
     * instead of being thrown.
     */
    private JsonObject readFromFile(String filename){
        readLock.lock();
        try {
            JsonArray jsonArray = new JsonArray();
            Gson gson = new Gson();
            File file = new File(this.directory, filename);
            if (file.exists()){
                FileInputStream fis;
                try {
                    fis = new FileInputStream(file);
                    //Creating a byte array using the length of the file
                    // file.length returns long which is cast to int
                    byte[] bArray = new byte[(int) file.length()];
                    try {
                        int readStatus = fis.read(bArray);//read file into bArray
                        // A short read is noted, but the partial bytes are still parsed.
                        if (readStatus != -1 && readStatus != bArray.length){
                            jsonArray.add(String.format("Error reading from file %s. " +
                                    "readstatus != -1 || length != readstatus", file.getName()));
                        }
                    }catch (IOException | OutOfMemoryError e){
                        //IOException=Error reading from InputStream
                        //OutOfMemoryError=tried to load a very large file
                        jsonArray.add(e.getMessage());
                    }finally {
                        fis.close();
                    }
                    try {
                        JsonObject jsonObject = gson.fromJson(new String(bArray), JsonObject.class);
                        // Gson yields null for empty input, which is mapped to an empty object.
                        return (jsonObject != null) ? jsonObject : new JsonObject();
                    }catch (JsonParseException e){
                        jsonArray.add(e.getMessage() + "\n failed to Parse Json From current file" +
                                filename + "\n" +
                                new String(bArray));
                        Log.e(RECORD_DATA_THREAD_TAG, e.getMessage() + "\n failed to Parse Json From current file" +
                                filename + "\n" +
                                new String(bArray));
                    }
                } catch (IOException e) {
                    Log.e(RECORD_DATA_THREAD_TAG, e.getMessage());
                    jsonArray.add(e.getMessage());
                }
            }
            // Reached only on failure or a missing file. It overwrites errors with this read's
            // problems, or with an empty array when the file simply did not exist.
            this.errors = jsonArray.toString();
            return new JsonObject();
        }finally {
            readLock.unlock();
        }
    }

    /**
     * Does not call Thread.interrupt(), so the interrupted status is never set. Stopping relies
     * entirely on jobCancelled and waitLock.
     */
    @Override
    public void interrupt(){
        synchronized (waitLock){
            this.jobCancelled = true;
            // If sensor are currently sampling data from system stream
            // Stop waiting so recording can finish peacefully
            for (KrakenSensor sensor : this.sensors){
                // Wakes sensors blocked on their own stream lock so their loops can see the flag.
                sensor.notifySensorLock();
            }

            // interrupt main thread to finish recording properly
            // not doing this could lead to loss of data!
            try {
                // Called inside synchronized(waitLock), as notifyAll requires. It wakes this
                // thread's untimed wait and every child's interval wait.
                this.waitLock.notifyAll();
            } catch (IllegalMonitorStateException e){
                Log.e(RECORD_DATA_THREAD_TAG, e.getMessage());
            }
            Log.d(RECORD_DATA_THREAD_TAG, "Interrupted " + this.getName());
        }
    }
}
