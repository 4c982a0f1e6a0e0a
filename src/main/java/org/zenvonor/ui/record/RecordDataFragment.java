/*
 * Starts and stops the recording service from two buttons, and leads the user through missing
 * permissions before a recording. A start click first queues a notification permission request
 * where one is needed. It then either starts the service at once when
 * MainActivity.checkPermissions passes, or shows a LogDialog listing the missing permissions. The
 * user's answer leads to starting the service (unless one is already running) or to a YesNoDialog
 * that offers to request the missing permissions. Every request goes through requestPermission,
 * which keeps pendingPermissions as a queue so that only one system prompt is open at a time and
 * the launcher's callback starts the next one.
 */
package org.zenvonor.ui.record;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.zenvonor.MainActivity;
import org.zenvonor.R;
import org.zenvonor.databinding.FragmentRecordDataBinding;
import org.zenvonor.recording.RecordDataService;
import org.zenvonor.ui.dialogs.LogDialog;
import org.zenvonor.ui.dialogs.YesNoDialog;

public class RecordDataFragment extends Fragment {

    /**
     * Holds the view binding created in onCreateView; only its root view is used, and child views
     * are looked up by id.
     */
    private FragmentRecordDataBinding binding;
    public static RecordDataFragment newInstance() {
        return new RecordDataFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        this.binding = FragmentRecordDataBinding.inflate(inflater, container, false);
        View root = binding.getRoot();
        root.findViewById(R.id.startDataRecording).setOnClickListener(view ->{
            // The notification permission is requested at runtime only from Android 13 on; the
            // request is queued, and the code below goes on without waiting for the answer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && ActivityCompat.checkSelfPermission(root.getContext(), android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED)
                requestPermission(Manifest.permission.POST_NOTIFICATIONS);
            // When checkPermissions passes, the service starts directly without any dialog.
            if (MainActivity.checkPermissions(root.getContext())) {
                Intent intent = new Intent(getContext(), RecordDataService.class);
                // From Android 8 on, the service is started with startForegroundService; below
                // that, plain startService is used.
                if (Build.VERSION.SDK_INT <  Build.VERSION_CODES.O)
                    root.getContext().startService(intent);
                else
                    root.getContext().startForegroundService(intent);

            }else {
			    // Example of the missing-permission list: an array of A and B prints as "[A, B]",
			    // and the replaces turn it into "A", a newline and " B", so each permission gets
			    // its own line.
			    LogDialog logDialog = new LogDialog.Builder()
                        .setTitle("Start Recording?")
                        .setLog("You are about to start a recording.\n" +
                                "Depending on your SDK version, some permissions might appear not being granted, even though you do not need them." +
                                " You can safely ignore this message and continue recording." +
                                " If no data appears in your recording, " +
                                "please check the list of permissions below and verify the necessity manually.\n\n" +
                                "Do you want to continue?\n\n" +
                                        Arrays.toString(MainActivity.getMissingPermissions(requireContext())).replace(",", "\n").replace("[", "").replace("]", ""))
                        .setNegBtnTxt("Cancel")
                        .setPosBtnTxt("Yes")
                        .build();
                // show only schedules the fragment transaction, so the listener set on the next
                // line is in place before onCreateDialog builds the Yes and Cancel buttons.
                logDialog.show(getParentFragmentManager(), null);
                logDialog.setDialogListener((LogDialog.LogDialogListener) memorizedChoice -> {
                   // On Yes, the running services are checked for RecordDataService by comparing
                   // class names before a new one is started.
                   if (memorizedChoice) {
                       ActivityManager manager = (ActivityManager) root.getContext().getSystemService(Context.ACTIVITY_SERVICE);
                       for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {

                            if (info.service.getClassName().equals(RecordDataService.class.getName())) {
                                Log.d(RecordDataFragment.class.getName(),"Service already running");
                                LogDialog alreadyRunningDialog = new LogDialog.Builder()
                                        .setTitle("Recording already running!")
                                        .setLog("Please stop recording before starting a new one.")
                                        .setNegBtnTxt("Cancel")
                                        .setPosBtnTxt("Okay")
                                        .build();
                                alreadyRunningDialog.show(getParentFragmentManager(),null);
                                // Returns from the listener so that no second start is made while
                                // a recording is running.
                                return;
                            }
                        }
                       Intent intent = new Intent(getContext(), RecordDataService.class);
                       if (Build.VERSION.SDK_INT <  Build.VERSION_CODES.O)
                           root.getContext().startService(intent);
                       else
                           root.getContext().startForegroundService(intent);
                   }else {
                       // On Cancel, the user is offered the chance to request the missing
                       // permissions instead of starting.
                       YesNoDialog yesNoDialog = new YesNoDialog("Canceled recording",
                               "You canceled the start of the recording." +
                                       " If you wish to grant eventually missing permissions, you can do this now" +
                                       " and will be prompted with the permission dialog.\n" +
                                       "You might need to grant permissions from dialog explicitly, due to some bugs in looping over perm listDo you wish to grant permissions?");
                       yesNoDialog.show(getParentFragmentManager(),null);
                       yesNoDialog.setDialogListener(grantChoice -> {
                           if (grantChoice) {
                               // Non-location permissions are handled first, with one request per
                               // missing permission, each asked after the one before is answered.
                               for (String permission : MainActivity.getRequiredPermissions(root.getContext())) {
                                   // Permissions that are already granted are skipped, so only
                                   // missing ones are queued.
                                   if (ContextCompat.checkSelfPermission(root.getContext(), permission)
                                           != PackageManager.PERMISSION_GRANTED) {
                                       // location permissions are requested separately below
                                       if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION) || permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                           continue;
                                       }
                                       // When the system says a rationale should be shown, a
                                       // YesNoDialog whose text is the permission name asks first;
                                       // only a yes queues the request, and a no shows a Denied
                                       // Permission notice.
                                       if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), permission)) {
                                            YesNoDialog permissionDialog=new YesNoDialog("Asking for permission",permission);
                                            permissionDialog.show(getParentFragmentManager(),null);
                                            permissionDialog.setDialogListener(askAgainChoice -> {
                                                if (askAgainChoice) {
                                                    requestPermission(permission);
                                                } else {
                                                    LogDialog dialog = new LogDialog.Builder()
                                                            .setTitle("Denied Permission")
                                                            .setLog("You denied a required permission. Please refer to manual")
                                                            .setNegBtnTxt("")
                                                            .setPosBtnTxt("Okay")
                                                            .build();
                                                    dialog.show(getParentFragmentManager(), null);
                                                }
                                            });
                                        }else {
                                           // Without a rationale the request is queued directly;
                                           // several missing permissions queue up here and are
                                           // asked one after another.
                                           requestPermission(permission);
                                        }
                                   }
                                 }

                               // Coarse location is queued before fine location, and background
                               // location comes last, so the foreground ones are asked before the
                               // background one.
                               if (ContextCompat.checkSelfPermission(root.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                                       != PackageManager.PERMISSION_GRANTED) {
                                   requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
                               }
                               if (ContextCompat.checkSelfPermission(root.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                                       != PackageManager.PERMISSION_GRANTED) {
                                   requestPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                               }
                               // Background location is a separate runtime permission only from
                               // Android 10 on.
                               if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(root.getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                                       != PackageManager.PERMISSION_GRANTED) {
                                   requestPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                               }
                           }
                       });
                   }
                });
            }
        });
        // Stop needs no permission check and no dialog; it simply asks the system to stop the
        // service.
        root.findViewById(R.id.stopDataRecording).setOnClickListener( view -> {
            Intent intent = new Intent(getContext(), RecordDataService.class);
            root.getContext().stopService(intent);
        });
        return root;
    }

    /**
     * Permissions waiting to be asked for. The system handles one request at a time, so the head
     * is the one being asked and the next is launched when its answer arrives.
     */
    private final Deque<String> pendingPermissions = new ArrayDeque<>();

    /**
     * Registered in a field initializer because registration must happen before the fragment is
     * created. The result itself is ignored, and each click on start checks the permissions again.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // Removes the head, which is the permission just answered, then launches the next
                // one if there is one. Example: with A, B and C queued, A is launched at once, its
                // answer removes A and launches B, B's answer launches C, and C's answer empties
                // the queue.
                pendingPermissions.poll();
                if (!pendingPermissions.isEmpty()) {
                    this.requestPermissionLauncher.launch(pendingPermissions.peek());
                }
            });

    /**
     * A request launches at once only when the queue was empty before adding; otherwise it waits
     * for the callback. Duplicates are not filtered, so a permission queued twice is asked twice.
     */
    private void requestPermission(String permission) {
        pendingPermissions.add(permission);
        if (pendingPermissions.size() == 1) {
            requestPermissionLauncher.launch(permission);
        }
    }
    /**
     * Nothing beyond the default setup happens here; the permission launcher is already registered
     * by its field initializer.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
