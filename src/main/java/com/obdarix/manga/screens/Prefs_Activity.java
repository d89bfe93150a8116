/*
 * Settings screen that binds each control to a value in AppPreferences: two spinners for viewer
 * and reading direction, switches for full screen, keeping the screen on and new chapter
 * notifications, and buttons for support mail, rating, disclaimer, about, backup, manga sources
 * and clearing the cache. onCreate sets the layout and creates prefs before initViews, since every
 * control reads its starting state from prefs and writes changes back through its listener.
 * Enabling the notification switch schedules the wakeful alarms and disabling it cancels them.
 * Confirming the manga source choice saves it and restarts from the splash screen.
 */
package com.obdarix.manga.screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obdarix.manga.async.AppPreferences;
import com.obdarix.manga.async.BackgroundTask;
import com.obdarix.manga.async.FileCache;
import com.obdarix.manga.async.StringUtils;
import com.obdarix.manga.models.SourcesData;
import com.obdarix.manga.ui.DiskCache;
import com.obdarix.manga.ui.RobotoTextView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.lordalia.mangahere.R;
import com.lordalia.mangahere.SplashScreen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class Prefs_Activity extends SherlockFragmentActivity
        implements AdapterView.OnItemSelectedListener
{
    RobotoTextView   btnEmailSupport, btnRate
            , btnDisclaimer, btnAbout, versionText,btnCloud
            , btnMangaSources;

    RobotoTextView btnReset;
    /**
     * Switches whose checked state mirrors the full screen, keep screen on and new chapter
     * notification flags in prefs.
     */
    Switch fullScreenSwitch, keepScreenSwitch, notiNewChapterSwitch;
    Spinner directionSpinner;
    AppPreferences prefs;
    Context appContext;
    Spinner viewerSpinner;
    /**
     * Shown while the cache is cleared; shared between onPreExecute and onPostExecute of
     * DownloadMangasTask.
     */
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringUtils.noOp(getApplicationContext());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.main_settings);

        appContext = this.getApplicationContext();
        prefs = new AppPreferences(appContext);
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // The direction index maps to two flags: 0 sets Vh true and direction true, 1 sets Vh true
        // and direction false, and any other index sets only Vh false, leaving the direction flag
        // as it was. initViews maps the flags back to the same indices.
        if(pos == 0)
        {
            prefs.setReadingDirectionVh(true);
            prefs.setReadingDirection(true);
        }
        else if(pos == 1)
        {
            prefs.setReadingDirectionVh(true);
            prefs.setReadingDirection(false);
        }
        else
            prefs.setReadingDirectionVh(false);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initViews() {
        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        versionText = (RobotoTextView) findViewById(R.id.version_txt);

        directionSpinner = (Spinner) findViewById(R.id.planets_spinner);
        viewerSpinner = (Spinner) findViewById(R.id.viewer_spinner);

        String[] labels;
        // Devices at API level 17 or higher get the viewer_array_2 labels, older ones
        // viewer_array_1.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            labels = appContext.getResources().getStringArray(
                R.array.viewer_array_2);
            else
                labels = appContext.getResources().getStringArray(
                        R.array.viewer_array_1);

        FontSpinnerAdapter viewerAdapter = new FontSpinnerAdapter(
                appContext, R.layout.my_spinner_style, labels);
        viewerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        viewerSpinner.setAdapter(viewerAdapter);
        // Index 1 stands for the viewer flag being on and 0 for off, the same mapping the listener
        // below writes.
        if(prefs.isViewer())
            viewerSpinner.setSelection(1);
        else
            viewerSpinner.setSelection(0);
        viewerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                if(pos==1)
                    prefs.setViewer(true);
                else
                    prefs.setViewer(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        labels = appContext.getResources().getStringArray(
                R.array.planets_array);

        FontSpinnerAdapter directionAdapter = new FontSpinnerAdapter(
                appContext, R.layout.my_spinner_style, labels);
        directionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        directionSpinner.setAdapter(directionAdapter);

        // Each else binds to the nearest open if: Vh true with direction true selects 0, Vh true
        // with direction false selects 1, and Vh false selects 2, matching onItemSelected.
        if(prefs.isReadingDirectionVh())
            if(prefs.isReadingDirection())
                directionSpinner.setSelection(0);
        else
            directionSpinner.setSelection(1);
        else
            directionSpinner.setSelection(2);
        directionSpinner.setOnItemSelectedListener(this);

        btnMangaSources = (RobotoTextView)findViewById(R.id.btn_manga_sources);
        btnMangaSources.setOnClickListener(mangaSourcesClickListener);

        btnCloud = (RobotoTextView)findViewById(R.id.btnCloud);
        btnCloud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(appContext, backup_Activity.class);
                startActivity(i);
            }
        });

        btnEmailSupport = (RobotoTextView) findViewById(R.id.btn_email_support);
        btnEmailSupport.setOnClickListener(emailClickListener);

        btnRate = (RobotoTextView) findViewById(R.id.btn_rate);
        btnRate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the app's store page through a market: URI built from the package name;
                // when no app can handle it, a toast is shown instead.
                Uri uri = Uri.parse("market://details?id=" + appContext.getPackageName());
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(appContext, "Couldn't launch the market",
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        btnDisclaimer = (RobotoTextView) findViewById(R.id.btn_disclaimer);
        btnDisclaimer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The Close button has no listener, so tapping it only closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(Prefs_Activity.this);
                builder.setMessage(R.string.settings_section_General__Disclaimer__Content)
                        .setTitle(R.string.settings_section_General__Disclaimer);
                builder.setPositiveButton(R.string.common_Close, null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        btnAbout = (RobotoTextView) findViewById(R.id.btn_about);
        btnAbout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri
                        .parse("http://app-site.example"));
                startActivity(intent);
            }
        });

        fullScreenSwitch = (Switch)findViewById(R.id.switch_full_screen_mode);
        fullScreenSwitch.setChecked(prefs.isFullScreen());
        fullScreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                prefs.setFullScreen(isChecked);
            }
        });

        keepScreenSwitch = (Switch)findViewById(R.id.switch_keep_screen);
        keepScreenSwitch.setChecked(prefs.isKeepScreen());
        keepScreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                prefs.setKeepScreen(isChecked);
            }
        });

        notiNewChapterSwitch = (Switch)findViewById(R.id.switch_noti_new_chapter);
        notiNewChapterSwitch.setChecked(prefs.isNotiNewChapters());
        notiNewChapterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                prefs.setNotiNewChapters(isChecked);
                // Turning notifications on schedules the repeating alarms through SplashScreen and
                // turning them off cancels them, so the stored flag and the alarms change
                // together.
                if(isChecked) {
                    SplashScreen.scheduleWakefulAlarms(appContext);
                }
                else {
                    SplashScreen.cancelWakefulAlarms(appContext);
                }
            }
        });

        btnReset = (RobotoTextView) findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a new task that clears the disk cache behind a progress dialog.
                DownloadMangasTask clearCacheTask = new DownloadMangasTask();
                clearCacheTask.execute();
            }
        });
    }

    View.OnClickListener emailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Intent emailIntent = new Intent(Intent.ACTION_SEND);

            // The body lists the device model, the platform codename, the SDK level and the app
            // version name, each on its own line.
            String model = "MODEL: " + Build.MODEL + "\n";
            String api = model + "API LEVEL: " + Build.VERSION.CODENAME + "\n";
            // Stays empty if the package lookup fails, so the mail still goes out with an empty
            // version.
            String versionName="";
            try{
                versionName= Prefs_Activity.this.appContext.getPackageManager().getPackageInfo(Prefs_Activity.this.appContext.getPackageName(), 0).versionName;
            }catch(PackageManager.NameNotFoundException nnfe)
            {

            }
            api += "API LEVEL: " + Build.VERSION.SDK_INT + "\n";
            api += "APP VERSION: " + versionName + "\n";

            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@example.com"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Send feedback for Manga Reader");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
            // This second EXTRA_TEXT replaces the empty one above, so the body is the device
            // summary.
            emailIntent.putExtra(Intent.EXTRA_TEXT, api);
            emailIntent.setType("text/plain");
            // A chooser lets the user pick the mail app for the send.
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        }
    };

    View.OnClickListener mangaSourcesClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            FileInputStream fileStream;
            String filename = "sources.json";

            // The source list comes from sources.json in the app's storage directory; if the file
            // is missing the click does nothing.
            File file = new File(FileCache.getStorageDir(appContext), filename);
            try{
                fileStream = new FileInputStream(file);
            }catch(FileNotFoundException fileEx ){
                return;
            }

            Gson gson = new Gson();
            final Type type = new TypeToken<ArrayList<SourcesData>>(){}.getType();
            final ArrayList<SourcesData> result;

            // A parse error or a null result also ends the click without a dialog; the finally
            // block closes the stream on every path through the parse.
            try {
                result = gson.fromJson(new InputStreamReader(fileStream, "UTF-8"), type);
                if(result == null)
                    return;
            }catch (Exception ex){
                return;
            }finally {
                IoUtils.closeSilently(fileStream);
            }

            int i=0;
            // Names and enabled flags are parallel arrays, index i in one matching index i in the
            // other, and the dialog's checkbox positions use the same indices. Example: sources A
            // and B with only A enabled give {"A", "B"} and {true, false}.
            final String[] sources = new String[result.size()];
            final boolean[] enabled_sources = new boolean[result.size()];

            for(SourcesData ms : result) {
                sources[i] = ms.getName();
                enabled_sources[i] = prefs.isSourceEnabled(ms.getName());
                i++;
            }

            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(Prefs_Activity.this);
            builder.setTitle(appContext.getString(R.string.settings_section_Reading__Manga_Sources));
            builder.setMultiChoiceItems(sources, enabled_sources, new DialogInterface.OnMultiChoiceClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // Checkbox changes only update the local array; nothing is saved unless OK is
                    // pressed.
                    enabled_sources[which] = isChecked;
                }
            });
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK writes every source's flag to prefs by name, then opens the splash screen
                    // and finishes this screen so the app starts again with the new source set.
                    for(int i=0; i<enabled_sources.length;i++)
                    {
                        prefs.setSourceEnabled(sources[i],enabled_sources[i]);
                    }

                    Intent intent = new Intent(appContext, SplashScreen.class);
                    startActivity(intent);
                    finish();
                }
            });
            builder.show();

        }
    };

    /**
     * Spinner adapter that applies the OpenSans Light font from assets to the closed spinner view;
     * drop-down rows are built by ArrayAdapter without this font.
     */
    private class FontSpinnerAdapter extends ArrayAdapter<String>
    {
        Typeface typeface;
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
          return getStyledView(position,convertView,parent);
        }
        public FontSpinnerAdapter(Context appContext, int resource, String[] objects) {
            super(appContext, resource, objects);
            // The font is loaded once per adapter and reused for every view it returns.
            typeface = Typeface.createFromAsset(appContext.getAssets(), "fonts/OpenSans-Light.ttf");
        }
        public TextView getStyledView(int position, View convertView, ViewGroup parent){
            // ArrayAdapter builds or recycles the row from the given layout; the cast requires
            // that layout's root to be a TextView.
            TextView myTextView = (TextView) super.getView(position,convertView,parent);
            myTextView.setTypeface(typeface);
            return myTextView;
        }
    }

    /**
     * Clears the disk cache: onPreExecute shows progressDialog, doInBackground calls
     * DiskCache.clear, and onPostExecute dismisses the dialog.
     */
    private class DownloadMangasTask
            extends BackgroundTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(Prefs_Activity.this, "",
                    getString(R.string.download_mangas));
        }

        @Override
        protected Void doInBackground(Void... params) {
            DiskCache diskCache = new DiskCache(appContext);
            diskCache.clear();
            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            // The dialog is dismissed only while the activity is not finishing and the dialog is
            // still showing.
            if(!Prefs_Activity.this.isFinishing())
            {
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }
}
