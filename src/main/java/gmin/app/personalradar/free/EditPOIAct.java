/*
 * Lets the user create or edit one stored point of interest: a name, a description, a latitude and
 * a longitude. The activity opens either on an existing row id ("pid") or with a preset name and
 * coordinates ("pn", "pla", "pln"), and fills its four text boxes from those extras or from the
 * database row. Coordinates can come from GPS fixes, started by the position button, or from a map
 * picker launched for a result. The static lastLocation carries the current coordinates between
 * these paths, with -1/-1 meaning none set. Saving inserts or updates through LocationTable, and
 * deleting asks for consent first.
 */
package gmin.app.personalradar.free;

import app.alarm.DatabaseHelper;
import app.alarm.LocationTable;
import app.alarm.PopupHelper;
import app.alarm.ThemeHelper;
import app.alarm.TrialLicense;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.activity.ComponentActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import gmin.app.personalradar.free.map.MapOsmSetLocAct_rdr;

import java.util.Locale;

public class EditPOIAct extends ComponentActivity {
    /**
     * Static, so it is shared by every instance and outlives the activity. onCreate resets it to
     * the -1/-1 marker and then overwrites it from the extras or the database row.
     */
    private static Location lastLocation = new Location(LocationManager.GPS_PROVIDER);
    ComponentActivity context = this;
    /**
     * -1 marks a new point: savePoi inserts instead of updating, and the delete button stays
     * hidden.
     */
    private long poiId = -1;
    private DatabaseHelper dbHelper = null;


    /**
     * Runs the delete only when message.arg1 equals R.id.ok_button and a row id is set. It returns
     * false on every path.
     */
    Handler.Callback deleteCallback = new Handler.Callback(){
        @Override
        public boolean handleMessage(Message message) {
            if(message.arg1 != R.id.ok_button) return false;
            if(poiId != -1){
                LocationTable.deleteRow(poiId, getApplicationContext(), dbHelper);
                setResult(RESULT_OK);
                finish();
            }
            return false;
        }
    };

    LocationManager locationManager = null;
    Animation loadingAnimation = null;

    boolean settingsOpened = false;

    AnimationDrawable gpsAnimationDrawable = null;

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult only acts on results
     * carrying this code.
     */
    private final int permissionRequestCode = 13239;
    private boolean hasLocationPermission = false;

    /**
     * Returns at once when permission is missing. In that case checkLocationPermission has already
     * asked for it, and a grant re-enters here through onRequestPermissionsResult.
     */
    private void startLocationUpdates(){
        checkLocationPermission();
        if(!hasLocationPermission) return;

        try {
            if (this.locationManager == null) {
                this.locationManager = (LocationManager) context.getApplicationContext().getSystemService(context.LOCATION_SERVICE);
            }
            if (this.loadingAnimation==null) loadingAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.loading_rdr);

            // With GPS off, the coordinate boxes get a placeholder and the system location
            // settings open. settingsOpened lets onResume re-register for updates when the user
            // comes back. The loading animation still starts below.
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false){

                //GPS disabled

                ((EditText)findViewById(R.id.poiLatitudeTxtBox)).setText(String.format("..."));
                ((EditText)findViewById(R.id.poiLongitudeTxtBox)).setText(String.format("..."));

                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                settingsOpened = true;
                context.startActivity(intent);
            }

