/*
 * Shows the recording entries saved under the app's readout directory in a RecyclerView, filters
 * them by name, and lets the user expand a row to see details parsed from the entry's JSON files,
 * or delete, convert, export or zip and share it. The constructor builds a sorted master list and
 * a displayed list; both hold the same FileItem objects, so the expanded flag is shared between
 * them while deletions must be applied to each list. Each view holder wires its controls to
 * adapter methods, looking up the item by the holder's current adapter position in the displayed
 * list. Deleting, converting and every log dialog need the fragment manager passed to
 * setFragmentManager, so it must be set before those actions run. Zipping runs on its own thread
 * and reports progress through notifications before opening a share chooser.
 */
package org.zenvonor.ui.recyclerAdapters;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Scanner;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.zenvonor.MainActivity;
import org.zenvonor.R;
import org.zenvonor.ZenvoNorApp;
import org.zenvonor.recording.RecordingThread;
import org.zenvonor.ui.dialogs.LogDialog;
import org.zenvonor.ui.dialogs.YesNoDialog;

public class SavedDataRecyclerAdapter extends RecyclerView.Adapter<SavedDataRecyclerAdapter.SavedDataViewHolder> implements Filterable {

    /**
     * Every entry read at construction; filtering always starts from this list and deletions
     * remove from it. Stays empty when the readout directory is missing or cannot be listed.
     */
    private List<FileItem> fullFileList = new ArrayList<>();
    /**
     * The rows currently shown; positions given to onBindViewHolder and read by the holders'
     * listeners index into this list.
     */
    private List<FileItem> searchableFileList = new LinkedList<>();
    /**
     * Used by every dialog this adapter shows; null until setFragmentManager is called.
     */
    private FragmentManager fragmentManager;
    private static final String LOG_TAG = "SAVED_RECYCLER_ADAPTER";
    private final Context context;
    /**
     * Assigned in each view holder's constructor and used by zipFiles to post, update and cancel
     * its notifications.
     */
    private NotificationManagerCompat notificationManager;

