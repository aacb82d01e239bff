/*
 * Scans device storage for embedded JPEG data and lets the user save chosen byte spans as new
 * image files. onCreate starts ScanTask, which lists the files under the gallery cache folder and
 * under the parent of the media store's thumbnails path. It then searches each file's bytes for
 * the JPEG start marker FF D8 FF and records each span between consecutive markers, or from the
 * last marker to the end of the file, as a ScanItem. Those items fill the list behind a
 * ScanResultAdapter shown in a three-column grid. The restore menu action hands the adapter's
 * checked items to RestoreTask, which copies each span into its own file under RestoredFiles and
 * asks the media scanner to index it.
 */
package com.ralrelio.restorefiles;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrelio.restorefiles.ads.AdManager;
import com.ralrelio.restorefiles.ads.ScanResultAdapter;
import com.ralrelio.restorefiles.model.ScanItem;
import com.google.android.gms.ads.AdView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;

public class ScanActivity extends AppCompatActivity {

    /**
     * View references bound in onCreate and updated from the tasks' UI-thread callbacks.
     */
    RecyclerView resultList;
    TextView statusText, countText;
    ProgressBar progressBar;
    /**
     * Created in ScanTask.onPreExecute around the scan's result list; the restore action reads its
     * checked items.
     */
    ScanResultAdapter adapter;
    ImageView cancelButton;
    /**
     * Default shared preferences, read only for the InterShowed flag before the back-press
     * interstitial.
     */
    SharedPreferences prefs;

    /**
     * Resolves a content URI to a file path through the MediaStore DATA column of the first row.
     * If the query gives no cursor, or moving to a missing first row makes reading throw
     * CursorIndexOutOfBoundsException, the URI's own path is returned instead.
     */
    private String getPathFromUri(final Uri uri) {
        final Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            String path;
            try {
                cursor.moveToFirst();
                path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            } catch (CursorIndexOutOfBoundsException e) {
                path = uri.getPath();
            }
            cursor.close();
            return path;
        }

