/*
 * Runs the app once end to end and prints what it shows. start serves the data file from a
 * BackendServer on a free port and stores its url as server_url. It then launches the activity
 * named by the launcher intent and lets two seconds of background and main-looper work pass. Last,
 * it prints the window's view tree and any showing dialog, then stops the server.
 */
package com.ralrelio.restorefiles;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app (README): the stand-in backend with its data on this machine, the server_url setting
 * pointed at it, then the manifest's launcher activity under Robolectric; prints what its screen shows.
 * Not a test: surefire runs it only when asked for by name (-Dtest=Launcher).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        // The data path is relative to the working directory, so this must run from the project
        // root; port 0 lets the system pick a free port.
        BackendServer backend = new BackendServer(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")))), 0);
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server_url", backend.url()).commit();
        // The launcher intent takes the activity class from the manifest's MAIN and LAUNCHER
        // filter, so no class name is written here.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        Host.idleFor(2000);
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        print(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        backend.stop();
    }

    /**
     * Prints a flat outline of visible leaves. A view that is not visible hides its whole subtree,
     * and groups print nothing and pass the same indent on. Text views print only non-empty text;
     * other leaves print their class name.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        } else if (view instanceof TextView) {
            if (((TextView) view).getText().length() > 0) System.out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
        } else {
            System.out.println(indent + view.getClass().getSimpleName());
        }
    }
}
