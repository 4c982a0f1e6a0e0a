/*
 * Exercises the saved-data screen against recordings written straight into the app's files folder.
 * Each test starts from two timestamp-named recording folders, each holding a usedSensors summary
 * and an unconverted Light file. It then opens the screen through the navigation buttons and keeps
 * the list view. Helpers lay the list out at a fixed size to reach its rows and answer the latest
 * dialog, idling the main looper around each step so posted work runs. Background work such as
 * counting and filtering is polled with waitFor. The last test calls the adapter's FileItem
 * directly to pin its size, readout and item rules.
 */
package org.zenvonor.ui.recyclerAdapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zenvonor.Device.app;
import static org.zenvonor.Device.click;
import static org.zenvonor.Device.waitFor;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import org.zenvonor.Device;
import org.zenvonor.MainActivity;
import org.zenvonor.R;

@RunWith(RobolectricTestRunner.class)
public class SavedDataTest {
    /**
     * Used both as folder names and as Started times. recording() turns ":00:00" into ":05:00" for
     * Stopped, so FIRST stops five minutes later, while SECOND lacks that substring and stops at
     * its own start.
     */
    private static final String FIRST = "2026-01-05T10:00:00";
    private static final String SECOND = "2026-02-07T11:30:00";
    /** An own file as the recording leaves it before conversion. */
    private static final String UNCONVERTED = "{\"Light\": {\"SensorInfo\": {\"Name\":\"Light\"}, \"readOuts\": [{\"Values\":\"[1.0]\"},{\"Values\":\"[2.0]\"},";

    private MainActivity activity;
    /**
     * The saved-data list, whose adapter count shrinks when a search filter or a deletion removes
     * entries.
     */
    private RecyclerView list;

    /**
     * Root folder the screen lists; tests check its children to see what deletion left behind.
     */
    private static File readOuts() {
        return new File(app().getFilesDir(), "readOuts");
    }

    /**
     * Parent folders are made first, so a new recording folder needs no separate step. The stream
     * truncates, which lets fileItemRules rewrite the same file at different sizes.
     */
    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The summary names Light and Battery, but only a Light file is written, so each folder holds
     * exactly two files.
     */
    private static File recording(String name) throws IOException {
        File folder = new File(readOuts(), name);
        write(new File(folder, "usedSensors"), "{\"Started\":\"" + name + "\",\"Stopped\":\"" + name.replace(":00:00", ":05:00")
                + "\",\"Sensors\":[\"Light\",\"Battery\"]}");
        write(new File(folder, "Light"), UNCONVERTED);
        return folder;
    }

    /**
     * Recordings must exist before Device.start so the list finds them on opening. They are
     * written SECOND first, yet the tests expect FIRST at position 0.
     */
    @Before
    public void openSavedData() throws IOException {
        recording(SECOND);
        recording(FIRST);
        Device.grantAllPermissions();
        activity = Device.start();
        click(activity, R.id.navigation_viewData);
        click(activity, R.id.viewDataButtonSavedData);
        list = activity.findViewById(R.id.savedDataRecycler);
    }

