/*
 * Boots the app's single activity. On first launch it seeds the preference file with one JSON
 * entry per distinct available sensor, plus default general settings. It then hands the sensor
 * manager, the preferences, the sensor list read back from them and the config directory's files
 * to a shared view model that the navigation screens use. Finally it wires the bottom navigation
 * bar to the navigation controller with slide animations. Static helpers reset the preferences the
 * same way and compare the permissions the package requests with those the system has granted.
 */
package org.zenvonor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.zenvonor.databinding.ActivityMainBinding;
import org.zenvonor.sensor.KrakenSensor;
import org.zenvonor.sensor.ZenvoNorManager;
import org.zenvonor.ui.SharedKrakenViewModel;
import org.zenvonor.ui.settings.GeneralPreferenceItem;
import org.zenvonor.ui.settings.SensorPreferenceItem;

/**
 * Represents the Mainactivity of the Zenvonor application
 * Initializes the settings for the app
 * Initializes the whole application Layout
 * Needs all necessary permissions in order to be able to access all Sensors
 */
public class MainActivity extends AppCompatActivity {

    private ActivityMainBinding binding;
    /**
     * Public so other code can reach the manager through the activity; it is created first in
     * onCreate because both initSettings and the view model need it.
     */
    public ZenvoNorManager zenvoNorManager;
    private SharedKrakenViewModel sharedKrakenViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        zenvoNorManager = new ZenvoNorManager(getApplicationContext());

        binding = ActivityMainBinding.inflate(getLayoutInflater());

        sharedKrakenViewModel = new ViewModelProvider(this).get(SharedKrakenViewModel.class);

        SharedPreferences sharedPreferences = getSharedPreferences(ZenvoNorApp.KRAKEN_PREFS, Context.MODE_PRIVATE);

        // An empty preference file marks a first start. initSettings must run before
        // getSensorsFromPref below; apply() updates the in-memory preferences at once, so the list
        // is read from the fresh entries.
        if (sharedPreferences.getAll().isEmpty()) {
            initSettings();
        }

        sharedKrakenViewModel.setZenvoNorManager(zenvoNorManager);
        sharedKrakenViewModel.setSharedPreferences(sharedPreferences);
        sharedKrakenViewModel.setZenvoNorList(zenvoNorManager.getSensorsFromPref(sharedPreferences));

        // Same directory that ZenvoNorApp.CONFIG_PATH points at; a failed mkdir is only logged and
        // startup continues.
        File configDir = new File(getFilesDir(), ZenvoNorApp.KRAKEN_CONFIG_DIR);
        if(!configDir.exists()) {
            if(!configDir.mkdir()) {
                Log.e("INIT MAIN", "Could not create config dir");

            }
        }

        // Arrays.asList gives a fixed-size list over the directory listing taken now, so files
        // saved later are not in it.
        List<File> savedSettings = Arrays.asList(Objects.requireNonNull(configDir.listFiles()));
        sharedKrakenViewModel.setSavedSensorSettings(savedSettings);


        // The content view must be set before findNavController, which looks up the nav host
        // fragment in the inflated layout.
        setContentView(binding.getRoot());

