package gmin.app.personalradar.free;

import app.alarm.SettingsStore;
import app.alarm.DatabaseHelper;
import app.alarm.AlarmService;
import app.alarm.SmsHelper;
import app.alarm.ThemeHelper;

import app.wifidirect.AesCipher;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class DevIDdlgAct extends Activity
{
	public static int MODE_EDIT =1;
	public static int MODE_VIEW =2;
	
	private final int requestCode = 9032;
	Activity activity = this;
	StringBuffer shareText;
	private String deviceAddress;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode != Activity.RESULT_OK) return;

		if (requestCode == this.requestCode) 
			if (data != null) {
				if (data.hasExtra("svi") && data.hasExtra("iss")) {
			    	if (data.getStringExtra("iss") != null && !data.getStringExtra("iss").isEmpty()) {
    		    		if (shareText.toString() != null && !shareText.toString().isEmpty()) {
	    		    		String _d = data.getStringExtra("iss");
				    		switch (data.getIntExtra("svi", -1))  {
							case R.id.devid_sms:
								SmsHelper.sendSms(activity, _d, shareText.toString());
								break;
							case R.id.devid_mail:
								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.putExtra(Intent.EXTRA_EMAIL, _d.split(","));
								intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " / " + getString(R.string.developerID_txt));
								intent.putExtra(Intent.EXTRA_TEXT, shareText.toString());
								intent.setType("message/rfc822");
								if (intent.resolveActivity(getPackageManager()) != null) {
									startActivity(Intent.createChooser(intent, getResources().getString(R.string.shareBySMS_EMAIL_title)));
								}
								break;
							}

			        	    setResult(Activity.RESULT_OK);
			                finish();
		    		     }
				    }
				}
		   }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ThemeHelper.applyColorTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_developer_id);

		deviceAddress = (AesCipher.getFixedAddress(activity));
		// the text being shared while the contact picker was open
		if (savedInstanceState != null && savedInstanceState.getString("st") != null)
			shareText = new StringBuffer(savedInstanceState.getString("st"));

		// if edit mode
		if (getIntent().getIntExtra("md", -1 ) == MODE_EDIT ) {
			
			// save the addresses and close
			(findViewById(R.id.developerid_buttonPanel_cancel_ID)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					
	                DatabaseHelper dbHelper = new DatabaseHelper(activity);
	                String tbName = activity.getResources().getString(R.string.db_table_address_name);

					String _s = ((EditText) findViewById(R.id.developerPhoneNr_ID)).getText().toString().replace("/","").trim();

					// must be at least 5 characters
	                if ( _s.length() < 5 ) { 
                		dbHelper.close();
	                	return;
                	}             		
                	
                	ContentValues values = new ContentValues();
                	values.clear();
                	values.put(activity.getString(R.string.app_db_address_type), activity.getString(R.string.app_db_address_sms));
                	values.put(activity.getString(R.string.app_db_address_value), _s);
                	dbHelper.getWritableDatabase().update(tbName, values,(activity.getString(R.string.app_db_address_type) + " = ?"),new String[] {activity.getString(R.string.app_db_address_sms)});

					_s = ((EditText) findViewById(R.id.developerMail_ID)).getText().toString().trim();

					// must be at least 5 characters
	                if ( _s.length() < 5 ) { 
                		dbHelper.close();
	                	return;
                	}             		
                	
                	values.clear();
                	values.put(activity.getString(R.string.app_db_address_type), activity.getString(R.string.app_db_address_email));
                	values.put(activity.getString(R.string.app_db_address_value), _s);
                	
                	dbHelper.getWritableDatabase().update(tbName, values,(activity.getString(R.string.app_db_address_type) + " = ?"),new String[] {activity.getString(R.string.app_db_address_email)});
                	
                	dbHelper.close();

                	SharedPreferences prefs = getSharedPreferences("japf", Context.MODE_PRIVATE);
                	SharedPreferences.Editor editor = prefs.edit();
                	
                	editor.putInt("scs", 0);
                	editor.commit();

                	// stop the service
                    Intent _i = new Intent(activity, AlarmService.class);
                    _i.setAction("STOP");
                    ContextCompat.startForegroundService(activity, _i);

                    Intent returnIntent = new Intent();
        	    	setResult(Activity.RESULT_OK, returnIntent);
        	    	finish();
				}
			});

			// share button
			if (!SmsHelper.isSmsCapable (activity)) (findViewById(R.id.devid_sms)).setEnabled(false);
			else (findViewById(R.id.devid_sms)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
                {
                	ThemeHelper.showPopupMenu(activity, v, getString(R.string.share_menu_title), new Handler.Callback()
					{
						@Override
						public boolean handleMessage(Message m)
						{
							if (m == null) { finish(); return false;}

							String _d = ((EditText) findViewById(R.id.developerPhoneNr_ID)).getText().toString();
							String _e = ((EditText) findViewById(R.id.developerMail_ID)).getText().toString();
							if (_d==null || _d.length()<5) { finish(); return false; }
							if (_e==null || _e.isEmpty()) { finish(); return false; }
							
							_d = _d.replace("/","").trim();
							_e = _e.trim();
							
							shareText = new StringBuffer();
							shareText.append(Uri.parse(getString(R.string.app_name)+ ":  " +_d + "\n" + 
											 getString(R.string.example_sms) + "  " + _e + "\n\n" + 
											 activity.getString(R.string.developerID_txt)));
							Intent intent;
							switch (m.arg1) {
							case R.id.m_opt_b_remove:
								intent = new Intent(activity, PhoneContactsListAct_v2.class);
								intent.putExtra("ct", 2);
								intent.putExtra("svi", R.id.devid_mail);
								startActivityForResult(intent, requestCode);
								break;
							case R.id.m_opt_b_edit:
								intent = new Intent(activity, PhoneContactsListAct_v2.class);
								intent.putExtra("ct", 1);
								intent.putExtra("svi", R.id.devid_sms);
								startActivityForResult(intent, requestCode);
								break;
							}
							return false;

						}
					});
                }
            });
		}
		else if (getIntent().getIntExtra("md", -1 ) == MODE_VIEW ) {
			(findViewById(R.id.developerid_buttonPanel_cancel_ID)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});
		}

		((EditText) findViewById(R.id.developerPhoneNr_ID)).addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					
				}

				@Override
				public void afterTextChanged(Editable editable)
				{
					String f = ((EditText) findViewById(R.id.developerMail_ID)).getText().toString();
					if(f==null) f="";
					
					if(editable.toString().replace("/","").trim().length() > 4 && f.length() > 4) {
						(findViewById(R.id.devid_sms)).setEnabled(true);
						(findViewById(R.id.developerid_buttonPanel_cancel_ID)).setEnabled(true);
						((ImageButton) findViewById(R.id.developerid_buttonPanel_cancel_ID)).setImageResource
							(ThemeHelper.getThemeAttrResourceId(activity, R.attr.ic_ok));
						}
					else {
						(findViewById(R.id.devid_sms)).setEnabled(false);
						(findViewById(R.id.developerid_buttonPanel_cancel_ID)).setEnabled(false);
						((ImageButton) findViewById(R.id.developerid_buttonPanel_cancel_ID)).setImageResource(R.drawable.ic_tab_unselected_gmin_app);
						}
				}
			});

		((EditText) findViewById(R.id.developerMail_ID)).addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {
            	
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            	String p = ((EditText) findViewById(R.id.developerPhoneNr_ID)).getText().toString();
				if(p==null) p="";
				
            	if(s.toString().trim().length() > 4 && p.length() > 4) {
					(findViewById(R.id.devid_sms)).setEnabled(true);
                    findViewById(R.id.developerid_buttonPanel_cancel_ID).setEnabled(true);
                    ((ImageButton) findViewById(R.id.developerid_buttonPanel_cancel_ID)).setImageResource
                            (ThemeHelper.getThemeAttrResourceId(activity, R.attr.ic_ok)); 
    			}
				else {
					(findViewById(R.id.devid_sms)).setEnabled(false);
					(findViewById(R.id.developerid_buttonPanel_cancel_ID)).setEnabled(false);
					((ImageButton) findViewById(R.id.developerid_buttonPanel_cancel_ID)).setImageResource(R.drawable.ic_tab_unselected_gmin_app);
    			}
           }
        });

	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (shareText != null) outState.putString("st", shareText.toString());
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		if (getIntent().getIntExtra("md", -1 ) == MODE_EDIT) {

			String value, value2;
			SettingsStore settings = new SettingsStore(activity);
			settings.readAll(activity);

			value = settings.getValue(getApplicationContext(), activity.getString(R.string.app_db_address_sms).trim());
			value2 = settings.getValue(getApplicationContext(), activity.getString(R.string.app_db_address_email).trim());
			
			if (value.length()> 4)
				((EditText) findViewById(R.id.developerPhoneNr_ID)).setText(value);
			else 
				((EditText) findViewById(R.id.developerPhoneNr_ID)).setText("");

			if (value2==null || value2.isEmpty())
				((EditText) findViewById(R.id.developerMail_ID)).setText("");
			else 
				((EditText) findViewById(R.id.developerMail_ID)).setText(value2);

			((TextView) findViewById(R.id.devid_myDevID)).setText(value + "/" + deviceAddress);
			
			if (((EditText) findViewById(R.id.developerPhoneNr_ID)).getText().toString().trim().length() > 4) {
				(findViewById(R.id.devid_sms)).setEnabled(true);
				(findViewById(R.id.developerid_buttonPanel_cancel_ID)).setEnabled(true);
				((ImageButton) findViewById(R.id.developerid_buttonPanel_cancel_ID)).setImageResource(ThemeHelper.getThemeAttrResourceId(activity, R.attr.ic_ok));
			} else {
				(findViewById(R.id.devid_sms)).setEnabled(false);
				(findViewById(R.id.developerid_buttonPanel_cancel_ID)).setEnabled(false);
				((ImageButton) findViewById(R.id.developerid_buttonPanel_cancel_ID)).setImageResource(R.drawable.ic_tab_unselected_gmin_app);
			}
		}
		else if (getIntent().getIntExtra("md", -1 ) == MODE_VIEW) {

		}
	}
}
