/*
 * Collects a snapshot of running processes and their memory use. oneShotJsonData lists the app
 * processes reported by ActivityManager under ProcessInfos, then scans /proc for numeric
 * directories and adds one SysProc entry per PID, each with the Debug.MemoryInfo that
 * ActivityManager returns for it. Both lists use castMemInfoToJson for the memory part, so their
 * entries share one layout. Failures during the /proc scan are recorded in the Errors array.
 */
package org.zenvonor.sensor.sensors;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;
import java.util.Objects;

import org.zenvonor.sensor.KrakenSensor;
import org.zenvonor.sensor.ZenvoNorSensor;

public class AppProcessInfo extends ZenvoNorSensor {
    private final String TAG = "AppProcInfo";
    private final ActivityManager activityManager;

    public AppProcessInfo(Context context) {
        super(new KrakenSensor.ZenvoNorBuilder(context, -12, "AppProcessInfo"));
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * A continuous read takes a fresh snapshot on each call, exactly as a one-shot read does.
     */
    @Override
    public JsonObject contJsonData(String mode) {
        return oneShotJsonData(mode);
    }

    @Override
    public JsonObject oneShotJsonData(String mode) {
        JsonObject data = new JsonObject();
        JsonArray processInfos = new JsonArray();
        JsonArray sysProc = new JsonArray();
        JsonArray errors = new JsonArray();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcesses)
            processInfos.add(castInfoToJson(appProcessInfo));
        // The try covers the whole /proc loop, so a SecurityException or NumberFormatException
        // ends the scan and keeps the entries already added; a digit-only name too long for an
        // int, such as 99999999999, would throw the latter.
        try {
            // Numeric entries in /proc are process ids
            File[] procs = new File("/proc").listFiles((dir, name) -> name.matches("[0-9]+"));
            if (procs != null) {
                for (File proc : procs) {
                    // getProcessMemoryInfo takes an array of PIDs and returns one MemoryInfo per
                    // entry, so this one-element array yields a one-element Memory array.
                    int[] pids = new int[1];
                    JsonObject process = new JsonObject();
                    JsonArray memArr = new JsonArray();
                    pids[0] = Integer.parseInt(proc.getName());
                    // A /proc directory gives only the PID, so name, importance and UID are set to
                    // the string "Unknown" to keep the same keys as ProcessInfos entries.
                    process.addProperty("ProcessName", "Unknown");
                    process.addProperty("Importance", "Unknown");
                    process.addProperty("PID", pids[0]);
                    process.addProperty("UID", "Unknown");
                    Debug.MemoryInfo[] memoryInfos = activityManager.getProcessMemoryInfo(pids);
                    for (Debug.MemoryInfo memInfo : memoryInfos) {
                        memArr.add(castMemInfoToJson(memInfo));
                    }
                    process.add("Memory", memArr);
                    sysProc.add(process);
                }
            }
        } catch (SecurityException | NumberFormatException e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            errors.add(e.getMessage());
        }
        data.add("ProcessInfos", processInfos);
        data.add("SysProc", sysProc);
        data.add("Errors", errors);
        return data;
    }

    /**
     * Groups the private-dirty, shared-dirty and PSS figures, which Debug.MemoryInfo reports in
     * kilobytes, by Dalvik, native, other and total. MemStats is added only on API 23 and later,
     * as the string form of the getMemoryStats map.
     */
    private JsonObject castMemInfoToJson(Debug.MemoryInfo info) {
        JsonObject jsonInfo = new JsonObject();
        JsonObject dalvik = new JsonObject();
        dalvik.addProperty("Private", info.dalvikPrivateDirty);
        dalvik.addProperty("Shared", info.dalvikSharedDirty);
        dalvik.addProperty("PSS", info.dalvikPss);
        jsonInfo.add("Dalvik", dalvik);
        JsonObject nativeMem = new JsonObject();
        nativeMem.addProperty("Private", info.nativePrivateDirty);
        nativeMem.addProperty("Shared", info.nativeSharedDirty);
        nativeMem.addProperty("PSS", info.nativePss);
        jsonInfo.add("Native", nativeMem);
        JsonObject other = new JsonObject();
        other.addProperty("Private", info.otherPrivateDirty);
        other.addProperty("Shared", info.otherSharedDirty);
        other.addProperty("PSS", info.otherPss);
        jsonInfo.add("Other", other);
        JsonObject total = new JsonObject();
        total.addProperty("Private", info.getTotalPrivateDirty());
        total.addProperty("Shared", info.getTotalSharedDirty());
        total.addProperty("PSS", info.getTotalPss());
        jsonInfo.add("Total", total);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            jsonInfo.addProperty("MemStats", info.getMemoryStats().toString());
        return jsonInfo;
    }

    /**
     * Copies the identifying fields of an app process and queries its memory by PID, giving the
     * same key layout as a /proc entry but with the real name, importance and UID.
     */
    private JsonObject castInfoToJson(ActivityManager.RunningAppProcessInfo appProcessInfo) {
        JsonObject jsonInfo = new JsonObject();
        jsonInfo.addProperty("ProcessName", appProcessInfo.processName);
        jsonInfo.addProperty("Importance", appProcessInfo.importance);
        jsonInfo.addProperty("PID", appProcessInfo.pid);
        jsonInfo.addProperty("UID", appProcessInfo.uid);
        Debug.MemoryInfo[] memoryInfos = activityManager.getProcessMemoryInfo(new int[]{appProcessInfo.pid});
        JsonArray memArr = new JsonArray();
        for (Debug.MemoryInfo memInfo : memoryInfos) {
            memArr.add(castMemInfoToJson(memInfo));
        }
        jsonInfo.add("Memory", memArr);
        return jsonInfo;
    }
}