        BottomNavigationView navView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_home, R.id.navigation_settings, R.id.navigation_viewData)
                .build();
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment_activity_main);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(binding.navView, navController);

        // Replaces the listener that setupWithNavController installed, so taps go through this
        // one. It navigates only when the tapped item differs from the current destination, so
        // reselecting a tab does not push another copy. It returns true in both cases so the item
        // stays shown as selected.
        navView.setOnItemSelectedListener(item -> {
            if (Objects.requireNonNull(navController.getCurrentDestination()).getId() != item.getItemId()) {
                navController.navigate(item.getItemId(), null, new NavOptions.Builder()
                        .setEnterAnim(R.anim.slide_in_right_slow)
                        .setExitAnim(R.anim.fade_out_slide_left)
                        .setPopEnterAnim(R.anim.fade_in_slide_left)
                        .setPopExitAnim(R.anim.fade_out_slide_right)
                        .build());
                return true;
            }
            return  true;
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation is delegated to the same navigation controller, which returns false when
        // it cannot navigate up.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment_activity_main);
        return navController.navigateUp();
    }

    /**
     * Method is called on first start of the application
     * It adds all available single sensors of the device to the settings
     * It initializes some general settings
     */
    public void initSettings() {
        SharedPreferences sharedPreferences = getSharedPreferences(ZenvoNorApp.KRAKEN_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // JsonArray.contains compares elements by structure, so sensors sharing name and type
        // yield one entry; for instance three sensors where two share name and type store two
        // objects under Sensors.
        JsonArray allSensors = new JsonArray();
        for (KrakenSensor krakenSensor : zenvoNorManager.getAllAvailableSensors()) {
            SensorPreferenceItem sensorPreferenceItem = new SensorPreferenceItem.SensorPreferenceBuilder(krakenSensor.getSensorName(), krakenSensor.getType()).build();
            if (!allSensors.contains(sensorPreferenceItem.toJsonObject())) {
                allSensors.add(sensorPreferenceItem.toJsonObject());
            }
        }
        // Both entries are stored as JSON strings; here the general item is serialized field by
        // field with Gson.
        editor.putString("Sensors", new Gson().toJson(allSensors));

        GeneralPreferenceItem generalPreferenceItem = new GeneralPreferenceItem.GeneralPreferenceItemBuilder().build();
        editor.putString("General", new Gson().toJson(generalPreferenceItem));

        editor.apply();
    }

    /**
     * Resets the given preferences in place: clear() is applied before the new puts on commit, so
     * every other key is dropped, and the same object is returned.
     */
    public static SharedPreferences initSettings(SharedPreferences sharedPreferences, ZenvoNorManager manager) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.clear();

        JsonArray allSensors = new JsonArray();
        for (KrakenSensor krakenSensor : manager.getAllAvailableSensors()) {
            SensorPreferenceItem sensorPreferenceItem = new SensorPreferenceItem.SensorPreferenceBuilder(krakenSensor.getSensorName(), krakenSensor.getType()).build();
            if (!allSensors.contains(sensorPreferenceItem.toJsonObject())) {
                allSensors.add(sensorPreferenceItem.toJsonObject());
            }
        }

        GeneralPreferenceItem generalPreferenceItem = new GeneralPreferenceItem.GeneralPreferenceItemBuilder().build();

        editor.putString("Sensors", new Gson().toJson(allSensors));
        // Unlike the instance method, General is written from the item's toString(), so its stored
        // format follows that method rather than Gson.
        editor.putString("General", generalPreferenceItem.toString());

        editor.apply();

        return sharedPreferences;
    }

    private String[] getRequiredPermissions() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    ZenvoNorApp.KRAKEN_PACKAGE_NAME,
                    PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(MainActivity.class.getSimpleName(), e.getMessage());
            return new String[0];
        }
    }

    /**
     * Reads the permissions declared for the package named by ZenvoNorApp.KRAKEN_PACKAGE_NAME; if
     * that package is not found it logs and returns an empty array.
     */
    public static String[] getRequiredPermissions(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    ZenvoNorApp.KRAKEN_PACKAGE_NAME,
                    PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(MainActivity.class.getSimpleName(), e.getMessage());
            return new String[0];
        }
    }

    /**
     * Stops at the first permission not granted; with no requested permissions it returns true.
     */
    public static boolean checkPermissions(Context context) {
        for (String permission : getRequiredPermissions(context)) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps the requested order: if A, B and C are requested and only B is granted, it returns A
     * and C. It relies on the package's grant flags rather than checkSelfPermission.
     */
    public static String[] getMissingPermissions(Context context) {
        String[] requiredPermissions = getRequiredPermissions(context);
        List<String> grantedPermissions = getGrantedPermissions(context);
        List<String> missingPermissions = new LinkedList<>();
        for (String permission : requiredPermissions) {
            if (!grantedPermissions.contains(permission)) {
                missingPermissions.add(permission);
            }
        }
        return missingPermissions.toArray(new String[0]);
    }

    /**
     * Returns the granted permissions for the Zenvonor application
     *
     * @return the granted permissions for this app
     */
    public static List<String> getGrantedPermissions(Context context) {
        List<String> ret = new LinkedList<>();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    ZenvoNorApp.KRAKEN_PACKAGE_NAME,
                    PackageManager.GET_PERMISSIONS);
            // requestedPermissions and requestedPermissionsFlags are parallel arrays, so index i
            // pairs a name with its flags, from which the GRANTED bit is masked out. A lookup
            // failure leaves the list empty.
            for (int i = 0; i < info.requestedPermissions.length; i++) {
                if ((info.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED)
                        == PackageInfo.REQUESTED_PERMISSION_GRANTED) {
                    ret.add(info.requestedPermissions[i]);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