            startGpsAnimation();
        }
        catch (Exception e){}


        // locationManager stays null if the block above failed before assigning it, and then no
        // updates are requested.
        if(this.locationManager != null) {
            // Drops any earlier registration of the same listener before registering again. The
            // request uses a 1 ms minimum interval and a 1 m minimum distance, so nearly every GPS
            // fix reaches the listener.
            locationManager.removeUpdates(locationListener);

            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 1, locationListener);
            } catch (SecurityException e) {
                // We don't have permission (needs to be requested)
            }
        }
    }

    /**
     * Clears the flag first, so a revoked permission is noticed on every call. The request is
     * asynchronous and leaves the flag false for the current call.
     */
    private void checkLocationPermission(){
        hasLocationPermission = false;
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            hasLocationPermission = true;
        }
        else{
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                    permissionRequestCode);
        }
    }

    /**
     * Validates in order: name, then presence of both coordinates, then that each parses. Each
     * failure hands a message to ThemeHelper.showProgressDialog and returns without writing
     * anything.
     */
    private void savePoi(){
        ContentValues cv = new ContentValues();
        cv.put(getString(R.string.app_TblLocations_Row_name), ((EditText) findViewById(R.id.poiNameTxtBox)).getText().toString().trim());
        cv.put(getString(R.string.app_TblLocations_Row_desc), ((EditText) findViewById(R.id.poiDescTxtBox)).getText().toString().trim());

        if(((EditText) findViewById(R.id.poiNameTxtBox)).getText().toString().isEmpty() ){
            ThemeHelper.showProgressDialog(context, getString(R.string.txt_no_name_entered_JM).replace(":"," ?"));

            return;
        }

        if(((EditText) findViewById(R.id.poiLatitudeTxtBox)).getText().toString().isEmpty()
                || ((EditText) findViewById(R.id.poiLongitudeTxtBox)).getText().toString().isEmpty() ){
            ThemeHelper.showProgressDialog(context, getString(R.string.txt_edit_coord_not_entered_JM));

            return;
        }


        try {
            // A comma is turned into a dot so input like "52,5" parses to 52.5. A parse failure
            // reuses the "coordinates not entered" message.
            cv.put(getString(R.string.app_TblLocations_Row_latitude), Double.parseDouble(((EditText) findViewById(R.id.poiLatitudeTxtBox)).getText().toString().replace(",",".").trim()));
        }catch (Exception e){
            ThemeHelper.showProgressDialog(context, getString(R.string.txt_edit_coord_not_entered_JM));
            return;
        }

        try{
            cv.put(getString(R.string.app_TblLocations_Row_longitude), Double.parseDouble(((EditText) findViewById(R.id.poiLongitudeTxtBox)).getText().toString().replace(",",".").trim()));
        }
        catch(Exception e){
            ThemeHelper.showProgressDialog(context, getString(R.string.txt_edit_coord_not_entered_JM));
            return;
        }

        // poiId chooses between inserting a new row and updating the existing one.
        if(poiId == -1) LocationTable.insertRow(cv, context, dbHelper);
        else LocationTable.updateRow(poiId, cv, getApplicationContext(), dbHelper);

        setResult(RESULT_OK);
        finish();
    }

    /**
     * The theme attribute must resolve to an animation-list drawable, or the cast to
     * AnimationDrawable throws. Inside startLocationUpdates that exception is swallowed, but from
     * onProviderEnabled it is not caught.
     */
    private void startGpsAnimation(){
        // Load the ImageButton with the loading animation
        ImageView loadingImageView = (ImageView) findViewById(R.id.poiOnMapBtn);
        loadingImageView.setImageResource(ThemeHelper.getThemeAttrResourceId(context, R.attr.th_anim_Loading));
        gpsAnimationDrawable = (AnimationDrawable) loadingImageView.getDrawable();


        // Binds the drawable to the button and makes it visible, restarting it from its first
        // frame, before the posted task calls start().
        gpsAnimationDrawable.setCallback(loadingImageView);
        gpsAnimationDrawable.setVisible(true, true);

        // Start the animation
        loadingImageView.post(new AnimationStartTask());
    }


    /**
     * Does nothing until an animation has been started at least once. Otherwise it puts the
     * theme's select-position icon back on the button.
     */
    private void stopGpsAnimation(){
        if(gpsAnimationDrawable == null) return;
        ((ImageView) findViewById(R.id.poiOnMapBtn)).post(new AnimationRestartTask());
        ((ImageView) findViewById(R.id.poiOnMapBtn)).setImageResource(ThemeHelper.getThemeAttrResourceId(context, R.attr.th_map_selectPosBtn_rdr));
    }

    // Runnables that start the animation
    class AnimationStartTask implements Runnable {
        @Override
        public void run() {
            if (gpsAnimationDrawable != null) {
                gpsAnimationDrawable.start();
            }
        }
    }

    class AnimationRestartTask implements Runnable {
        @Override
        public void run() {
            if (gpsAnimationDrawable != null) {
                gpsAnimationDrawable.start(); // Restarting the animation
            }
        }
    }

    /**
     * Created on the first GPS fix and released in onDestroy.
     */
    ToneGenerator toneGenerator = null;

    final LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location newLocation) {
            try{
                // Plays a 30 ms tone on the alarm stream at volume 40 for each fix. Any failure to
                // create or play it is ignored, so the coordinates still update.
                if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 40);
                toneGenerator.startTone(ToneGenerator.TONE_SUP_ERROR, 30);
            }
            catch (Exception e) {}

            // Storing the fix here makes the map button send mode 2 with these coordinates.
            EditPOIAct.lastLocation = newLocation;

            // Locale.US with %.6f keeps a dot as the decimal separator whatever the device locale,
            // so savePoi can parse the text back. For example 52.1234567 is shown as "52.123457".
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    ((EditText) findViewById(R.id.poiLatitudeTxtBox)).setText(String.format(Locale.US, "%.6f", newLocation.getLatitude()));
                    ((EditText) findViewById(R.id.poiLongitudeTxtBox)).setText(String.format(Locale.US, "%.6f", newLocation.getLongitude()));
                }
            });

        }

        @Override
        public void onProviderDisabled(String provider) {
            // Provider callbacks switch the button between the loading animation and the
            // select-position icon.
            stopGpsAnimation();
        }

        @Override
        public void onProviderEnabled(String provider) {
            startGpsAnimation();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode != RESULT_OK) return;

        // 13452 is the request code used when launching the map picker. A result is applied only
        // when it carries both "la" and "ln".
        if(requestCode == 13452){
            if(data == null) return;
            if(data.hasExtra("la") && data.hasExtra("ln")){
                lastLocation.setLatitude(data.getDoubleExtra("la", -1));
                lastLocation.setLongitude(data.getDoubleExtra("ln", -1) );

                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        ((EditText) findViewById(R.id.poiLatitudeTxtBox)).setText(String.format(Locale.US, "%.6f", lastLocation.getLatitude()));
                        ((EditText) findViewById(R.id.poiLongitudeTxtBox)).setText(String.format(Locale.US, "%.6f", lastLocation.getLongitude()));
                        ((EditText) findViewById(R.id.poiNameTxtBox)).setText(data.getStringExtra("lnm") )  ;
                        ((EditText) findViewById(R.id.poiDescTxtBox)).setText(data.getStringExtra("lds") );
                    }
                });
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);

        // Re-applies the edge-to-edge handling to rootLayout after a configuration change.
        ThemeHelper.applyEdgeToEdge(this, R.id.rootLayout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeHelper.applyThemeFromPrefs(context);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_subedit_poi_rdr);

        ThemeHelper.applyEdgeToEdge(this, R.id.rootLayout);

        // With no "pid", the activity finishes unless at least one of "pn", "pla" or "pln" is
        // present.
        if(getIntent() != null && getIntent().hasExtra("pid"))  poiId = getIntent().getLongExtra("pid", -1);
        else if(getIntent() != null && !getIntent().hasExtra("pn") && !getIntent().hasExtra("pla") && !getIntent().hasExtra("pln")){
            finish();
        }

        if(poiId == -1){
            ((EditText) findViewById(R.id.poiNameTxtBox)).setText("");
            ((EditText) findViewById(R.id.poiDescTxtBox)).setText("");
            ((EditText) findViewById(R.id.poiLatitudeTxtBox)).setText("");
            ((EditText) findViewById(R.id.poiLongitudeTxtBox)).setText("");
        }

        // Resets the shared marker so coordinates left over from an earlier instance are not
        // reused.
        lastLocation.setLatitude(-1);
        lastLocation.setLongitude(-1);

        dbHelper = new DatabaseHelper(getApplicationContext());

        settingsOpened = false;

        // Preset values apply only when all three extras are present, and they replace the -1/-1
        // marker.
        if(getIntent() != null && getIntent().hasExtra("pn") && getIntent().hasExtra("pla") && getIntent().hasExtra("pln")){
            ((EditText) findViewById(R.id.poiNameTxtBox)).setText(getIntent().getStringExtra("pn") );
            ((EditText) findViewById(R.id.poiDescTxtBox)).setText("");
            lastLocation.setLatitude(getIntent().getDoubleExtra("pla",0) );
            lastLocation.setLongitude(getIntent().getDoubleExtra("pln",0) );
            ((EditText) findViewById(R.id.poiLatitudeTxtBox)).setText(String.format(Locale.US, "%.6f", lastLocation.getLatitude()));
            ((EditText) findViewById(R.id.poiLongitudeTxtBox)).setText(String.format(Locale.US, "%.6f", lastLocation.getLongitude()));
        }

        (findViewById(R.id.poiOnMapBtn)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startLocationUpdates();
                        }
                    });

        // Sends mode 1 when no coordinates are known and mode 2 otherwise. Current coordinates,
        // the row id, and the typed name and description go along, and the result comes back in
        // onActivityResult under code 13452.
        findViewById(R.id.poiMapEditBtn ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), MapOsmSetLocAct_rdr.class);

                if(lastLocation.getLatitude()==-1 && lastLocation.getLongitude()==-1) intent.putExtra("md", new Integer(1) );
                else intent.putExtra("md", new Integer(2) );
                intent.putExtra("id", new Long(poiId) );

                intent.putExtra("la", lastLocation.getLatitude() );
                intent.putExtra("ln", lastLocation.getLongitude() );

                String name = ((EditText) findViewById(R.id.poiNameTxtBox)).getText().toString();
                if(name == null) name = "";
                intent.putExtra("pn", name);
                name = ((EditText) findViewById(R.id.poiNameTxtBox)).getText().toString();
                if(name == null) name = "";
                String lds = ((EditText) findViewById(R.id.poiDescTxtBox)).getText().toString();
                if(lds == null) lds = "";
                intent.putExtra("lnm", name);
                intent.putExtra("lds", lds);
                startActivityForResult(intent, 13452);
            }
        });
        // Only an existing row can be deleted, and the consent dialog routes the user's choice to
        // deleteCallback.
        if(poiId == -1) findViewById(R.id.poiDeleteBtn ).setVisibility(View.GONE);
        else{
            findViewById(R.id.poiDeleteBtn ).setVisibility(View.VISIBLE);
            findViewById(R.id.poiDeleteBtn ).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupHelper.showConsentDialog(
                            view, "?"
                            ,deleteCallback ,false
                    );


                }
            });
        }
        (findViewById(R.id.btn_OK )).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePoi();
            }
        });

        findViewById(R.id.poiCancelBtn ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });


        // settingsOpened was cleared above, so this block runs on every create. It returns early
        // when LocationTable.getRow finds no row, which also leaves progressDialog unset.
        if(settingsOpened==false){
            ContentValues cv = LocationTable.getRow(poiId, getApplicationContext(), dbHelper);
            if(cv == null){
                return;
            }

            cv.getAsInteger(getString(R.string.app_TblLocations_Row_type));

            ((EditText) findViewById(R.id.poiNameTxtBox)).setText(cv.getAsString(getString(R.string.app_TblLocations_Row_name)));
            ((EditText) findViewById(R.id.poiDescTxtBox)).setText(cv.getAsString(getString(R.string.app_TblLocations_Row_desc)));

            // Database coordinates are used only when no preset coordinates replaced the marker.
            // For example, opening with "pid" plus "pla"/"pln" shows the preset coordinates but
            // the stored name and description.
            if(lastLocation.getLatitude()==-1 && lastLocation.getLongitude()==-1) {
                lastLocation.setLatitude(cv.getAsDouble(getString(R.string.app_TblLocations_Row_latitude)));
                lastLocation.setLongitude(cv.getAsDouble(getString(R.string.app_TblLocations_Row_longitude)));
            }
            ((EditText) findViewById(R.id.poiLatitudeTxtBox)).setText(String.format(Locale.US, "%.6f", lastLocation.getLatitude()));
            ((EditText) findViewById(R.id.poiLongitudeTxtBox)).setText(String.format(Locale.US, "%.6f", lastLocation.getLongitude()));
        }

            // Non-cancelable dialog, created only when onCreate reaches this point. onResume and
            // onDestroy check it for null before hiding it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("...");
            progressDialog.setCancelable(false);

    }

    /**
     * Static, so a dialog held here is dismissed by whichever instance is destroyed.
     */
    static Dialog activeDialog = null;
    ProgressDialog progressDialog;


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops GPS updates, frees the tone generator and closes the database helper. Each step is
        // skipped when that resource was never created.
        if(locationManager != null) locationManager.removeUpdates(locationListener);

        if(toneGenerator != null) toneGenerator.release();

        if(progressDialog != null) progressDialog.hide();

        if(activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss();

        if(dbHelper != null) dbHelper.close();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Any result other than a grant for permissionRequestCode leaves the flag false, and
        // nothing further happens.
        hasLocationPermission = false;

        if (requestCode == permissionRequestCode && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission granted
            hasLocationPermission = true;
            startLocationUpdates();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(progressDialog != null) progressDialog.hide();

        // Set when startLocationUpdates opened the location settings. Coming back re-registers the
        // GPS listener once and clears the flag.
        if(settingsOpened == true) {
            settingsOpened = false;

            if(locationManager != null) {
                locationManager.removeUpdates(locationListener);

                try {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 1, locationListener);
                } catch (SecurityException e) {
                    // We don't have permission (needs to be requested)
                }
            }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The ad layout is shown when TrialLicense denies access and hidden otherwise,
        // re-evaluated on every start.
        if(!TrialLicense.isAccessAllowed(context)){
            ( findViewById(R.id.adLayout )).setVisibility(View.VISIBLE);
        }
        else{
            ( findViewById(R.id.adLayout )).setVisibility(View.GONE);
        }
    }
}