    /**
     * Idles first so pending updates reach the adapter, then measures and lays out the list at
     * 1080 by 4000 pixels so the recycler binds its holders. Without a layout pass,
     * findViewHolderForAdapterPosition returns null. Calling this again after a click picks up the
     * rebound row.
     */
    private View row(int position) {
        Device.idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Idles so the dialog is showing, presses one of its buttons, then idles again so work posted
     * by the button finishes before assertions run.
     */
    private static AlertDialog answer(int button) {
        Device.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        Device.idle();
        return dialog;
    }

    /**
     * Rows start collapsed. Clicking the name expands the row and fills in details from
     * usedSensors, while the readout total reads "counting..." until background counting ends.
     */
    @Test
    public void listsExpandsAndSearchesRecordings() throws Exception {
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(FIRST, text(row(0), R.id.viewDataFile));
        assertEquals(View.GONE, row(0).findViewById(R.id.viewDataCollaplseableLayout).getVisibility());

        row(0).findViewById(R.id.viewDataFile).performClick();
        View expanded = row(0);
        assertEquals(View.VISIBLE, expanded.findViewById(R.id.viewDataCollaplseableLayout).getVisibility());
        assertEquals("2", text(expanded, R.id.fileItemCount));
        assertEquals("Light, Battery", text(expanded, R.id.viewDataSensors));
        assertEquals(FIRST, text(expanded, R.id.viewDataStartTime));
        // FIRST's Stopped value from recording(), with ":00:00" replaced by ":05:00".
        assertEquals("2026-01-05T10:05:00", text(expanded, R.id.viewDataEndTime));
        // row(0) is called on each poll, so every check re-lays out the list and sees the rebound
        // text.
        waitFor(() -> !text(row(0), R.id.totalReadouts).equals("counting..."));
        assertEquals("6", text(row(0), R.id.totalReadouts));

        ((EditText) activity.findViewById(R.id.savedDataSearch)).setText(" 02-07 ");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(SECOND, text(row(0), R.id.viewDataFile));
        ((EditText) activity.findViewById(R.id.savedDataSearch)).setText("");
        waitFor(() -> list.getAdapter().getItemCount() == 2);
    }

    /**
     * row(1) is SECOND. The negative button leaves both folders, while the positive one removes
     * SECOND from disk and from the adapter.
     */
    @Test
    public void deletesOneThenAll() {
        row(1).findViewById(R.id.viewDataDeleteImage).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, readOuts().list().length);
        row(1).findViewById(R.id.viewDataDeleteImage).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(FIRST), Arrays.asList(readOuts().list()));
        assertEquals(1, list.getAdapter().getItemCount());

