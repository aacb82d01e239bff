/*
 * Robolectric tests of MainActivity's start screen, run against a local BackendServer that answers
 * getAlertStat.php and getBanner.php for the app's package. They cover the storage permission
 * prompt and the Start button, and the server-driven alert dialog with its buttons, its thanks
 * preference and the all_user install-day rule. They also cover the server-driven banner against
 * the AdView. serve restarts the server with new rows and repoints server_url, and launch waits on
 * the serial AsyncTask queue for the two requests. shownDialog reports the latest dialog only
 * while it shows. Storage is granted before each test, and the server is stopped after.
 */
package com.ralrelio.restorefiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * org.json accepts the single quotes, so the templates need no escaping. String.format fills
     * in the no-button text and all_user for ALERT, and actif for BANNER.
     */
    private static final String ALERT = "{'actif':1,'lien':'https://link.example/','message_dialog':'Hello','yes_btn':'Go','no_btn':'%s','all_user':%d}";
    private static final String BANNER = "{'actif':%d,'img_lien':'https://link.example/','img_ban':'','text_ban':'Ours'}";

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private BackendServer backend;

    /** Points the app at a new stand-in backend that answers alert and banner. */
    private void serve(String alert, String banner) throws Exception {
        // Stopping first lets one test serve twice without leaving the earlier server running.
        stop();
        // The outer key is the app's package, which the server matches against the posted pk; any
        // other page or package is answered with [].
        backend = new BackendServer(new JSONObject("{'com.ralrelio.restorefiles':{'getAlertStat.php':" + alert + ",'getBanner.php':" + banner + "}}"), 0);
        prefs.edit().putString("server_url", backend.url()).commit();
    }

    /** Starts MainActivity and waits for its alert and banner requests. */
    private static MainActivity launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Returns once the tasks queued during setup have run and their results have been handled
        // on the main looper.
        Host.serialTasks();
        return activity;
    }

    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void stop() {
        if (backend != null) backend.stop();
    }

    private static AlertDialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog counts only while it is showing, and the cast expects it to be an
        // AlertDialog.
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    @Test
    public void startAsksForStorageAndOpensScan() throws Exception {
        // Denying here overrides the grant made before each test.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        serve("[]", "[]");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.serialTasks();
        MainActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Pause and resume imitate the prompt covering the activity. The cancel is delivered for
        // the intent the activity started, and nothing more is started after resume, so a denial
        // neither asks again nor opens the scan.
        controller.pause(); // the permission prompt shows; the user denies and it closes
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        controller.resume();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(MainActivity.checkStoragePermission(activity));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(MainActivity.checkStoragePermission(activity));
        // Removes the prompt started by one of the two checks above, since none was queued after
        // resume, so the next started intent is the one Start opens.
        shadowOf(activity).getNextStartedActivity(); // the permission prompt

        TextView startButton = activity.findViewById(R.id.btnStart);
        assertEquals("Start", startButton.getText().toString());
        startButton.performClick();
        assertEquals(ScanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shownDialog());
    }

    @Test
    public void alertShowsMessageAndYesOpensLink() throws Exception {
        serve("[" + String.format(ALERT, "Later", 1) + "]", "[]");
        MainActivity activity = launch();
        AlertDialog dialog = shownDialog();
        assertEquals("Hello", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Go", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Not cancelable, so only its buttons close it.
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's handling, which AlertDialog delivers through the main looper, before
        // the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://link.example/", opened.getDataString());
    }

    @Test
    public void alertNoButtonExitsOrThanksForGood() throws Exception {
        // The no button's text decides its action. "Exit" finishes the activity and stores no
        // thanks. "Later" keeps it open and stores thanks as 1, and after that a relaunch shows no
        // alert.
        serve("[" + String.format(ALERT, "Exit", 1) + "]", "[]");
        MainActivity activity = launch();
        shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(prefs.contains("thanks"));

        serve("[" + String.format(ALERT, "Later", 1) + "]", "[]");
        activity = launch();
        shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals(1, prefs.getInt("thanks", 0));
        // Clears the dialog Robolectric tracks as latest, so the null check after relaunch cannot
        // see the one just answered.
        ShadowDialog.reset();
        launch();
        assertNull(shownDialog());
    }

    @Test
    public void alertForOtherUsersSkipsInstallDay() throws Exception {
        // With all_user 0 and the app first installed just now, no alert shows.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.ralrelio.restorefiles").firstInstallTime = System.currentTimeMillis();
        serve("[" + String.format(ALERT, "Later", 0) + "]", "[]");
        launch();
        assertNull(shownDialog());

        // Moving the install time back two days (2 × 86400000 ms) lets the same rows, still
        // served, show the alert.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.ralrelio.restorefiles").firstInstallTime = System.currentTimeMillis() - 2 * 86400000L;
        launch();
        assertTrue(shownDialog() != null);
    }

    @Test
    public void alertShowsNothingForMissingFieldEmptyOrFailedRequest() throws Exception {
        // A row without all_user shows nothing. After that, the stopped server makes the request
        // fail, which also shows nothing.
        serve("[{'actif':1,'lien':'x','message_dialog':'Hello','yes_btn':'Go','no_btn':'No'}]", "[]");
        launch();
        assertNull(shownDialog());
        backend.stop();
        launch();
        assertNull(shownDialog());
    }

    @Test
    public void activeBannerReplacesAdViewAndOpensLink() throws Exception {
        serve("[]", "[" + String.format(BANNER, 1) + "]");
        MainActivity activity = launch();
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bannerLayout).getVisibility());
        assertEquals("Ours", ((TextView) activity.findViewById(R.id.text_ban)).getText().toString());
        // Both the banner image and its button open img_lien.
        for (int id : new int[]{R.id.banner, R.id.btn_ban}) {
            activity.findViewById(id).performClick();
            assertEquals("https://link.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void inactiveOrBadBannerLoadsAdBanner() throws Exception {
        // Two cases: an inactive row, and an object where an array of rows is expected. Both leave
        // the custom banner hidden and the AdView shown.
        for (String banner : new String[]{"[" + String.format(BANNER, 0) + "]", "{'actif':1}"}) {
            serve("[]", banner);
            MainActivity activity = launch();
            // The AdView is polled for instead of checked once, since it can turn visible after
            // launch returns.
            Host.until(() -> activity.findViewById(R.id.adView).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, activity.findViewById(R.id.bannerLayout).getVisibility());
        }
    }
}
