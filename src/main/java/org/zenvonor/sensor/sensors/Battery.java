/*
 * Reads battery state from the ACTION_BATTERY_CHANGED broadcast. batReceiver forwards each
 * broadcast Intent to the current krakenListener; both read methods install a listener that copies
 * level, voltage, current and, in "all" mode, charging, temperature, health and technology into a
 * JsonObject, then wait on sensorLock. oneShotJsonData registers the receiver for the length of
 * its wait and unregisters it in a finally block, while contJsonData relies on registration by
 * another call. After the wait, the paths in extraSysSources are read through getSysFsInfo when
 * additional sources are enabled.
 */
package org.zenvonor.sensor.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.zenvonor.sensor.KrakenSensor;
import org.zenvonor.sensor.ZenvoNorSensor;

public class Battery extends ZenvoNorSensor {
    private final IntentFilter batFilter;
    /**
     * Set only on API 21 and later; both uses sit behind the same version check, so it is not read
     * while null.
     */
    private BatteryManager batteryManager;
    /**
     * The receiver does not notify sensorLock, so it does not end a waiting read; null intents are
     * ignored, and broadcasts arriving with no krakenListener are logged and dropped.
     */
    BroadcastReceiver batReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (krakenListener != null) {
                    krakenListener.onKrakenEvent(new KrakenListener.KrakenEvent<Intent>(intent));
                } else {
                    Log.e("BATTERY", " Error receiving Broadcast KrakenListener was null");
                }
            }
        }
    };

    public Battery(Context context) {
        super(new KrakenSensor.ZenvoNorBuilder(context, -4, "Battery"));
        this.batFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // The current_now file is listed here so it appears among ExtraSources; it is also the
        // direct source for current below API 21.
        extraSysSources.add("/sys/class/power_supply/battery/current_now");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        }
    }

    @Override
    public void register() {
        context.registerReceiver(batReceiver, batFilter);
    }

    @Override
    public void unregister() {
        context.unregisterReceiver(batReceiver);
    }

    /**
     * Synchronized on the instance so two one-shot reads cannot interleave their
     * setKrakenListener, register and unregister calls.
     */
    @Override
    public synchronized JsonObject oneShotJsonData(String mode) {
        JsonObject data = new JsonObject();
        setKrakenListener((krakenEvent) -> {
            Intent batIntent = (Intent) krakenEvent.event;
            data.addProperty("TimeKrakenEvent", krakenEvent.time);

            JsonObject chargeInfo = new JsonObject();
            // Level is scaled against EXTRA_SCALE: level 45 with scale 100 gives 45.0, and level
            // 150 with scale 200 gives 75.0. If both extras are missing, both defaults are -1 and
            // the result is 100.0.
            float percentage = (float) batIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / (float) batIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Only mode "all" adds ChargingInfo, Temperature, Health and Technology; other modes
            // get percentage, voltage and current.
            if (mode.equals("all")) {
                chargeInfo.addProperty("IsCharging", batIntent.getIntExtra(BatteryManager.EXTRA_STATUS,-1) == BatteryManager.BATTERY_STATUS_CHARGING);
                chargeInfo.addProperty("ChargingMode", getChargingMode(batIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)));
                data.add("ChargingInfo", chargeInfo);
                data.addProperty("Temperature", batIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1));
                data.addProperty("Health", getBatteryHealth(batIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)));
                data.addProperty("Technology", batIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));
            }
            data.addProperty("BatteryPercent", percentage);
            data.addProperty("Voltage", batIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1));

            // From API 21 the current comes from BatteryManager's CURRENT_NOW property; older
            // releases read the sysfs file and report its path, contents and error.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                data.addProperty("Battery_Property_Current_Now", batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW));
            } else {
                String[] sysFsInfo = getSysFsInfo("/sys/class/power_supply/battery/current_now");
                JsonObject batteryCurrentNow = new JsonObject();
                batteryCurrentNow.addProperty("Path", "/sys/class/power_supply/battery/current_now");
                batteryCurrentNow.addProperty("Current", sysFsInfo[0]);
                batteryCurrentNow.addProperty("Error", sysFsInfo[1]);
                data.add("Current_Now", batteryCurrentNow);
            }
        });
        try {
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the latest
            // battery Intent at once; the listener is set above so that first delivery is
            // captured.
            register();
            synchronized (sensorLock) {
                // A negative search duration waits 5000 ms and zero waits until notified. The wait
                // is not skipped once data is filled, so it lasts until the timeout, a notify or
                // an interrupt.
                if (preferenceItem.getSearchDuration() >= 0)
                    sensorLock.wait(preferenceItem.getSearchDuration());
                else
                    sensorLock.wait(5000);
            }
        } catch(InterruptedException e){
            // An interrupt is only logged; no Errors key is added to the result.
            Log.e("Battery", String.valueOf(e.getMessage()));
        } finally {
            // Unregistering in finally keeps the receiver from staying registered when the wait is
            // interrupted.
            unregister();
        }

        // Each extra source entry is keyed by its own path rather than a fixed name, next to an
        // "Error" key holding the second element from getSysFsInfo.
        if (extraSysSources != null && preferenceItem.getUseAdditional()) {
            JsonArray extraSrc = new JsonArray();
            for (String path: extraSysSources) {
                JsonObject sysSource = new JsonObject();
                String[] sysFsInfo = getSysFsInfo(path);
                sysSource.addProperty(path, sysFsInfo[0]);
                sysSource.addProperty("Error", sysFsInfo[1]);
                extraSrc.add(sysSource);
            }
            data.add("ExtraSources", extraSrc);
        }
        return data;
    }

    /**
     * The receiver is not registered here, so data is filled only by broadcasts delivered while
     * another call has it registered. Each broadcast during the wait rewrites the same keys,
     * because addProperty replaces an existing member, so the last one wins.
     */
    @Override
    public JsonObject contJsonData(String mode) {
        JsonObject data = new JsonObject();
        setKrakenListener((krakenEvent) -> {
            Intent batIntent = (Intent) krakenEvent.event;
            data.addProperty("TimeKrakenEvent", krakenEvent.time);
            JsonObject chargeInfo = new JsonObject();
            float percentage = (float) batIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / (float) batIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (mode.equals("all")) {
                chargeInfo.addProperty("IsCharging", batIntent.getIntExtra(BatteryManager.EXTRA_STATUS,-1) == BatteryManager.BATTERY_STATUS_CHARGING);
                chargeInfo.addProperty("ChargingMode", getChargingMode(batIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)));
                data.add("ChargingInfo", chargeInfo);
                data.addProperty("Temperature", batIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1));
                data.addProperty("Health", getBatteryHealth(batIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)));
                data.addProperty("Technology", batIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));
            }
            data.addProperty("BatteryPercent", percentage);
            data.addProperty("Voltage", batIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                data.addProperty("Battery_Property_Current_Now", batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW));
            } else {
                String[] sysFsInfo = getSysFsInfo("/sys/class/power_supply/battery/current_now");
                JsonObject batteryCurrentNow = new JsonObject();
                batteryCurrentNow.addProperty("Path", "/sys/class/power_supply/battery/current_now");
                batteryCurrentNow.addProperty("Current", sysFsInfo[0]);
                batteryCurrentNow.addProperty("Error", sysFsInfo[1]);
                data.add("Current_Now", batteryCurrentNow);
            }
        });
        try {
            synchronized (sensorLock) {
                if (preferenceItem.getSearchDuration() >= 0)
                    sensorLock.wait(preferenceItem.getSearchDuration());
                else
                    sensorLock.wait(5000);
            }
        } catch (InterruptedException e) {
            Log.e("Battery", String.valueOf(e.getMessage()));
        }
        if (extraSysSources != null && preferenceItem.getUseAdditional()) {
            JsonArray extraSrc = new JsonArray();
            for (String path: extraSysSources) {
                JsonObject sysSource = new JsonObject();
                String[] sysFsInfo = getSysFsInfo(path);
                sysSource.addProperty(path, sysFsInfo[0]);
                sysSource.addProperty("Error", sysFsInfo[1]);
                extraSrc.add(sysSource);
            }
            data.add("ExtraSources", extraSrc);
        }
        return data;
    }

    /**
     * Compares EXTRA_PLUGGED exactly against USB, AC and wireless; any other value, such as 0 when
     * unplugged or the -1 default for a missing extra, gives an empty string.
     */
    private String getChargingMode(int plugged) {
        boolean usbCharge = plugged == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = plugged == BatteryManager.BATTERY_PLUGGED_AC;
        boolean wirelessCharge = plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        if (usbCharge)
            return "USB";
        else if(acCharge)
            return "AC";
        else if (wirelessCharge)
            return "WIRELESS";
        else
            return "";
    }

    /**
     * Unrecognised health codes, including the -1 default for a missing extra, map to an empty
     * string.
     */
    private String getBatteryHealth(Integer health) {
        switch (health) {
            case android.os.BatteryManager.BATTERY_HEALTH_COLD: return "COLD";
            case android.os.BatteryManager.BATTERY_HEALTH_DEAD: return "DEAD";
            case android.os.BatteryManager.BATTERY_HEALTH_GOOD: return "GOOD";
            case android.os.BatteryManager.BATTERY_HEALTH_UNKNOWN: return "UNKNOWN";
            case android.os.BatteryManager.BATTERY_HEALTH_OVERHEAT: return "OVERHEAT";
            case android.os.BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE: return "UNSPECIFIED FAILURE";
            case android.os.BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE: return "OVER_VOLTAGE";
            default: return "";
        }
    }
}