        // Delete-all asks for confirmation and empties both disk and list. With nothing left, a
        // second press shows a toast instead of a dialog.
        click(activity, R.id.savedDataDeleteAll);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, readOuts().list().length);
        assertEquals(0, list.getAdapter().getItemCount());
        click(activity, R.id.savedDataDeleteAll);
        assertEquals("There are no files to delete", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAllReportsWhatItCouldNotDelete() throws IOException {
        // the first recording vanishes behind the app's back, so deleting it fails
        Files.delete(new File(readOuts(), FIRST + "/Light").toPath());
        Files.delete(new File(readOuts(), FIRST + "/usedSensors").toPath());
        // Files.delete removes only an empty folder, so both of FIRST's files are deleted before
        // the folder itself.
        Files.delete(new File(readOuts(), FIRST).toPath());
        click(activity, R.id.savedDataDeleteAll);
        answer(DialogInterface.BUTTON_POSITIVE);
        // SECOND is still deleted, so the folder ends empty while the error dialog names FIRST.
        assertEquals(0, readOuts().list().length);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Error deleting these files", ((TextView) error.findViewById(R.id.logTitle)).getText().toString());
        assertTrue(((TextView) error.findViewById(R.id.logMessage)).getText().toString().contains(FIRST));
    }

    /**
     * After conversion of FIRST is confirmed, its Light file parses as JSON and keeps both
     * readouts. It also gains a RecordingErrors entry recording the manual call, and usedSensors
     * still ends with its closing "]}".
     */
    @Test
    public void convertsAnUnconvertedRecording() throws Exception {
        row(0).findViewById(R.id.convertFile).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Successfully converted", ShadowToast.getTextOfLatestToast());
        JsonObject light = JsonParser.parseString(read(new File(readOuts(), FIRST + "/Light"))).getAsJsonObject().getAsJsonObject("Light");
        assertEquals(2, light.getAsJsonArray("readOuts").size());
        assertEquals("[\"Called from manual conversion\"]", light.getAsJsonObject("RecordingErrors").get("Errors").toString());
        assertTrue(read(new File(readOuts(), FIRST + "/usedSensors")).endsWith("]}"));
    }

    /**
     * A long click on SECOND zips its folder into a zip named after it inside that folder, then
     * starts a chooser wrapping an ACTION_SEND. The stream is a content URI whose last segments
     * are the encoded folder and zip names. The read-grant flag lets the receiving app open it.
     */
    @Test
    public void longPressZipsAndShares() throws Exception {
        assertTrue(row(1).findViewById(R.id.viewDataFile).performLongClick());
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri zip = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://org.zenvonor/readOuts/" + Uri.encode(SECOND) + "/" + Uri.encode(SECOND + ".zip"), zip.toString());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Each file is stored under its name plus ".json" with its bytes unchanged, so Light.json
        // still holds the unconverted text.
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(new File(readOuts(), SECOND + "/" + SECOND + ".zip")))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.add(entry.getName());
                if (entry.getName().equals("Light.json")) {
                    assertEquals(UNCONVERTED, new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        // A null comparator sorts by natural order, so the check does not depend on the order in
        // which entries were written.
        entries.sort(null);
        assertEquals(Arrays.asList("Light.json", "usedSensors.json"), entries);

        // without the notification permission the recording is zipped and shared all the same
        shadowOf(app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(row(0).findViewById(R.id.viewDataFile).performLongClick());
        // getNextStartedActivity already took the first chooser, so peek returns null until the
        // second share starts.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(new File(readOuts(), FIRST + "/" + FIRST + ".zip").exists());
        assertEquals("Missing Notification permission", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The copies are checked before idling, so the click itself copies each file into the external
     * Documents folder under the recording's name with ".json" added. Only the result dialog needs
     * the looper run.
     */
    @Test
    public void savesCopiesToExternalDocuments() throws Exception {
        row(0).findViewById(R.id.save_to_external).performClick();
        File copies = new File(app().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), FIRST);
        assertEquals(UNCONVERTED, read(new File(copies, "Light.json")));
        assertTrue(new File(copies, "usedSensors.json").exists());
        Device.idle();
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) done.findViewById(R.id.logMessage)).getText().toString().startsWith("Moved 2 files"));
    }

    /**
     * Sizes step by 1000, not 1024. 500 bytes gives "500B", 1500 bytes gives 1500/1000 with two
     * decimals as "1.50KB", and 2,000,000 bytes gives "2MB" with no decimals.
     */
    @Test
    public void fileItemRules() throws Exception {
        File small = new File(readOuts(), "small");
        write(small, new String(new char[500]).replace('\0', 'x'));
        assertEquals("500B", new SavedDataRecyclerAdapter.FileItem(small).getSizeString());
        write(small, new String(new char[1500]).replace('\0', 'x'));
        assertEquals("1.50KB", new SavedDataRecyclerAdapter.FileItem(small).getSizeString());
        write(small, new String(new char[2000000]).replace('\0', 'x'));
        assertEquals("2MB", new SavedDataRecyclerAdapter.FileItem(small).getSizeString());
        // A single file filled with x counts as one readout.
        assertEquals(1, new SavedDataRecyclerAdapter.FileItem(small).getTotalReadouts());
        // a plain file has no start and end
        assertEquals(Arrays.asList(null, null), Arrays.asList(new SavedDataRecyclerAdapter.FileItem(small).getUsedTimes()));

        // a zip and usedSensors are not counted
        File folder = new File(readOuts(), FIRST);
        // Although its text looks like three objects, the zip leaves FIRST's total at 6, the same
        // as the list showed.
        write(new File(folder, FIRST + ".zip"), "{},{},{}");
        assertEquals(6, new SavedDataRecyclerAdapter.FileItem(folder).getTotalReadouts());

        // without usedSensors the keys of a Probing file name the items, else there are none
        File probe = new File(readOuts(), "probe");
        // The two top-level keys of Probing become the items, in order.
        write(new File(probe, "Probing"), "{\"Light\":{},\"Battery\":{}}");
        assertEquals(Arrays.asList("Light", "Battery"), new SavedDataRecyclerAdapter.FileItem(probe).getUsedItems());
        assertTrue(new File(probe, "Probing").delete());
        assertTrue(new SavedDataRecyclerAdapter.FileItem(probe).getUsedItems().isEmpty());
        // FIRST keeps its usedSensors file, so its items come from there and are not empty.
        assertFalse(new SavedDataRecyclerAdapter.FileItem(folder).getUsedItems().isEmpty());
    }
}
