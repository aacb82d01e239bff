/*
 * Runs the app's start screen: its button opens ScanActivity, and while the screen is created it
 * asks a server for a promo banner and an alert dialog. onCreate builds one map holding the
 * package name and starts two background tasks that POST it as JSON to two endpoints under a base
 * URL kept in preferences. BannerTask's reply chooses between a server-supplied banner and an
 * AdManager ad banner in the same spot. AlertTask's reply can show a dialog that opens a link, and
 * it records a "thanks" flag in the shared preferences field. Each time the screen resumes, it
 * asks for storage read permission until one prompt has been shown.
 */
package com.ralrelio.restorefiles;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralrelio.restorefiles.ads.AdManager;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity{
    /**
     * Default shared preferences, assigned in onCreate; AlertTask reads and writes the "thanks"
     * key through this field.
     */
    SharedPreferences preferences;
    Button startButton;
    ImageView bannerImage;
    LinearLayout bannerLayout;
    AdView adView;
    Button banButton;
    TextView banText;
    /**
     * False until a check finds the read permission missing, then stays true for the life of this
     * activity instance.
     */
    boolean permissionAsked;

    /**
     * The same object as this; BannerTask's error path hands it to AdManager.
     */
    final Activity hostActivity = this;
    /**
     * Returns true without checking below API 23, where storage permission is granted at install;
     * otherwise, if read access is missing, it fires the request with code 1 and returns false at
     * once, before the user answers.
     */
    public static boolean checkStoragePermission(Activity hostActivity){
        boolean granted = true;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            // Do I have the READ permission?
            if ( hostActivity.checkSelfPermission( Manifest.permission.READ_EXTERNAL_STORAGE )
                    != PackageManager.PERMISSION_GRANTED ) {
                granted = false;
                ActivityCompat.requestPermissions(hostActivity,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},1);
            }
        }

        return granted;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Both tasks turn this one map into the JSON body {"pk": <package name>}.
        Map map = new HashMap();
        map.put("pk",getPackageName());
        // Endpoint file names are appended straight onto this value, so a stored base URL must end
        // with a path separator.
        String server = PreferenceManager.getDefaultSharedPreferences(this).getString("server_url", "https://service.example/");
        AlertTask alertTask=new AlertTask(map);
        // Both tasks deliver their results on the main thread only after onCreate returns, so the
        // views and preferences assigned further down are already set when their onPostExecute
        // runs.
        alertTask.execute(server + "getAlertStat.php");

        BannerTask bannerTask=new BannerTask(map);
        bannerTask.execute(server + "getBanner.php");

        bannerImage = (ImageView) findViewById(R.id.banner);
        bannerLayout = (LinearLayout) findViewById(R.id.bannerLayout);
        // Stays hidden unless BannerTask gets an active server banner.
        bannerLayout.setVisibility(View.GONE);
        banButton = (Button) findViewById(R.id.btn_ban);
        banText = (TextView) findViewById(R.id.text_ban);


        startButton=(Button)findViewById(R.id.btnStart);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, ScanActivity.class);
                startActivity(intent);
            }
        });
        adView = (AdView) findViewById(R.id.adView);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Sets up AdManager here, before any BannerTask result can ask it to load a banner.
        AdManager.getInstance(this).setup(this);
        SharedPreferences.Editor ed = preferences.edit();
        // Resets the stored InterShowed flag to false every time this screen is created.
        ed.putBoolean("InterShowed", false);
        ed.apply();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks once while this screen lives, so a denied prompt does not come straight back when
        // the screen resumes.
        if (!permissionAsked)
            permissionAsked = !checkStoragePermission(this);
    }


    /**
     * Fetches the banner settings and shows either the server's image banner or an ad banner.
     */
    private class BannerTask extends AsyncTask<String,Integer,String> {

        private String text = "";
        JSONObject payload;
        BannerTask(Map<String,String> map){
            super();
            text = "";
            if(map!=null)
                payload = new JSONObject (map);
        }

        /**
         * Returns the whole response body with its lines joined and no newlines, or "" on a
         * non-200 status, an I/O error or any other exception. The progress codes (1 start, 0 read
         * done, 2 read failed, 3 bad status, 4 I/O error, 5 other error) are only logged.
         */
        protected String download(String... urls) {
            publishProgress(1);
            InputStream in = null;
            try {
                URL url = new URL(urls[0]);
                Log.v("zed","url==>"+url);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                connection.setDoInput(true);
                // Output must be enabled so that a request body can be written for the POST.
                connection.setDoOutput(true);

                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestMethod("POST");
                // The payload is null only when a null map was passed; then the POST is sent
                // without a body.
                if(payload!=null){
                    OutputStreamWriter os = new OutputStreamWriter(connection.getOutputStream());
                    os.write(payload.toString());
                    os.flush();
                    Log.v("zed","pop>>>"+payload.toString());
                }
                // Asking for the response code sends the request; any status other than 200 yields
                // "", which onPostExecute ignores.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    publishProgress(3);
                    Log.v("zed", "Status code is not 200");
                    return "";
                }
                in = new BufferedInputStream(connection.getInputStream());
                String result = "";
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    // readLine drops line terminators, so a reply spread over several lines is
                    // joined into one string; for JSON this only removes whitespace.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    in.close();
                    result = sb.toString();
                    publishProgress(0);
                } catch (Exception e) {
                    publishProgress(2);
                    Log.e("zed", "Error converting result " + e.toString());
                }
                return result;
            } catch (IOException e) {                Log.v("zed", ""+e.getLocalizedMessage());
                publishProgress(4);
            } catch (Exception e) {
                Log.v("zed", ""+e.getLocalizedMessage());
                publishProgress(5);
            }
            return "";
        }

        @Override
        protected String doInBackground(String... urls) {
            // Only the first URL is used; code 7 logs an empty result.
            String result = download(urls[0]);

            if(result.length()==0) {
                publishProgress(7);
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.v("zedddd",result+"___"+(!result.equals("")&&!result.equals("[]")));
            // An empty reply or an empty array changes nothing: the custom banner stays hidden and
            // no ad banner is loaded.
            if(!result.equals("") && !result.equals("[]")){
                try
                {
                    JSONArray jsonArray = new JSONArray(result);

                    final MainActivity context=MainActivity.this;
                    // Only the first array element is read, and all four keys must be present; a
                    // missing key throws, and the catch below falls back to the ad banner.
                    final int actif=jsonArray.getJSONObject(0).getInt("actif");
                    final String link=jsonArray.getJSONObject(0).getString("img_lien");
                    final String image=jsonArray.getJSONObject(0).getString("img_ban");
                    final String ban_text=jsonArray.getJSONObject(0).getString("text_ban");

                    Log.v("kml_ban",""+actif);

                    // Only actif equal to 1 shows the server banner; any other value, such as 0 or
                    // 2, loads the ad banner instead.
                    if(actif==1){
                        adView.setVisibility(View.GONE);
                        bannerLayout.setVisibility(View.VISIBLE);
                        // Glide loads the image URL into bannerImage asynchronously.
                        Glide.with(context).load(image).into(bannerImage);
                        banText.setText(ban_text);
                        // The image and the button both open the same link through an ACTION_VIEW
                        // intent.
                        bannerImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(link));
                                startActivity(i);
                            }
                        });
                        banButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(link));
                                startActivity(i);
                            }
                        });
                    }else{
                        Log.v("kml_ban","admob");
                        bannerLayout.setVisibility(View.GONE);
                        AdManager.getInstance(context).loadBanner(adView);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.v("kml_err",""+e.getMessage());
                    Log.v("kml_ban","admob");
                    bannerLayout.setVisibility(View.GONE);
                    AdManager.getInstance(hostActivity).loadBanner(adView);
                }
            }

        }
        @Override
        protected void onProgressUpdate(Integer... progress_text) {
            super.onProgressUpdate(progress_text);
            Log.v("zed","prgress: "+progress_text[0]);
        }

    }

    /**
     * Fetches alert settings and may show a one-time dialog that sends the user to a link.
     */
    private class AlertTask extends AsyncTask<String,Integer,String> {

        private String text = "";
        JSONObject payload;
        AlertTask(Map<String,String> map){
            super();
            text = "";
            if(map!=null)
                payload = new JSONObject (map);
        }

        /**
         * Same request, reading and error codes as BannerTask.download: returns the body or "".
         */
        protected String download(String... urls) {
            publishProgress(1);
            InputStream in = null;
            try {
                URL url = new URL(urls[0]);
                Log.v("zed","url==>"+url);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                connection.setDoInput(true);
                connection.setDoOutput(true);

                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestMethod("POST");
                if(payload!=null){
                    OutputStreamWriter os = new OutputStreamWriter(connection.getOutputStream());
                    os.write(payload.toString());
                    os.flush();
                    Log.v("zed","pop>>>"+payload.toString());
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    publishProgress(3);
                    Log.v("zed", "Status code is not 200");
                    return "";
                }
                in = new BufferedInputStream(connection.getInputStream());
                String result = "";
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    in.close();
                    result = sb.toString();
                    publishProgress(0);
                } catch (Exception e) {
                    publishProgress(2);
                    Log.e("zed", "Error converting result " + e.toString());
                }
                return result;
            } catch (IOException e) {                Log.v("zed", ""+e.getLocalizedMessage());
                publishProgress(4);
            } catch (Exception e) {
                Log.v("zed", ""+e.getLocalizedMessage());
                publishProgress(5);
            }
            return "";
        }

        @Override
        protected String doInBackground(String... urls) {
            // Code 7 marks an empty result; that result is then ignored in onPostExecute.
            String result = download(urls[0]);

            if(result.length()==0) {
                publishProgress(7);
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.v("zedddd",result+"___"+(!result.equals("")&&!result.equals("[]")));
            // Skips an empty reply or an empty array, so no dialog is shown.
            if(!result.equals("") && !result.equals("[]")){
                try
                {
                    JSONArray jsonArray = new JSONArray(result);

                    final Context context=MainActivity.this;
                    // Any missing key among these six throws, the catch prints the trace, and no
                    // dialog appears.
                    final int actif=jsonArray.getJSONObject(0).getInt("actif");
                    final String link=jsonArray.getJSONObject(0).getString("lien");
                    final String msg=jsonArray.getJSONObject(0).getString("message_dialog");
                    final String yes_btn=jsonArray.getJSONObject(0).getString("yes_btn");
                    final String no_btn=jsonArray.getJSONObject(0).getString("no_btn");
                    final int allUser=jsonArray.getJSONObject(0).getInt("all_user");

                    // Both calendars are cut back to local midnight, so the comparison is by
                    // calendar day. For example, an install at 23:50 and a launch at 00:10 the
                    // next day fall on different days, so an all_user value of 0 still allows the
                    // dialog.
                    long installTime=context.getPackageManager().getPackageInfo(context.getPackageName(),0).firstInstallTime;
                    Calendar date1=Calendar.getInstance();
                    date1.setTimeInMillis(installTime);
                    date1.set(Calendar.HOUR_OF_DAY,0);
                    date1.set(Calendar.MINUTE,0);
                    date1.set(Calendar.SECOND,0);
                    date1.set(Calendar.MILLISECOND,0);
                    Calendar date2=Calendar.getInstance();
                    date2.setTimeInMillis(System.currentTimeMillis());
                    date2.set(Calendar.HOUR_OF_DAY,0);
                    date2.set(Calendar.MINUTE,0);
                    date2.set(Calendar.SECOND,0);
                    date2.set(Calendar.MILLISECOND,0);

                    // Defaults to 0; it becomes 1 only through the negative button below, and from
                    // then on the dialog never shows while the preference is kept.
                    int thanks=preferences.getInt("thanks",0);
                    // Unless all_user is set, skip users who installed the app today
                    if(actif==1 && thanks==0 && (allUser==1 || allUser==0 && date1.getTimeInMillis()!=date2.getTimeInMillis())){
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(msg);
                        // Not cancelable, so the dialog only closes through one of its two
                        // buttons.
                        builder.setCancelable(false);
                        // The positive button opens the link but does not set "thanks", so the
                        // dialog can come back the next time this screen is created.
                        builder.setPositiveButton(yes_btn, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(link));
                                startActivity(i);
                            }
                        }).setNegativeButton(no_btn, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // A negative label equal to "exit" in any letter case closes this
                                // screen without recording "thanks"; any other label records
                                // thanks=1 and stops future dialogs.
                                if(no_btn.toLowerCase().equals("exit")){
                                    finish();
                                }else{
                                    preferences.edit().putInt("thanks",1).apply();
                                }
                            }
                        }).create().show();
                    }



                } catch (Exception e) {
                    e.printStackTrace();
                }
            }



        }
        @Override
        protected void onProgressUpdate(Integer... progress_text) {
            super.onProgressUpdate(progress_text);
            Log.v("zed","prgress: "+progress_text[0]);
        }

    }

}
