/*
 * Holds the state that several screens share. Each fragment gets the same instance through
 * ViewModelProvider on the activity, so a value set by one screen is seen by the others. All
 * fields start null and change only through the setters. The getters return the stored references
 * themselves, so any change to a returned list or item is seen by every screen.
 */
package org.zenvonor.ui;

import android.content.SharedPreferences;

import androidx.lifecycle.ViewModel;

import java.io.File;
import java.util.List;

import org.zenvonor.sensor.KrakenSensor;
import org.zenvonor.sensor.ZenvoNorManager;

/**
 * What MainActivity shares with its screens: the manager, the preferences, the sensors with their
 * items and the saved sensor settings.
 */
public class SharedKrakenViewModel extends ViewModel {
    private ZenvoNorManager zenvoNorManager;
    private SharedPreferences sharedPreferences;
    /**
     * Replaced as a whole by SavedSettingsFragment after a load, while SensorSettingsFragment
     * edits the items inside it in place.
     */
    private List<KrakenSensor> zenvoNorList;
    /**
     * SavedSettingsFragment maps list positions straight onto the order of this list.
     */
    private List<File> savedSensorSettings;

    public ZenvoNorManager getZenvoNorManager() {
        return zenvoNorManager;
    }

    public void setZenvoNorManager(ZenvoNorManager zenvoNorManager) {
        this.zenvoNorManager = zenvoNorManager;
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public void setSharedPreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    public List<KrakenSensor> getZenvoNorList() {
        return zenvoNorList;
    }

    public void setZenvoNorList(List<KrakenSensor> zenvoNorList) {
        this.zenvoNorList = zenvoNorList;
    }

    public List<File> getSavedSensorSettings() {
        return savedSensorSettings;
    }

    public void setSavedSensorSettings(List<File> savedSensorSettings) {
        this.savedSensorSettings = savedSensorSettings;
    }
}
