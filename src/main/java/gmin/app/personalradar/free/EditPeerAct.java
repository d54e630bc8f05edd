/*
 * Edits one stored record (area id, name, repetition, notes) through AlarmStore: a new one when
 * the "pi" long extra is absent or -1, otherwise the record with that id. On start the fields are
 * prefilled from the "stn" and "rdid" extras when both are longer than four characters; otherwise
 * they are loaded from the database. The scan button opens a 15-second progress popup. During that
 * window ApiReceiver gathers distinct "api" strings from local broadcasts into foundIds, and at
 * the end a choice popup lets the user pick one into the area id field through showTextCallback.
 * Saving inserts or updates the record, and deleting asks for consent first; both end with
 * RESULT_OK.
 */
package gmin.app.personalradar.free;

import app.alarm.AlarmStore;
import app.alarm.ChoicePopup;
import app.alarm.DatabaseHelper;
import app.alarm.PermissionHelper;
import app.alarm.PopupHelper;
import app.alarm.SettingsStore;
import app.alarm.ThemeHelper;
import app.alarm.TrialLicense;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import lifecycle.PausableView;
import app.support.DialogBuilder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import androidx.activity.ComponentActivity;
import androidx.core.app.AlarmManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;

public class EditPeerAct extends ComponentActivity {
	private boolean ready = false;
    private ComponentActivity activity = this;
	SettingsStore settings = null;
	DatabaseHelper peerDb = null;
	ContentValues pendingValues = null;
    private long lastScanTime = -1;
    /**
     * Length of one scan window in milliseconds. Both the delayed popup close and the progress
     * loop of the scan thread run for this long.
     */
    private final int timeoutMillis = 15*1000;
    private static Thread scanThread;
    PopupWindow scanPopup;
    /**
     * Holds distinct non-empty ids from ApiReceiver in arrival order. It is cleared at every scan
     * start, so the choice list only shows ids heard since the last tap.
     */
    ArrayList foundIds = new ArrayList();
    private String stationName ;
    private String radarId ;
    private PausableView lifecycleHelper;
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        ThemeHelper.applyEdgeToEdge(this, R.id.edgeToEdgeRoot);
		}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ThemeHelper.applyThemeFromPrefs(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_peer_act);
        ThemeHelper.applyEdgeToEdge(this, R.id.edgeToEdgeRoot);
		settings=new SettingsStore(getApplicationContext());
        peerDb=new DatabaseHelper(activity);
		stationName = getIntent().getStringExtra("stn");
		radarId = getIntent().getStringExtra("rdid");
        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveEntry(v.getId());
				}
			});
		// A "pi" of -1 marks a new record, so there is nothing to delete and the button is hidden.
		if(null!=getIntent() && (getIntent().getLongExtra("pi",-1) == -1)) {
			findViewById(R.id.deleteButton).setVisibility(View.GONE);

		} else {
			findViewById(R.id.deleteButton).setVisibility(View.VISIBLE);
			findViewById(R.id.deleteButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deletion happens only in deleteCallback, and only when the consent dialog
					// reports its ok button.
					PopupHelper.showConsentDialog(v, "?", deleteCallback, false);
					}
				});
		}
		findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED,new Intent());
				finish();
			}
		});
		ImageView imgScan=findViewById(R.id.imageScanStation);
		imgScan.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				startScan();
			}
		});
		// The receiver goes through LocalBroadcastManager, so only broadcasts sent through the
		// same in-process manager reach it. It is unregistered in onDestroy.
		receiver=new ApiReceiver();
		IntentFilter filter=new IntentFilter("gmin.app.justarived.BROADCAST");
       LocalBroadcastManager.getInstance(this).registerReceiver(receiver,filter);
	}


   ApiReceiver receiver;
   /**
    * Runs on the main thread, as LocalBroadcastManager delivers there, so foundIds is only changed
    * from that thread. Duplicate or empty "api" values are ignored.
    */
   private class ApiReceiver extends BroadcastReceiver {
   	@Override
   	public void onReceive(Context context, Intent intent){
   		   String mac=intent.getStringExtra("api");
   		   if(mac!=null && mac.isEmpty()==false){
                   if(!foundIds.contains(mac)) {
                       foundIds.add(mac);
                       }
   		   }
   	}
   }
   
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		}

	@Override
	protected void onStart() {
		super.onStart();
		if(!TrialLicense.isAccessAllowed(activity)) {
			findViewById(R.id.nagIcon).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.nagIcon).setVisibility(View.GONE);
			}
		// Prefill path for an id handed in by the caller. Example: rdid "abc/def1" fills area id
		// with "abc/def1" and name with "abc". A slash at index 0, or no slash, leaves the name
		// untouched.
		if(stationName!=null && stationName.length()>4 && radarId!=null && radarId.length()>4) {
			((EditText)findViewById(R.id.activityAreaId)).setText(radarId);
           if(radarId.indexOf("/")>0) {
               ((EditText)findViewById(R.id.activityName)).setText(radarId.substring(0, radarId.indexOf("/")));
               }
			((EditText)findViewById(R.id.activityNotes)).setText(getString(R.string.station) + ":  " + stationName);
		} else {
			// Without a usable station and id, the stored record (if any) fills the fields.
			loadEntry();
		}
		}

	@Override
	protected void onPause() {
		if (lifecycleHelper != null)
			lifecycleHelper.pause();
		super.onPause();
		}

	@Override
	protected void onResume() {
		super.onResume();
       if (lifecycleHelper != null)
           lifecycleHelper.resume();
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
        if(lifecycleHelper != null)
            lifecycleHelper.destroy();
        if (peerDb != null) {
            peerDb.close();
            }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

	/**
	 * Gets its result in three ways: a delete when called with the delete button id and a known
	 * record, an early return with a prompt when area id or name is empty, or a write of all four
	 * trimmed fields followed by finish.
	 */
	private void saveEntry(int viewId) {
		long peerId = activity.getIntent().getLongExtra("pi", -1);
		ContentValues values = new ContentValues();
		values.clear();
		if (viewId == (R.id.deleteButton) && peerId != -1) {
			AlarmStore.deleteAlarm(peerId, activity, peerDb);
			setResult(Activity.RESULT_OK,new Intent());
			finish();
			return;
			}
		String areaId = ((EditText)findViewById(R.id.activityAreaId)).getText().toString();
		if (areaId == null || areaId.isEmpty()) {
			// The prompt reuses the field label with its colon replaced. Example: "ID:" becomes
			// "ID ?".
			ThemeHelper.showProgressDialog(activity, activity.getString(R.string.id_prompt).replace(":", " ?"));
			return;
			}
		String name = ((EditText)findViewById(R.id.activityName)).getText().toString();
		if (name == null || name.isEmpty()) {
			ThemeHelper.showProgressDialog(activity, activity.getString(R.string.name_prompt).replace(":", " ?"));
			return;
			}
		// The ContentValues keys are the column names held in string resources, the same keys
		// loadEntry reads back.
		values.put(activity.getString(R.string.activity_area_id), ((EditText) findViewById(R.id.activityAreaId)).getText().toString().trim());
		values.put(activity.getString(R.string.activity_name), ((EditText) findViewById(R.id.activityName)).getText().toString().trim());
		values.put(activity.getString(R.string.activity_repetition), ((EditText) findViewById(R.id.activityRepetition)).getText().toString().trim());
		values.put(activity.getString(R.string.activity_notes), ((EditText) findViewById(R.id.activityNotes)).getText().toString().trim());
		// A known id updates in place; -1 inserts a new row.
		if (peerId != -1) {
			AlarmStore.updateAlarm(peerId ,values, activity, peerDb);
			}
		else {
			AlarmStore.insertAlarm(values, activity, peerDb);
			}
		setResult(Activity.RESULT_OK,new Intent());
		finish();
		}

    /**
     * lastScanTime records when this scan began. Each call starts a fresh popup, delayed task and
     * progress thread.
     */
    private void startScan() {
        foundIds.clear();
        lastScanTime=System.currentTimeMillis();
        SharedPreferences pref=getSharedPreferences("japf", MODE_PRIVATE);
        // A "scs" of 0 means scanning is not active; P2PBgService2 reads the same preference to
        // choose its notification text. commit() writes synchronously, so the value is stored
        // before the service starts and reads it.
        if(pref.getInt("scs", 0)==0) {
            PermissionHelper.requestPermissions(activity, 10, false);
            SharedPreferences.Editor editor=pref.edit();
            editor.putInt("scs", 1);
            editor.putInt("sfnc", 0);
            editor.commit();
            // Sets a broadcast alarm to AlarmReceiver 5 seconds from now. FLAG_CANCEL_CURRENT
            // replaces any earlier pending intent with request code 0 for that receiver.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.SECOND, 5);
            Intent alarmIntent=new Intent(activity, AlarmReceiver.class);
            PendingIntent pi = PendingIntent.getBroadcast(activity, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // From Android 12, exact alarms need user permission, so the system settings screen
            // for this package is opened when it is not granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!am.canScheduleExactAlarms()) {
                    Intent settingsIntent = new Intent();
                    settingsIntent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                    settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    settingsIntent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(settingsIntent, 72345);
                    }
                }
            AlarmManagerCompat.setExactAndAllowWhileIdle(am, AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
            // The "P2PBgSrvc2:start" action makes the service start its scanner and the scan beep.
            Intent svcIntent=new Intent(activity, P2PBgService2.class);
            svcIntent.setAction("P2PBgSrvc2:start");
            ContextCompat.startForegroundService(activity, svcIntent);
            }
        final View dialogView= findViewById(R.id.imageScanStation);
        DialogBuilder dialogBuilder = new DialogBuilder();
        dialogBuilder.createPopup(activity, R.layout.wifi_dialog);
        final View popupView=dialogBuilder.getContentView();
        scanPopup = dialogBuilder.getPopupWindow();
        dialogBuilder.setMessage(getString(R.string.dia_onscanning));
        final SeekBar progress=(SeekBar) popupView.findViewById(R.id.progress);
        // after the scan time: close the progress popup and offer the found ids
        new Handler().postDelayed(new Runnable() {
            @Override
                public void run() {
                if(popupView != null && popupView.findViewById(R.id.progress).getVisibility()==View.VISIBLE){
                    scanPopup.dismiss();
                    }
                if(ChoicePopup.isPopupShowing() == true || isFinishing()) {
                    return;
                    }
                ChoicePopup.showChoices(activity, findViewById(R.id.imageScanStation), foundIds, showTextCallback);
                }
            }, timeoutMillis);
        // Posts one progress update about every second for timeoutMillis. Afterwards it dismisses
        // the popup on the UI thread if the bar is still shown, so the popup closes even when the
        // delayed task's check found it hidden.
        scanThread=new Thread(new Runnable() {
            final Handler handler=uiHandler;
            public void run() {
				long now = System.currentTimeMillis();
				while (System.currentTimeMillis() - now < timeoutMillis && handler!=null) {
					handler.post(new Runnable() {
                            public void run() {
                                SeekBar progress=(SeekBar) popupView.findViewById(R.id.progress);
                                // Percentage of the window elapsed. Example: 6000 ms in gives
                                // 100*6000/15000 = 40.
                                progress.setProgress((int)((100*(System.currentTimeMillis()-now))/timeoutMillis));
                                }
						});
					try {
						Thread.sleep(1*1000);
						} catch(Exception ee){};
					}
				if (popupView != null && popupView.findViewById(R.id.progress).isShown()==true) {
					if(scanPopup!=null){
						  handler.post(new Runnable(){
							@Override
							public void run() {
								scanPopup.dismiss();
								}
							});
						}
					}
        	}
			});
		// The popup is shown before the thread starts, so the first progress update finds a
		// displayed bar.
		dialogBuilder.showPopup(activity, dialogView, ThemeHelper.getThemeIndex(activity));
		scanThread.start();
		}

    /**
     * Receives the id picked in the choice popup as msg.obj and writes it into the area id field;
     * returning true marks the message handled.
     */
    Handler.Callback showTextCallback=new Handler.Callback() {
       @Override
       public boolean handleMessage(Message msg) {
           String text=(String)msg.obj;
           EditText ed=(EditText) findViewById(R.id.activityAreaId);
           ed.setText(text);
           return true;
           }
		};

    /**
     * Leaves the fields unchanged when there is no stored id or the record cannot be read.
     */
    private void loadEntry() {
		Intent intent = activity.getIntent();
		if (intent.getLongExtra("pi", -1) != -1) {
			ContentValues values = AlarmStore.readAlarm(activity.getIntent().getLongExtra("pi", -1), activity, peerDb);
			if (values != null) {
				((EditText) findViewById(R.id.activityAreaId)).setText(values.getAsString(activity.getString(R.string.activity_area_id)));
				((EditText) findViewById(R.id.activityName)).setText(values.getAsString(activity.getString(R.string.activity_name)));
				((EditText) findViewById(R.id.activityRepetition)).setText(values.getAsString(activity.getString(R.string.activity_repetition)));
				((EditText) findViewById(R.id.activityNotes)).setText(values.getAsString(activity.getString(R.string.activity_notes)));
				}
			}
		}
    
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionHelper.handlePermissionResult(activity, uiHandler, requestCode, permissions, grantResults);
		}

    /**
     * Only a message whose arg1 is the dialog's ok button id, with a known record, deletes it and
     * closes with RESULT_OK. Every other answer keeps the activity open.
     */
    Handler.Callback deleteCallback=new Handler.Callback(){
		@Override
		public boolean handleMessage(Message m){
			switch(m.arg1){
				case R.id.ok_button:
					long peerId = activity.getIntent().getLongExtra("pi", -1);
					if (peerId != -1) {
						AlarmStore.deleteAlarm(peerId, activity, peerDb);
						setResult(Activity.RESULT_OK);
						finish();
						return false;
						}
				}
			return false;
			}
		};

	/**
	 * Built as a field during construction on the main thread, so it posts to the main looper. The
	 * scan thread relies on this to touch views.
	 */
	private Handler uiHandler=new Handler();

}