        return uri.getPath();
    }
    /**
     * Depth-first walk that returns the paths of files found below dirPath, descending into each
     * subdirectory and leaving directory paths out of the result. A path that is missing, not a
     * directory or unreadable makes listFiles return null, so it adds an empty list rather than an
     * error.
     */
    private ArrayList<String> listFilesRecursively(String dirPath) {
        ArrayList<String> list = new ArrayList<String>();

        File file = new File(dirPath);
        File[] fl = file.listFiles();

        if (fl != null && fl.length > 0) {

            for (File f : fl) {
                if (f.isDirectory()) {
                    list.addAll(listFilesRecursively(f.getPath()));
                }
                else {
                    list.add(f.getPath());
                }
            }

        }

        return list;
    }


    /**
     * doInBackground delegates to scanForImages off the UI thread, while onPreExecute builds the
     * list and grid and the progress, finish and cancel callbacks refresh counts and grid on the
     * UI thread.
     */
    private class ScanTask  extends AsyncTask<Void, String, Long> {

        /**
         * Found spans in discovery order; this is the list passed to the adapter's constructor in
         * onPreExecute.
         */
        ArrayList<ScanItem> foundImages;
        /**
         * Throttles progress: cleared when an update is posted and set again in onScanProgress, so
         * at most one update waits on the UI thread at a time.
         */
        boolean canPublish = true;
        /**
         * For each file, every marker position found is appended to imagePositions, and each
         * position after the first closes a span from the previous one. After the last chunk the
         * file length is appended, so the last marker's span runs to the end. Example: markers at
         * 0 and 5000 in an 8000-byte file give spans 0–5000 and 5000–8000; a file with no marker
         * yields no item.
         */
        protected Long scanForImages(Void... params) {
            String start;
            String end;

            ArrayList<String> filesList = new ArrayList<String>();

            // The thumbnails content URI is resolved to a path and the folder holding it is
            // scanned, along with the gallery cache folder.
            Uri uri = MediaStore.Images.Thumbnails.getContentUri("external");
            File f = new File(getPathFromUri(uri));

            filesList.addAll(listFilesRecursively(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.android.gallery3d/cache/"));
            filesList.addAll(listFilesRecursively(f.getParent()));

            // isCancelled is checked before each file and each chunk, so cancelling stops at the
            // next chunk boundary and keeps the items already found.
            for (int j = 0; j < filesList.size(); j++) {
                if (isCancelled()) return 0L;

                ArrayList<Long> imagePositions = new ArrayList<Long>();

                File file = new File(filesList.get(j));
                try (FileInputStream fileInputStream = new FileInputStream(file)) {
                    long globalOffset = 0;
                    // Chunks of up to 1 MiB are copied out of the mapped file; a marker can
                    // straddle two chunks, which the remaining carry handles.
                    final byte buffer[] = new byte[1048576];

                    FileChannel channel = fileInputStream.getChannel();
                    // The whole file is mapped read-only at once; a mapping or reading error is
                    // logged and only this file is skipped.
                    MappedByteBuffer mapped = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());

                    try {
                        // number of marker bytes (FF, FF D8) seen at the end of the previous chunk
                        int remaining = 0;
                        byte term;
                        while (mapped.hasRemaining() && !isCancelled()) {
                            // read the buffer and get real read bytes
                            int nrBytesRead = Math.min(mapped.remaining(), buffer.length);
                            mapped.get(buffer, 0, nrBytesRead);

                            // a JPEG start marker (FF D8 FF) split across two chunks
                            int found = imagePositions.size();
                            // Here globalOffset is the absolute offset of this chunk's first byte.
                            // A carried FF D8 plus a leading FF puts the marker at globalOffset -
                            // 2; a carried FF plus a leading D8 FF puts it at globalOffset - 1.
                            if (remaining == 2 && buffer[0] == (byte) 0xFF) {
                                imagePositions.add(globalOffset - remaining);
                            } else if (remaining == 1 && buffer[0] == (byte) 0xD8 && buffer[1] == (byte) 0xFF) {
                                imagePositions.add(globalOffset - remaining);
                            }

                            // found holds the position count from before the carry check, so a
                            // span is closed here only when that check added a marker and an
                            // earlier marker exists.
                            if (imagePositions.size() > found && imagePositions.size() > 1) {
                                start = imagePositions.get(imagePositions.size() - 2).toString();
                                end = imagePositions.get(imagePositions.size() - 1).toString();

                                ScanItem imItem = new ScanItem();
                                imItem.setStart(Long.parseLong(start));
                                imItem.setEnd(Long.parseLong(end));
                                imItem.setPath(filesList.get(j));
                                foundImages.add(imItem);

                                // Progress is posted only when the item count reaches a multiple
                                // of 27 and no update is pending, sending the new item's index as
                                // index;0.
                                if ((foundImages.size() % 27 == 0) && canPublish) {
                                    canPublish = false;
                                    publishProgress(Integer.toString(foundImages.indexOf(imItem))+";0");

                                }
                            }

                            // JPEG start markers (FF D8 FF) inside this chunk
                            for (int i = 0; i < nrBytesRead - 2; i++) {
                                // The loop stops at nrBytesRead - 3 so i + 2 stays inside the
                                // chunk; a marker starting in the last two bytes is caught by the
                                // carry check on the next chunk. globalOffset rises once per
                                // tested position, so here it equals the absolute offset of
                                // buffer[i].
                                if ((buffer[i] == (byte) 0xFF && buffer[i + 1] == (byte) 0xD8) && (buffer[i + 2] == (byte) 0xFF)) {
                                    imagePositions.add(globalOffset);

                                    // Each marker after the file's first closes the span from the
                                    // previous marker to this one.
                                    if (imagePositions.size() > 1) {
                                        start = imagePositions.get(imagePositions.size() - 2).toString();
                                        end = imagePositions.get(imagePositions.size() - 1).toString();


                                        ScanItem imItem = new ScanItem();
                                        imItem.setStart(Long.parseLong(start));
                                        imItem.setEnd(Long.parseLong(end));
                                        imItem.setPath(filesList.get(j));
                                        foundImages.add(imItem);

                                        if ((foundImages.size() % 27 == 0) && canPublish) {
                                            canPublish = false;
                                            publishProgress(Integer.toString(foundImages.indexOf(imItem))+";0");

                                        }
                                    }
                                }
                                globalOffset++;
                            }

                            // The loop added nrBytesRead - 2; the two untested bytes bring
                            // globalOffset to the next chunk's start, e.g. a full 1048576-byte
                            // chunk from 0 leaves it at 1048576.
                            globalOffset += 2;

                            // Records how many leading marker bytes end this chunk for the next
                            // chunk's carry check: 2 for a trailing FF D8, 1 for a trailing FF,
                            // otherwise 0.
                            term = buffer[nrBytesRead - 2];
                            if (term == (byte) 0xFF && buffer[nrBytesRead - 1] == (byte) 0xD8)
                                remaining = 2;
                            else if (buffer[nrBytesRead - 1] == (byte) 0xFF)
                                remaining = 1;
                            else
                                remaining = 0;
                        }

                        // After the last chunk globalOffset equals the bytes consumed, so this
                        // position ends the last marker's span at the end of the file.
                        imagePositions.add(globalOffset);

                        if (imagePositions.size() > 1) {
                            start = imagePositions.get(imagePositions.size() - 2).toString();
                            end = imagePositions.get(imagePositions.size() - 1).toString();

                            ScanItem imItem = new ScanItem();
                            imItem.setStart(Long.parseLong(start));
                            imItem.setEnd(Long.parseLong(end));
                            imItem.setPath(filesList.get(j));
                            foundImages.add(imItem);

                            if ((foundImages.size() % 27 == 0) && canPublish) {
                                canPublish = false;
                                publishProgress(Integer.toString(foundImages.indexOf(imItem))+";0");

                            }
                        }

                    } catch (Exception e) {
                        Log.d("kml_err", "error11" + e.getMessage());
                    }
                } catch (Exception e) {
                    Log.d("kml_err", "error22" + e.getMessage());
                }

            }

            return 0L;
        }

        /**
         * Parses the item index before the semicolon, refreshes the count and that one grid cell,
         * then re-enables publishing.
         */
        protected void onScanProgress(String... scanning) {

            int indx = Integer.parseInt(scanning[0].split(";")[0]);
            countText.setText(getString(R.string.nb_files_found, foundImages.size()));
            statusText.setText(R.string.scanning);
            try {
                adapter.notifyItemChanged(indx);
            } catch (Exception e) {
                Log.v("kml_perror", e.getMessage());
            }
            canPublish = true;
        }

        /**
         * The whole grid is refreshed because throttled updates only touched single cells. The
         * cancel button is hidden, which tells onBackPressed that no scan is running.
         */
        protected void onScanFinished(Long result) {
            adapter.notifyDataSetChanged();
            countText.setText(getString(R.string.nb_files_found, foundImages.size()));
            statusText.setText(R.string.scan_finished);
            progressBar.setVisibility(View.INVISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);
        }

        /**
         * AsyncTask calls this on the starting thread before the background work, so during
         * onCreate the adapter and foundImages exist before any menu action reads them.
         */
        @Override
        protected void onPreExecute() {
            foundImages = new ArrayList<ScanItem>();
            resultList.setLayoutManager(new GridLayoutManager(ScanActivity.this, 3));
            adapter = new ScanResultAdapter(ScanActivity.this, foundImages);
            resultList.setAdapter(adapter);
            statusText.setText(R.string.initializing);
            countText.setText("");
        }

        @Override
        protected void onProgressUpdate(String... scanning) {
            onScanProgress(scanning);
        }

        @Override
        protected Long doInBackground(Void... params) {
            return scanForImages(params);
        }

        @Override
        protected void onPostExecute(Long result) {
            onScanFinished(result);
        }

        @Override
        protected void onCancelled() {
            adapter.notifyDataSetChanged();
            countText.setText(getString(R.string.nb_files_found, foundImages.size()));
            statusText.setText(R.string.scan_canceled);
            progressBar.setVisibility(View.INVISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Asks for confirmation before leaving. Yes cancels a running scan through the cancel button,
     * which is visible only until the scan ends, and shows an interstitial unless InterShowed is
     * true. It then performs the default back handling, while No only closes the dialog.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_message);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if (cancelButton.getVisibility() == View.VISIBLE) cancelButton.performClick();
                if (!prefs.getBoolean("InterShowed", false))
                    AdManager.getInstance(ScanActivity.this).showInterstitial();
                ScanActivity.super.onBackPressed();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });

        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_scan);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);



        resultList = (RecyclerView) findViewById(R.id.scan_result_list);
        statusText = (TextView) findViewById(R.id.scanning);
        countText = (TextView) findViewById(R.id.nb_files_found);
        progressBar = (ProgressBar) findViewById(R.id.scan_progress);
        cancelButton = (ImageView) findViewById(R.id.cancel_scan);


        final AsyncTask task;

        // From Honeycomb on the scan runs on the thread-pool executor; older releases use execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task = new ScanActivity.ScanTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task = new ScanActivity.ScanTask().execute();
        }

        // The listener captures the started task and cancels it with interruption; ScanTask also
        // polls isCancelled between chunks.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                task.cancel(true);
            }
        });

        AdView adView = (AdView) findViewById(R.id.adViewScan);

        AdManager.getInstance(this).loadBanner(adView);

    }



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();


        // Restore needs at least one checked item; the checked list becomes the task's single
        // parameter, read as selection[0].
        if (id == R.id.action_restore) {
            if (adapter.getCheckedItems().size() > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new ScanActivity.RestoreTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adapter.getCheckedItems());
                } else {
                    new ScanActivity.RestoreTask().execute(adapter.getCheckedItems());
                }
            } else {
                Toast.makeText(ScanActivity.this, R.string.nothing, Toast.LENGTH_LONG).show();
            }
            return true;
        }else if(id == android.R.id.home){
            onBackPressed();
            return true;
        }

		return super.onOptionsItemSelected(item);
	}



    /**
     * Copies the selected spans to new files off the UI thread behind a progress dialog and
     * returns how many items failed.
     */
    private class RestoreTask  extends AsyncTask<ArrayList<ScanItem>, Long, Long> {

        /**
         * Built with the task on the UI thread in onOptionsItemSelected, shown in onPreExecute and
         * dismissed in onRestoreFinished.
         */
        ProgressDialog dialog = new ProgressDialog(ScanActivity.this);
        long total = 0L;

        /**
         * Positions the channel at start and does one read into a buffer of exactly end - start
         * bytes, returning its backing array, whose length is always end - start. The flip and
         * compact leave the read bytes at index 0, where they already were; a freshly allocated
         * buffer holds zeros anywhere that read did not fill.
         */
        private byte[] getSegment(long start, long end, FileChannel fch) throws IOException {

            int len = (int)(end - start);
            ByteBuffer buffer = ByteBuffer.allocate(len);
            fch.position(start);
            fch.read(buffer);
            buffer.flip();
            buffer.compact();
            return buffer.array();
        }

        protected Long restoreFiles(ArrayList<ScanItem>... selection) {
            final ArrayList<ScanItem> files = selection[0];
            // Kept in a field so onRestoreProgress can show the current item out of the total.
            total = files.size();
            long failed = 0L;

            for (int i = 0; i < files.size(); i++) {
                try {
                    // Progress is 1-based: item i is reported as i + 1 before it is read.
                    publishProgress((long)(i + 1));
                    File dd = new File(files.get(i).getPath());
                    FileChannel fch = new FileInputStream(dd).getChannel();
                    byte[] temp;
                    try {
                        temp = getSegment(files.get(i).getStart(), files.get(i).getEnd(), fch);
                    } finally {
                        fch.close();
                    }
                    String header = "";

                    // Formats the first three bytes as uppercase hex; a segment shorter than three
                    // bytes throws here and is counted as failed.
                    for (int h = 0; h < 3; h++) {
                        header += String.format("%02X", temp[h]);
                    }

                    // segments not starting with the JPEG marker get trimmed
                    if (!header.equals("FFD8FF")) {
                        // Drops 4 leading and 3 trailing bytes; a 100-byte segment keeps indexes 4
                        // to 96, 93 bytes in all.
                        temp = Arrays.copyOfRange(temp, 4, temp.length - 3);
                    }

                    // RestoredFiles is created on first use; if it neither exists nor can be made,
                    // the item counts as failed and nothing is written.
                    File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RestoredFiles/");
                    if (dir.exists() || dir.mkdir()) {
                        // The name joins the current milliseconds and the item index as digits,
                        // e.g. time 1000 and index 2 give restored_10002.jpg.
                        File tf = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RestoredFiles/restored_" + System.currentTimeMillis() + i + ".jpg");
                        BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(tf));
                        try {
                            bo.write(temp);
                            bo.flush();
                        } finally {
                            bo.close();
                        }

                        // Asks the media scanner to index the new file; the callback only logs the
                        // scanned path and URI.
                        MediaScannerConnection.scanFile(ScanActivity.this, new String[] { tf.toString() }, null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.v("kml_ExternalStorage", "Scanned " + path + ":");
                                Log.v("kml_ExternalStorage", "-> uri=" + uri);
                            }
                        });
                    } else {
                        failed++;
                    }

                } catch (Exception e) {
                    Log.v("kml_err", ""+e.getMessage());
                    failed++;
                }

                // Cancellation is checked only after an item, so the item in progress is written
                // or counted as failed first.
                if (isCancelled()) {
                    break;
                }
            }
            return failed;
        }

        protected void onRestoreProgress(Long... scanning) {
            dialog.setMessage(getString(R.string.dialog_restoring_var, scanning[0], total));
        }

        /**
         * Clears the selection and reports success only when no item failed. The interstitial is
         * shown without checking InterShowed.
         */
        protected void onRestoreFinished(Long result) {
            dialog.dismiss();
            adapter.uncheckAll();
            adapter.notifyDataSetChanged();
            // result is the number of items that could not be read or written.
            Toast.makeText(ScanActivity.this, result == 0 ? R.string.SuccesRestore : R.string.FailedRestore, Toast.LENGTH_LONG).show();

            AdManager.getInstance(ScanActivity.this).showInterstitial();

        }

        /**
         * Shows the dialog on the UI thread before copying starts; later per-item messages replace
         * its text.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage(getString(R.string.dialog_restoring));
            dialog.show();
        }

        @Override
        protected void onProgressUpdate(Long... scanning) {
            onRestoreProgress(scanning);
        }

        @Override
        protected Long doInBackground(ArrayList<ScanItem>... selection) {
            return restoreFiles(selection);
        }

        @Override
        protected void onPostExecute(Long result) {
            onRestoreFinished(result);
        }
    }
}
