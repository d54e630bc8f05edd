/*
 * Alert screen for a detected peer. It shows the current time, the name from "pn" and an icon
 * chosen by "ir". Leaving through OK, back, the switch button or destruction tells ServiceBeep to
 * stop the alert sound. The switch button brings ScanListAct to the front with the alert's type,
 * hour and day as extras.
 */
package gmin.app.personalradar.free;

import app.alarm.ThemeHelper;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.core.content.ContextCompat;

import java.util.Calendar;

public class P2PMatchAlertAct extends ComponentActivity {
    int alertType; 
    int alertHour;
    int alertDay;
	ComponentActivity context;
	private long lastAlertId;
	Handler handler;
	
	/**
	 * The handler is built here, so it is bound to the thread that constructs the activity.
	 */
	public P2PMatchAlertAct() {
		super();
		context=this;
		lastAlertId=-1;
		handler=new Handler();
		}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ThemeHelper.applyEdgeToEdge(this, R.id.edgeToEdgeRoot);
		}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    ThemeHelper.applyColorTheme(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.peer_notfy_act);
        ThemeHelper.applyEdgeToEdge(this, R.id.edgeToEdgeRoot); 
        // FLAG_NOT_TOUCH_MODAL lets touches outside this window reach the windows behind it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopAlertSound();
				finish();
				}
			});
		findViewById(R.id.switchSelector).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopAlertSound();
				Intent intent=new Intent(getApplicationContext(), ScanListAct.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("ty", alertType);
				intent.putExtra("tm", alertHour);
				intent.putExtra("td", alertDay);
				startActivity(intent);
				finish();
				}
			});
	}

	/**
	 * Sends action "BCL" with "bst" 0 as a foreground service start. Because onDestroy sends it as
	 * well, every way of leaving the screen stops the sound, even if it is sent twice.
	 */
	private void stopAlertSound() {
		Intent svcIntent = new Intent(context, ServiceBeep.class);
		svcIntent.setAction("BCL");
		svcIntent.putExtra("bst", new Integer(0));
		ContextCompat.startForegroundService(context, svcIntent);
		}

	@Override
	protected void onDestroy() {
		stopAlertSound();
		super.onDestroy();		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and only finishes. The sound stop then comes from onDestroy.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
			}
		return super.onKeyDown(keyCode, event);
		}

	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = getIntent();
		String distinctId=intent.getStringExtra("di");
		String name=intent.getStringExtra("pn");
		int iconRule=intent.getIntExtra("ir", -1);

		// An "ir" of 1 picks one icon, and -1 or a missing extra picks the other. Any other value
		// returns early, leaving time, name and icon as laid out.
		int iconId;
		if(iconRule==1) iconId=R.drawable.traffic_black_24dp;
		else if(iconRule==-1) iconId=R.drawable.traffic_alt_black_24dp;
		else return;
		Calendar cal=Calendar.getInstance();
		// Example at 14:05: "14:05" in 24-hour mode; otherwise "2:05" followed by the locale's
		// lower-case am/pm marker.
		if (DateFormat.is24HourFormat(this)) {
			((TextView)findViewById(R.id.timeHour)).setText(String.format("%tR", cal));
		} else {
			((TextView)findViewById(R.id.timeHour)).setText(String.format("%tl:%tM %tp", cal, cal, cal));
			}
			((TextView)findViewById(R.id.nameText)).setText(name);
			((ImageView)findViewById(R.id.iconImage)).setImageResource(iconId);
			}
		
}
