/*
 * Robolectric tests of ScanActivity's recovery flow on Robolectric's external storage. A scan
 * covers the gallery cache folder and the thumbnail path the media provider reports, then lists
 * what it found with checkboxes. The tests also cover cancelling, restoring checked ranges into
 * RestoredFiles, and leaving through a confirmation dialog. Media, registered under
 * MediaStore.AUTHORITY, answers every query with one DATA column holding the configured thumbnail
 * path, and a set latch makes that query block so the scan stays running. write builds files of
 * filler bytes with JPEG start markers at chosen offsets, and the tests compare the start and end
 * offsets reported for each marker.
 */
package com.ralrelio.restorefiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrelio.restorefiles.model.ScanItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    /** The media provider as Android's own answers: the first thumbnail's data path. A held query keeps a scan running. */
    public static class Media extends ContentProvider {
        static String thumbnail;
        static CountDownLatch hold;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            try {
                // Blocks the scan's query until the latch opens. The tests never open it, so a
                // held scan gets past here only through an interrupt, after which the query
                // returns null.
                if (hold != null) hold.await();
            } catch (InterruptedException e) {
                return null;
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            // Without a path the cursor has no rows, so the scan finds no thumbnail.
            if (thumbnail != null) cursor.addRow(new Object[]{thumbnail});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private final File external = Environment.getExternalStorageDirectory();
    private final File cache = new File(external, "Android/data/com.android.gallery3d/cache");
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        // Media's statics belong to no test instance, so they are reset here.
        Host.newProcess();
        Media.thumbnail = null;
        Media.hold = null;
        // Registers Media under MediaStore's authority, so the app's media queries reach it.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Writes size bytes with a JPEG start marker at each offset; returns them. */
    private static byte[] write(File file, int size, int... markers) throws Exception {
        byte[] data = new byte[size];
        // The 0x11 filler never forms the marker, which needs 0xFF bytes. A marker at offset m
        // fills bytes m to m+2, so m must be at most size - 3.
        Arrays.fill(data, (byte) 0x11);
        for (int marker : markers) {
            data[marker] = (byte) 0xFF;
            data[marker + 1] = (byte) 0xD8;
            data[marker + 2] = (byte) 0xFF;
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return data;
    }

    /** Opens MainActivity, presses Start and opens the ScanActivity it asked for. */
    private static ScanActivity startScan() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btnStart).performClick();
        // Passing MainActivity's intent gives ScanActivity whatever extras Start put in it.
        return Robolectric.buildActivity(ScanActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static String text(ScanActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitForScan(ScanActivity activity) throws Exception {
        // The cancel button is hidden once a scan ends, whether finished or canceled, and that
        // marks the end.
        Host.until(() -> activity.findViewById(R.id.cancel_scan).getVisibility() != View.VISIBLE);
    }

    private static View item(ScanActivity activity, int position, int id) {
        RecyclerView list = activity.findViewById(R.id.scan_result_list);
        // The holder is null for a position that is not laid out; the tests expect positions 0 to
        // 3 to be laid out.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** Whether this process holds the file open: Linux lists each open descriptor in /proc/self/fd. */
    private static boolean isOpen(File file) throws Exception {
        // Each entry in /proc/self/fd is a link, and its canonical file is the file it points to.
        for (File fd : new File("/proc/self/fd").listFiles())
            if (fd.getCanonicalFile().equals(file.getCanonicalFile())) return true;
        return false;
    }

    @Test
    public void scanFindsEachMarkerInCacheAndThumbnailFolders() throws Exception {
        // The blob is 2098152 bytes with markers at 100, 5000 and 1048574. Each range runs from
        // its marker to the next marker or to the end, which gives the three blob ranges asserted
        // below. The last marker's three bytes straddle offset 1048576.
        write(new File(cache, "a/blob"), 2 * 1048576 + 1000, 100, 5000, 1048574);
        File thumbnail = new File(external, "DCIM/.thumbnails/1.jpg");
        thumbnail.getParentFile().mkdirs();
        // A real 8×8 JPEG, so the list can decode an image for it; its range is the whole file.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", thumbnail);
        Media.thumbnail = thumbnail.getPath();

        ScanActivity activity = startScan();
        waitForScan(activity);
        assertEquals("Scan finished", text(activity, R.id.scanning));
        assertEquals("4 files found", text(activity, R.id.nb_files_found));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.scan_progress).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adViewScan).getVisibility());

        List<String> ranges = new ArrayList<>();
        // Checking all four makes getCheckedItems return them in list order, as asserted.
        for (int i = 0; i < 4; i++) item(activity, i, R.id.checkItem).performClick();
        for (ScanItem found : activity.adapter.getCheckedItems()) ranges.add(new File(found.getPath()).getName() + " " + found.getStart() + "-" + found.getEnd());
        assertEquals(Arrays.asList("blob 100-5000", "blob 5000-1048574", "blob 1048574-2098152", "1.jpg 0-" + thumbnail.length()), ranges);
        // The image loads asynchronously, so this polls until it appears.
        Host.until(() -> ((ImageView) item(activity, 3, R.id.imgItem)).getDrawable() != null);

        thumbnail.delete();
        RecyclerView list = activity.findViewById(R.id.scan_result_list);
        // Rebinding after the file is gone must clear the old image rather than keep it.
        activity.adapter.onBindViewHolder(list.findViewHolderForAdapterPosition(3), 3);
        assertNull(((ImageView) item(activity, 3, R.id.imgItem)).getDrawable());
    }

    @Test
    public void cancelStopsRunningScan() throws Exception {
        // The held query keeps the scan running, so the cancel button is still visible.
        Media.hold = new CountDownLatch(1);
        ScanActivity activity = startScan();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cancel_scan).getVisibility());
        activity.findViewById(R.id.cancel_scan).performClick();
        waitForScan(activity);
        assertEquals("Scan canceled", text(activity, R.id.scanning));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.scan_progress).getVisibility());
    }

    @Test
    public void restoreWritesCheckedItems() throws Exception {
        File blob = new File(cache, "blob");
        // 120 bytes with markers at 0, 50 and 90 give the ranges 0-50, 50-90 and 90-120 at
        // positions 0 to 2.
        byte[] data = write(blob, 120, 0, 50, 90);
        ScanActivity activity = startScan();
        waitForScan(activity);
        File restored = new File(external, "RestoredFiles");

        shadowOf(activity).clickMenuItem(R.id.action_restore);
        assertEquals("Nothing is selected", ShadowToast.getTextOfLatestToast());
        assertFalse(restored.exists());

        // Clicking the card checks item 0 as its checkbox would, so bytes 0-50 and 90-120 are
        // restored.
        item(activity, 0, R.id.cardItem).performClick();
        item(activity, 2, R.id.checkItem).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_restore);
        Host.until(() -> "Restored to RestoredFiles".equals(ShadowToast.getTextOfLatestToast()));
        Set<String> written = new HashSet<>();
        // Files are compared as a set of contents, so their names and order do not matter.
        for (File file : restored.listFiles()) written.add(Arrays.toString(Files.readAllBytes(file.toPath())));
        assertEquals(new HashSet<>(Arrays.asList(Arrays.toString(Arrays.copyOfRange(data, 0, 50)), Arrays.toString(Arrays.copyOfRange(data, 90, 120)))), written);
        assertFalse(((CheckBox) item(activity, 0, R.id.checkItem)).isChecked());
        assertTrue(activity.adapter.getCheckedItems().isEmpty());
        // A restore also shows the interstitial, which is recorded in InterShowed.
        assertTrue(prefs.getBoolean("InterShowed", false));
        // The source file must be closed after the copy.
        assertFalse(isOpen(blob));

        blob.delete();
        // With the blob deleted, restoring 50-90 fails and the toast reports it.
        item(activity, 1, R.id.checkItem).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_restore);
        Host.until(() -> "Some files could not be restored".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void leavingAsksAndYesStopsScanAndShowsInterstitial() throws Exception {
        Media.hold = new CountDownLatch(1);
        ScanActivity activity = startScan();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Leave the scan?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The no button keeps both the scan and the activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        // Back asks the same question. Yes cancels the held scan, shows the interstitial and
        // finishes the activity.
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForScan(activity);
        assertEquals("Scan canceled", text(activity, R.id.scanning));
        assertTrue(prefs.getBoolean("InterShowed", false));
        assertTrue(activity.isFinishing());
    }
}