    /**
     * Scans the directory once, so entries written later appear only in a newly built adapter.
     */
    public SavedDataRecyclerAdapter(Context context) {
        this.context = context;
        File files = new File(context.getFilesDir(), ZenvoNorApp.KRAKEN_READOUT_DIR);
        // Getting all files in the directory and sorting them
        if (files.exists()) {
            File[] allFiles = files.listFiles();
            if(allFiles != null) {
                for (File file : allFiles) {
                    FileItem item = new FileItem(file);
                    // contains relies on FileItem.equals, which compares name and size, and scans
                    // the linked list item by item.
                    if(!searchableFileList.contains(item)) {
                        searchableFileList.add(item);
                    }
                }
                // List.sort exists only from API 24; below that the rows keep the order listFiles
                // returned, which is unspecified.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    searchableFileList.sort((x, y) -> x.getName().compareToIgnoreCase(y.getName()));
                }
                // A separate list, so the filter can clear and refill the displayed list without
                // losing entries; the FileItem objects inside are shared.
                fullFileList = new ArrayList<>(searchableFileList);
            }
        }
    }

    public void setFragmentManager(FragmentManager manager) {
        fragmentManager = manager;
    }

    @NonNull
    @Override
    public SavedDataViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without attaching to the parent, since RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_saved_data, parent, false);
        return new SavedDataViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull SavedDataViewHolder holder, int position) {
        FileItem item = searchableFileList.get(position);
        holder.fileTitle.setText(item.getName());
        holder.fileSize.setText(item.getSizeString());
        // Details are loaded only for rows whose isExpanded() is true, and the same flag shows
        // the detail layout below.
        if(item.isExpanded()) {
            // Counting reads every data file of the entry, so it runs on a worker thread. The
            // result is posted to the main looper, and this bind is already on the main thread, so
            // the placeholder set below is always shown before the count replaces it.
            new Thread(() -> {
                // Counting in the background and posting the result to the main thread
                String count = String.valueOf(item.getTotalReadouts());
                new Handler(Looper.getMainLooper()).post(() -> {
                    // A holder recycled for another row in the meantime keeps its own count.
                    if (holder.getAdapterPosition() == searchableFileList.indexOf(item)) {
                        holder.totalValues.setText(count);
                    }
                });
            }).start();
            holder.totalValues.setText("counting...");

            // Reading the item names and times parses the entry's JSON files on the main thread
            // each time an expanded row is bound.
            List<String> itemNames = item.getUsedItems();
            holder.fileItemCount.setText(String.valueOf(itemNames.size()));
            // The character class strips '[', ']' and '|' from List.toString, so a list printing
            // as [Accel, Gyro] is shown as "Accel, Gyro".
            holder.usedSources.setText(itemNames.toString().replaceAll("[\\[|\\]]", ""));

            // Both slots stay null when the entry has no usedSensors file, and a TextView shows
            // null as empty text.
            String[] times = item.getUsedTimes();
            holder.startTime.setText(times[0]);
            holder.endTime.setText(times[1]);
        }

        // The detail fields above are written only for expanded items, so a collapsed row just
        // hides the layout and keeps whatever text it held.
        holder.collLayout.setVisibility(!searchableFileList.get(position).isExpanded() ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return searchableFileList.size();
    }


    /**
     * Filter runs performFiltering on a worker thread and publishResults on the UI thread.
     */
    private Filter fileFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<FileItem> filteredList = new ArrayList<>();
            // A null or empty query shows every entry again.
            if(constraint == null || constraint.length() == 0) {
                filteredList.addAll(fullFileList);
            } else {
                // Matching is a case-insensitive substring test on the trimmed query; " Run "
                // becomes "run" and matches both "Run_2" and "morning_run". Locale.ROOT keeps
                // lowercasing independent of the device language.
                String pattern = constraint.toString().toLowerCase(Locale.ROOT).trim();
                for(FileItem item : fullFileList) {
                    if(item.getName().toLowerCase(Locale.ROOT).contains(pattern)) {
                        filteredList.add(item);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = filteredList;
            return results;
        }


        // Collapsing FileItems before displaying them to reset their state
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // toggleExpanded() toggles rather than sets, hence the check before it. Items are
            // shared with fullFileList, so the reset also holds for rows the new filter hides.
            for(FileItem item : searchableFileList) {
                if(item.isExpanded()) {
                    item.toggleExpanded();
                    // The position comes from indexOf, which matches by name and size through
                    // FileItem.equals.
                    notifyItemChanged(searchableFileList.indexOf(item));
                }
            }
            searchableFileList.clear();
            // results.values holds the ArrayList built in performFiltering, hence the raw cast.
            searchableFileList.addAll((List)results.values);
            // The new rows can differ from the old ones in any way, so the whole list is
            // refreshed.
            notifyDataSetChanged();
        }
    };

    /**
     * The same Filter instance is returned each time; a new filter request on it cancels requests
     * that have not yet run.
     */
    @Override
    public Filter getFilter() {
        return fileFilter;
    }


    // Deleting a directory together with all of its contents
    private boolean deleteSubDirs(File dir) {
        if (dir.isDirectory()) {
            // listFiles returns null when a directory cannot be listed, and requireNonNull then
            // throws NullPointerException.
            for (File child : Objects.requireNonNull(dir.listFiles())) {
                if (child.isDirectory()) {
                    if(!deleteSubDirs(child)) {
                        return false;
                    }
                } else {
                    if (!child.delete()) {
                        return false;
                    }
                }
            }
        }
        return dir.delete();
    }

    /**
     * Works on the master list, so entries hidden by the current filter are deleted as well; the
     * emptiness check also reads the master list.
     */
    public void deleteAllFiles() {
        if(fullFileList.isEmpty()) {
            Toast.makeText(context, "There are no files to delete", Toast.LENGTH_SHORT).show();
            return;
        }
        YesNoDialog dialog = new YesNoDialog("Deleting all recordings", "Are you sure you want to delete all recordings?");
        dialog.show(fragmentManager, "Deleting all files");
        dialog.setDialogListener(res -> {
            if(res) {
                // Collects the path of each entry that failed, while result holds only the outcome
                // of the latest entry.
                List<String> deletingError = new LinkedList<>();
                boolean result = true;
                for(FileItem file : fullFileList) {
                    File f = file.getFile();
                    if(f.isDirectory()){
                        result = deleteSubDirs(f);
                        notifyItemRemoved(searchableFileList.indexOf(file));
                    } else {
                        result = f.delete();
                    }
                    if(!result) {
                        deletingError.add(file.getFile().getPath());
                    }
                }
                // Both lists are cleared only when every entry was deleted; otherwise they keep
                // all items and a log dialog lists the paths that failed.
                if(deletingError.isEmpty()) {
                    fullFileList.clear();
                    searchableFileList.clear();
                    Toast.makeText(context, "Successfully deleted all files", Toast.LENGTH_SHORT).show();
                } else {
                    new LogDialog("Error deleting files", deletingError.toString(), "Error deleting these files").show(fragmentManager, null);
                }
                // The whole list is refreshed in both branches.
                this.notifyDataSetChanged();
            }
        });
    }

    // Deleting a single file
    public void deleteFileItem(FileItem itemForDeletion) {
        YesNoDialog dialog = new YesNoDialog("Delete recording", "Are you sure you want to delete the recording: " + itemForDeletion.getName() + "?");
        dialog.show(fragmentManager, "Deleting File");
        dialog.setDialogListener(res -> {
            if (res) {
                // The position is looked up again when the user confirms, because the displayed
                // list may have changed while the dialog was open.
                int pos = searchableFileList.indexOf(itemForDeletion);
                FileItem item = searchableFileList.get(pos);
                File file = item.getFile();
                boolean result = false;
                if (file.isDirectory()) {
                    result = deleteSubDirs(file);
                } else {
                    result = file.delete();
                }
                if (result) {
                    Toast.makeText(context, "Successfully deleted", Toast.LENGTH_SHORT).show();
                    // Removed from both lists so that clearing the filter does not bring the
                    // deleted entry back.
                    searchableFileList.remove(item);
                    fullFileList.remove(item);
                    // Uses the position taken before removal, which is the row that just
                    // disappeared.
                    this.notifyItemRemoved(pos);
                } else {
                    Toast.makeText(context, "Error deleting File", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * After confirmation hands the entry's file to RecordingThread.convertFile and reports the
     * outcome in a toast; the lists and rows are left unchanged.
     */
    public void convertFile(FileItem file) {
        YesNoDialog dialog = new YesNoDialog("Invoke File Conversion?", "Are you sure you want to run file conversion on" + file.getName() + "?\n" +
                "This should have been automatically done after reading in the file.");
        dialog.show(fragmentManager, "Converting File");
        dialog.setDialogListener(res -> {
            if(res) {
                int pos = searchableFileList.indexOf(file);
                FileItem item = searchableFileList.get(pos);
                if(RecordingThread.convertFile(item.getFile(), LOG_TAG)) {
                    Toast.makeText(context, "Successfully converted", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "Error during conversion", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Builds, but does not post, a notification on the app's channel whose tap opens MainActivity;
     * callers add progress or text and build it themselves.
     */
    private NotificationCompat.Builder createNotification(String headline) {
        Intent mainActIntent = new Intent(context, MainActivity.class);

        PendingIntent mainActPend;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mainActPend = PendingIntent.getActivity(
                    context, 0, mainActIntent,
                    PendingIntent.FLAG_IMMUTABLE
            );
        } else {
            mainActPend = PendingIntent.getActivity(
                    context, 0, mainActIntent,
                    PendingIntent.FLAG_IMMUTABLE
            );
        }

        // FOREGROUND_SERVICE_IMMEDIATE asks the system to show the notification at once instead of
        // deferring it as it may for foreground services.
        return new NotificationCompat.Builder(context, ZenvoNorApp.KRAKEN_CHANNEL_ID)
                .setContentTitle(headline)
                .setSmallIcon(R.drawable.ic_baseline_accessibility_24)
                .setContentIntent(mainActPend)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);

    }

    // Reading the files one by one to create an archive
    private void zipFiles(File folder) {
        // The archive is written inside the folder it packs and named after it, so folder run1
        // yields run1/run1.zip; the listing below leaves out names containing ".zip" so the
        // archive is not read into itself.
        File zipOutFile = new File(folder, folder.getName() + ".zip");

        final int oneMegaByte = 1000000;
        final int bufferMultiplier = 50;
        // 50,000,000 bytes in decimal megabytes. One buffer of this size is allocated for
        // each recording file.
        final int bufferSize = oneMegaByte * bufferMultiplier;

        // PRIORITY_MAX applies on devices before Android 8; from then on the channel's importance
        // decides how the notification is shown.
        NotificationCompat.Builder notificationBuilder = createNotification("Zipping data recording").setPriority(NotificationCompat.PRIORITY_MAX);
        try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zipOutFile))){
            File[] recordings = Objects.requireNonNull(folder.listFiles((dir, name) -> !name.contains(".zip")));

            notificationBuilder.setProgress(recordings.length, 0, false)
                    .setOnlyAlertOnce(true)
                    .build();


            // Checking for permissions
            // Without it the archive is still made; only the progress notification is left out.
            if(ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                new Handler(Looper.getMainLooper()).post(() ->
                        Toast.makeText(context, "Missing Notification permission", Toast.LENGTH_SHORT).show());
            } else {
                // Id 4337 marks the progress notification; the same id is used below to update it
                // and to cancel it.
                notificationManager.notify(4337, notificationBuilder.build());
            }

            // Number of recordings already packed; with three recordings the bar goes 0/3, 1/3,
            // 2/3, 3/3.
            int recordingProgress = 0;
            for(File recOut : recordings) {
                // Reading File size to know how many bytes to read per run
                int total = (int)recOut.length();
                // Max Buffer size is 50MB
                ByteBuffer buff = ByteBuffer.allocate(bufferSize);

                try (FileInputStream fIn = new FileInputStream(recOut.getPath())) {
                    // Each entry gets ".json" appended to its file name, so a recording named
                    // Accel is stored as Accel.json.
                    zipOut.putNextEntry(new ZipEntry(recOut.getName() + ".json"));

                    // Reading the files step by step with the buffer, the last run reads the remaining bytes
                    for (int offset = 0; offset <= total; offset += bufferSize) {
                        // For a 120,000,000-byte file the loop runs at offsets 0, 50,000,000 and
                        // 100,000,000, expecting reads of 50,000,000, 50,000,000 and the remainder
                        // 20,000,000.
                        int remainder = total % bufferSize;
                        int read = fIn.read(buff.array(), 0, bufferSize);
                        // Any other short read only shows a log dialog; the bytes that were read
                        // are still written to the archive.
                        if(read != -1 && read != bufferSize && read != remainder)  {
                            new LogDialog.Builder()
                                    .setTitle("Error reading file")
                                    .setLog("Couldn't read whole file\n File " + recOut.getName() + " Might be corrupt")
                                    .build()
                                    .show(fragmentManager, null);
                        }
                        // End of stream returns -1; this happens on the last pass when the size is
                        // an exact multiple of the buffer, such as 100,000,000 bytes, or when the
                        // file is empty.
                        if (read != -1) {
                            zipOut.write(buff.array(), 0, read);
                        }
                        // clear only resets position and limit; the backing array is read into
                        // directly, so the next read overwrites its contents.
                        buff.clear();
                    }
                    // Each entry must be closed before putNextEntry starts the next one.
                    zipOut.closeEntry();
                    recordingProgress++;
                    notificationBuilder
                            .setProgress(recordings.length, recordingProgress, false)
                            .setOnlyAlertOnce(true)
                            .build();
                    notificationManager.notify(4337, notificationBuilder.build());
                }
            }
        } catch (IOException e) {
            // String.valueOf logs "null" when the exception carries no message.
            Log.e(LOG_TAG, String.valueOf(e.getMessage()));
            // An incomplete archive is not offered for sharing.
            notificationManager.cancel(4337);
            return;
        }

        Notification doneNotification = createNotification("Recording Data")
                .setContentText("Processing of Recording finished")
                .setAutoCancel(true)
                .build();
        // The progress notification is replaced by a completion notification under a separate id,
        // which setAutoCancel removes once it is tapped.
        notificationManager.cancel(4337);
        notificationManager.notify(4338, doneNotification);

        // Creating an FileProvider and create an Intent to let the user choose where to send the .zip file
        Uri zipUri = FileProvider.getUriForFile(context, "org.zenvonor", zipOutFile);
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TITLE, "Sending Recording Data");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, zipUri);
        sharingIntent.setType("application/*");
        // The read grant lets the app the user picks open the content URI of the archive.
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent shareIntent = Intent.createChooser(sharingIntent, "");
        // Starting an activity from a Context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(shareIntent);
    }

    /**
     * Copies each plain file of the entry's directory into a folder of the same name under the
     * app's external Documents directory, appending ".json" to each file name. It is called from a
     * click listener, so the copying runs on the UI thread before the final dialog appears.
     */
    private void saveToExternal(FileItem item) {
        final File docDirectory = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        File savingTarget = new File(docDirectory, item.getName());
        // mkdirs also returns false when the folder already exists, and its result is not checked.
        savingTarget.mkdirs();
        // Skipping zip files
        File[] files = Objects.requireNonNull(item.getFile().listFiles((dir, name) -> !name.contains(".zip")));


        int movedFiles = 0;
        for(File file : files) {
            // Subdirectories are skipped; only regular files are copied and counted.
            if(file.isFile()) {
                movedFiles++;
                // 50 megabytes
                int buffSize = 50000000;

                ByteBuffer buff;
                try (FileInputStream stream = new FileInputStream(file)) {
                    int total = (int) file.length();
                    buff = ByteBuffer.allocate(buffSize);

                    File saveFile = new File(savingTarget, file.getName() + ".json");
                    try (FileOutputStream outStream = new FileOutputStream(saveFile.getPath())) {
                        // The same chunked read as in zipFiles: one pass per 50,000,000 bytes, the
                        // last pass taking the remainder or reaching end of stream.
                        for (int offset = 0; offset <= total; offset += buffSize) {
                            int remainder = total % buffSize;
                            int read = stream.read(buff.array(), 0, buffSize);
                            if(read != -1 && read != buffSize && read != remainder)  {
                                new LogDialog.Builder()
                                        .setTitle("Error reading file")
                                        .setLog("Couldn't read whole file\n File " + file.getName() + " Might be corrupt")
                                        .build()
                                        .show(fragmentManager, null);
                            }
                            // Only positive read counts are written, so the -1 of end of stream
                            // writes nothing.
                            if (read > 0) {
                                outStream.write(buff.array(), 0, read);
                            }
                            buff.clear();
                        }
                        Runtime.getRuntime().gc();
                    }
                }
                catch (IOException | SecurityException | OutOfMemoryError e)  {
                    new LogDialog.Builder()
                            .setLog(e.getMessage())
                            .setTitle("Exception on Exporting file")
                            .build()
                            .show(fragmentManager, null);
                }
            }
        }
        new LogDialog.Builder()
                .setTitle("Finished saving to external")
                .setLog("Moved " + movedFiles + " files to external storage.\nPath: " + docDirectory.getPath() + "\n Filename: " + item.getName())
                .build()
                .show(fragmentManager, null);
    }

    /**
     * An inner class, so its listeners reach the adapter's lists and methods directly.
     */
    class SavedDataViewHolder extends RecyclerView.ViewHolder{

        TextView fileSize;
        TextView fileTitle;
        TextView fileItemCount;
        TextView totalValues;
        TextView usedSources;
        TextView startTime;
        TextView endTime;

        ImageView deleteButton;
        ImageView saveExternButton;
        ImageView convertButton;
        ConstraintLayout collLayout;

        public SavedDataViewHolder(@NonNull View itemView) {
            super(itemView);
            // notificationManager is a field of the adapter and is set again by every new holder.
            // zipFiles is reached only from a long click on an existing holder, so the field is
            // set by then.
            notificationManager = NotificationManagerCompat.from(itemView.getContext());

            fileSize = itemView.findViewById(R.id.viewDataFilesize);
            fileTitle = itemView.findViewById(R.id.viewDataFile);
            fileItemCount = itemView.findViewById(R.id.fileItemCount);
            totalValues = itemView.findViewById(R.id.totalReadouts);
            usedSources = itemView.findViewById(R.id.viewDataSensors);
            startTime = itemView.findViewById(R.id.viewDataStartTime);
            endTime = itemView.findViewById(R.id.viewDataEndTime);
            deleteButton = itemView.findViewById(R.id.viewDataDeleteImage);
            saveExternButton = itemView.findViewById(R.id.save_to_external);
            convertButton = itemView.findViewById(R.id.convertFile);
            collLayout = itemView.findViewById(R.id.viewDataCollaplseableLayout);


            // A click flips the row's expanded flag and rebinds that row, which either loads its
            // details or hides them.
            fileTitle.setOnClickListener(v -> {
                FileItem item = searchableFileList.get(getAdapterPosition());
                item.toggleExpanded();

                // getAdapterPosition is read when the click happens, so it reflects rows that
                // moved since the holder was bound.
                notifyItemChanged(getAdapterPosition());
            });

            // Returning true consumes the long press, so the click listener does not also toggle
            // the row.
            fileTitle.setOnLongClickListener(v -> {
                File folder = searchableFileList.get(getAdapterPosition()).getFile();
                new Thread(() -> zipFiles(folder)).start();
                return true;
            });

            // Each button looks up its item at click time and passes it to the matching adapter
            // action.
            deleteButton.setOnClickListener(v -> {
                    deleteFileItem(searchableFileList.get(getAdapterPosition()));
            });

            saveExternButton.setOnClickListener(v -> {
                saveToExternal(searchableFileList.get(getAdapterPosition()));
            });

            convertButton.setOnClickListener(v -> {
                convertFile(searchableFileList.get(getAdapterPosition()));
            });
        }
    }

    /**
     * A snapshot of one directory entry taken at construction; its size and list of children are
     * not refreshed afterwards.
     */
    static class FileItem {
        /**
         * Direct children captured at construction; getUsedTimes and getTotalReadouts iterate over
         * this list.
         */
        private List<File> subFiles = new ArrayList<>();
        private float size;
        /**
         * Because the object is shared by both adapter lists, this flag is the same whichever list
         * the item is reached through.
         */
        private boolean isExpanded = false;

        private final String name;
        private final File file;


        public FileItem(File file) {
            this.file = file;
            // Size is the sum of the direct children's lengths plus this entry's own length().
            // Nested folders add only their own length, not their contents. subFiles stays empty
            // for a plain file or when listing fails.
            if(file.isDirectory() && file.listFiles() != null) {
                subFiles = new ArrayList<>(Arrays.asList(file.listFiles()));
                for(File subFile : subFiles) {
                    size += subFile.length();
                }
            }
            size += file.length();
            this.name = file.getName();
        }

        public float getSize() {
            return size;
        }

        public String getName() {
            return name;
        }

        /**
         * Replaces the computed byte total, which getSizeString and equals then use.
         */
        public void setSize(int size) {
            this.size = size;
        }

        /**
         * Looks for the child named usedSensors and reads its "Started" and "Stopped" values as
         * strings; with no such child both slots stay null.
         */
        public String[] getUsedTimes() {
            String[] times = new String[2];

            for (File usedSensors : subFiles) {
                if (usedSensors.getName().equals("usedSensors")) {
                    JsonObject startAndEndTime = getJsonFromFile(usedSensors);
                    times[0] = startAndEndTime.get("Started").getAsString();
                    times[1] = startAndEndTime.get("Stopped").getAsString();
                }
            }
            return times;
        }

        /**
         * Divides the value by 1,000,000 and formats the result as milliseconds since the Unix
         * epoch, so 1,500,000,000 becomes 1,500 ms; a newline separates date from time.
         */
        private String getTime(Long epoch) {
            Date date = new Date();
            date.setTime(epoch / 1000000);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss.SSS", Locale.getDefault());
            return format.format(date);
        }

        public boolean isExpanded() {
            return isExpanded;
        }

        /**
         * Flips rather than sets the flag, so callers that need a particular state check it first.
         */
        public void toggleExpanded() {
            isExpanded = !isExpanded;
        }

        /**
         * Concatenates the file's lines without separators, which JSON tolerates because line
         * breaks are only whitespace between tokens. An IOException is logged and whatever was
         * read so far is handed to Gson.
         */
        private JsonObject getJsonFromFile(File file) {
            StringBuilder jsonOut = new StringBuilder();
            try (InputStream ip = new FileInputStream(file.getPath());
                 BufferedReader reader = new BufferedReader(new InputStreamReader(ip))) {
                String line = "";

                while ((line = reader.readLine()) != null) {
                    jsonOut.append(line);
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, Objects.requireNonNull(e.getMessage()));
            }
            return new Gson().fromJson(jsonOut.toString(), JsonObject.class);
        }


        // Reading the whole files to count the readouts
        public int getTotalReadouts() {
            // A plain file counts as a single readout.
            if (!file.isDirectory()) {
                return 1;
            }
            int count = 0;
            // This will parse anything except for the .zip files and the usedSensors file
            for (File jsonFile : subFiles) {
                if (jsonFile.getName().contains(".zip")) {
                    continue;
                }
                int tempCount = 0;
                // usedSensors holds metadata rather than readouts, so it is skipped like the
                // archives.
                if (jsonFile.getName().equals("usedSensors")) {
                    continue;
                }
                try {
                    Scanner scanner = new Scanner(jsonFile);
                    // Every token between '}' or ',' delimiters counts once; a file holding
                    // exactly {"a":[1,2,3]} gives the tokens {"a":[1, 2 and 3], so it adds 3.
                    scanner.useDelimiter("[},]");
                    while (scanner.hasNext()) {
                        scanner.next();
                        tempCount++;
                    }
                    scanner.close();
                } catch (FileNotFoundException e) {
                    // A file that cannot be opened is logged and adds 0 to the total.
                    Log.e(LOG_TAG, Objects.requireNonNull(e.getMessage()));
                }
                count += tempCount;
            }
            return count;
        }

        /**
         * Prefers the "Sensors" array in usedSensors and falls back to the top-level keys of a
         * child named Probing; with neither file, or when the entry no longer exists, the list is
         * empty.
         */
        public List<String> getUsedItems() {
            if (file.exists()) {
                List<String> usedItems = new LinkedList<>();
                File usedSourcesFile = new File(file, "usedSensors");
                if (usedSourcesFile.exists()) {
                    JsonObject usedSources = getJsonFromFile(usedSourcesFile);
                    if (usedSources.has("Sensors")) {

                        JsonArray sensors = usedSources.get("Sensors").getAsJsonArray();
                        for (JsonElement usedSensor : sensors) {
                            // Each array element must be a JSON primitive, since getAsString is
                            // called on it.
                            usedItems.add(usedSensor.getAsString());
                        }
                    }
                    // Returns here even when "Sensors" is absent, giving an empty list without
                    // trying Probing.
                    return usedItems;
                } else {
                    File probingFile = new File(file, "Probing");
                    if (probingFile.exists()) {
                        JsonObject jsonFile = getJsonFromFile(probingFile);
                        Set<String> jsonKeys = jsonFile.keySet();

                        usedItems.addAll(jsonKeys);
                        return usedItems;
                    }
                }
            }
            return new LinkedList<>();
        }

        /**
         * Uses decimal units; 2,000,000 bytes gives "2MB" and 1,536,000 bytes gives "1.54MB", and
         * the decimal separator follows the device locale.
         */
        public String getSizeString() {
            String unit;
            int divider;
            if (size >= 1000000000) {
                unit = "GB";
                divider = 1000000000;
            } else if (size >= 1000000) {
                unit = "MB";
                divider = 1000000;
            } else if (size >= 1000) {
                unit = "KB";
                divider = 1000;
            } else {
                unit = "B";
                divider = 1;
            }

            if(size / (float)divider % 1.0 == 0) {
                // The cast applies to size before the division, so 3,000 bytes gives 3000 / 1000 =
                // 3 and "3KB".
                return (int)size / divider + unit;
            } else {
                return String.format(Locale.getDefault(),"%.2f" + unit, size / (float)divider);
            }
        }


        /**
         * Two items are equal when name and size both match; contains, indexOf and remove on the
         * adapter lists depend on this.
         */
        @Override
        public boolean equals(@Nullable Object obj) {
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            FileItem fItem = (FileItem) obj;
            return this.getName().equals(fItem.getName()) && this.getSize() == fItem.getSize();
        }

        /**
         * Sums the lengths of the arrays stored under each key, so {"x":[1,2],"y":[3]} gives 3;
         * every value must be a JSON array.
         */
        public int getTotalCount(JsonObject object) {
            int count = 0;
            Set<String> keys = object.keySet();
            for (String key : keys) {
                count += object.get(key).getAsJsonArray().size();
            }
            return count;
        }

        public File getFile() {
            return this.file;
        }

    }
}
