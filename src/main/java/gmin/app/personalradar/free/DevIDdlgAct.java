/*
 * Lets the user enter a phone number and a mail address, store them, and share them with contacts
 * by SMS or mail. The "md" extra of the launching intent chooses the mode. In edit mode the action
 * button writes both addresses to the address table, resets a preference and sends STOP to
 * AlarmService. The share button builds shareText and opens a contact picker, and onActivityResult
 * sends that text to the picked recipients. onStart fills the fields from SettingsStore, text
 * watchers switch the buttons on or off as the fields change, and onSaveInstanceState keeps
 * shareText if the activity is recreated.
 */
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
	/**
	 * Compared with the "md" extra; any other value, including a missing extra (-1), leaves the
	 * action button without a listener and the fields unfilled.
	 */
	public static int MODE_EDIT =1;
	public static int MODE_VIEW =2;
	
	/**
	 * The same code goes to startActivityForResult and is checked in onActivityResult, so only
	 * contact-picker results are acted on.
	 */
	private final int requestCode = 9032;
	Activity activity = this;
	/**
	 * Built in the share-menu callback just before the picker opens, read when the picker returns,
	 * and saved under "st" so it survives recreation.
	 */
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
    		    		// shareText comes either from the share callback or from the "st" value
    		    		// restored in onCreate.
    		    		if (shareText.toString() != null && !shareText.toString().isEmpty()) {
	    		    		String recipients = data.getStringExtra("iss");
				    		// "svi" echoes the view id the picker was started with and so selects
				    		// the channel; "iss" holds the recipients.
				    		switch (data.getIntExtra("svi", -1))  {
							case R.id.devid_sms:
								SmsHelper.sendSms(activity, recipients, shareText.toString());
								break;
							case R.id.devid_mail:
								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.putExtra(Intent.EXTRA_EMAIL, recipients.split(","));
								intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " / " + getString(R.string.developerID_txt));
								intent.putExtra(Intent.EXTRA_TEXT, shareText.toString());
								intent.setType("message/rfc822");
								// The chooser opens only if some app handles the intent, but the
								// activity still finishes below either way.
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

		// Shown after the phone number in the device-id text in onStart.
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

					// Slashes are stripped before the length test, so "12/34/5" becomes "12345" (5
					// characters, saved) while "12/34" becomes "1234" and is rejected.
					String address = ((EditText) findViewById(R.id.developerPhoneNr_ID)).getText().toString().replace("/","").trim();

					// must be at least 5 characters
	                if ( address.length() < 5 ) { 
                		dbHelper.close();
	                	return;
                	}             		
                	
                	ContentValues values = new ContentValues();
                	values.clear();
                	values.put(activity.getString(R.string.app_db_address_type), activity.getString(R.string.app_db_address_sms));
                	values.put(activity.getString(R.string.app_db_address_value), address);
                	// update only changes existing rows whose type is the SMS type, so nothing is
                	// inserted when no such row exists; the type column is rewritten with the
                	// value it already has.
                	dbHelper.getWritableDatabase().update(tbName, values,(activity.getString(R.string.app_db_address_type) + " = ?"),new String[] {activity.getString(R.string.app_db_address_sms)});

					address = ((EditText) findViewById(R.id.developerMail_ID)).getText().toString().trim();

					// must be at least 5 characters
	                if ( address.length() < 5 ) { 
                		dbHelper.close();
	                	return;
                	}             		
                	
                	values.clear();
                	values.put(activity.getString(R.string.app_db_address_type), activity.getString(R.string.app_db_address_email));
                	values.put(activity.getString(R.string.app_db_address_value), address);
                	
                	dbHelper.getWritableDatabase().update(tbName, values,(activity.getString(R.string.app_db_address_type) + " = ?"),new String[] {activity.getString(R.string.app_db_address_email)});
                	
                	dbHelper.close();

                	// Runs only after both addresses passed their length checks.
                	SharedPreferences prefs = getSharedPreferences("japf", Context.MODE_PRIVATE);
                	SharedPreferences.Editor editor = prefs.edit();
                	
                	editor.putInt("scs", 0);
                	editor.commit();

                	// stop the service
                    Intent stopIntent = new Intent(activity, AlarmService.class);
                    // The STOP action is delivered through startForegroundService to the running
                    // AlarmService.
                    stopIntent.setAction("STOP");
                    ContextCompat.startForegroundService(activity, stopIntent);

        	    	setResult(Activity.RESULT_OK, new Intent());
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
							// A null message leaves without sharing and closes the activity.
							if (m == null) { finish(); return false;}

							String phone = ((EditText) findViewById(R.id.developerPhoneNr_ID)).getText().toString();
							String mail = ((EditText) findViewById(R.id.developerMail_ID)).getText().toString();
							// The phone check here uses the raw text, slashes included, before
							// they are removed below.
							if (phone==null || phone.length()<5) { finish(); return false; }
							if (mail==null || mail.isEmpty()) { finish(); return false; }
							
							phone = phone.replace("/","").trim();
							mail = mail.trim();
							
							shareText = new StringBuffer();
							// The composed text has three lines: app name with phone, mail label
							// with mail, then the developer-id text.
							shareText.append(Uri.parse(getString(R.string.app_name)+ ":  " +phone + "\n" + 
											 getString(R.string.example_sms) + "  " + mail + "\n\n" + 
											 activity.getString(R.string.developerID_txt)));
							Intent intent;
							// Each menu item chooses a channel: m_opt_b_remove opens the picker
							// with "ct" 2 for mail, m_opt_b_edit with "ct" 1 for SMS; any other
							// item opens nothing.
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
							// Returning false in every branch means the callback never reports the
							// message as consumed.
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
					String mail = ((EditText) findViewById(R.id.developerMail_ID)).getText().toString();
					if(mail==null) mail="";
					
					// Here the phone text loses its slashes and is trimmed, while the mail text is
					// tested raw.
					if(editable.toString().replace("/","").trim().length() > 4 && mail.length() > 4) {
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
            	String phone = ((EditText) findViewById(R.id.developerPhoneNr_ID)).getText().toString();
				if(phone==null) phone="";
				
            	// The test is reversed from the phone watcher: mail is trimmed and phone is raw,
            	// so a phone of "12/34" (5 raw characters) passes here but fails in the phone
            	// watcher.
            	if(s.toString().trim().length() > 4 && phone.length() > 4) {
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
		// Nothing is stored until the share callback has built shareText.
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
		// onStart also runs on each return to the foreground, such as coming back from the contact
		// picker, so in edit mode the fields are reloaded from stored settings each time.
		super.onStart();

		if (getIntent().getIntExtra("md", -1 ) == MODE_EDIT) {

			String phone, mail;
			SettingsStore settings = new SettingsStore(activity);
			// readAll loads the stored settings before the two getValue calls below read them.
			settings.readAll(activity);

			phone = settings.getValue(getApplicationContext(), activity.getString(R.string.app_db_address_sms).trim());
			mail = settings.getValue(getApplicationContext(), activity.getString(R.string.app_db_address_email).trim());
			
			// A stored phone of four characters or fewer is shown as an empty field.
			if (phone.length()> 4)
				((EditText) findViewById(R.id.developerPhoneNr_ID)).setText(phone);
			else 
				((EditText) findViewById(R.id.developerPhoneNr_ID)).setText("");

			if (mail==null || mail.isEmpty())
				((EditText) findViewById(R.id.developerMail_ID)).setText("");
			else 
				((EditText) findViewById(R.id.developerMail_ID)).setText(mail);

			((TextView) findViewById(R.id.devid_myDevID)).setText(phone + "/" + deviceAddress);
			
			// The setText calls above fire the watchers added in onCreate, but this block runs
			// last, so the phone field alone sets the final button state.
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
