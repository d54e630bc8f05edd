/*
 * Shows the device's contacts as checkboxes and returns the checked contacts' tn or em values as
 * one comma-separated string. On onStart an AsyncTask builds the raw contact lines off the main
 * thread. Back on the main thread, each line is parsed into a name and an id, filtered by the
 * requested content type, and added as a row below a select-all row. The caller passes "ct" (1
 * keeps contacts with a tn value, 2 with an em value, any other value keeps all) and optionally
 * "svi", which is echoed back with the result. onCreate asks for permissions, and once they are
 * settled the activity restarts itself so loading runs again.
 */
package gmin.app.personalradar.free;

import app.alarm.ContactsHelper;
import app.alarm.DatabaseHelper;
import app.alarm.PermissionHelper;
import app.alarm.ThemeHelper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PhoneContactsListAct_v2 extends Activity 
{
	Activity activity=this;
	
	DatabaseHelper db=null;
	
	/**
	 * Filled by the background task and read by showContacts on the main thread; it stays null
	 * until a load succeeds.
	 */
	private String[] contactLines;
	
	Handler handler=new Handler();
	
	/**
	 * Taken from extra "ct", which defaults to 0 when absent.
	 */
	int contentType=0;
	/**
	 * Stays -1 when the caller passed no "svi", in which case none is returned.
	 */
	int selectedServiceId=-1;
	
	/**
	 * Checkbox that stores the contact id parsed from a contact line; the select-all box uses -1.
	 */
	class ContactCheckBox extends CheckBox {
		
		private int contactId;
		public ContactCheckBox(Context context,int newContactId) {
			super(context);
			contactId=newContactId;
		}
		int getContactId() {
			return contactId;
		}
	}
	
	// Adds a select-all row at the top of the list
	private void addSelectAllRow(LinearLayout.LayoutParams lp) {
		
		LinearLayout contactsLayout=(LinearLayout)findViewById(R.id.contacts_ll);
		
		LinearLayout ll=new LinearLayout(activity);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL );
		ll.setPadding(
			activity.getResources().getDimensionPixelSize(R.dimen.xs_padding) +
			activity.getResources().getDimensionPixelSize(R.dimen.xxs_padding), 0 , 0, 0 );
		 	
		// Select-All checkbox
		ContactCheckBox cb=new ContactCheckBox(getApplicationContext(),-1);
		cb.setPadding(0, 0, 0, 0);			
		cb.setButtonDrawable(ThemeHelper.getThemeAttrResourceId(activity, R.attr.checkbox_resource));
		
		ll.addView(cb,lp);

		// Just for look
		Button empty_button=new Button(getApplicationContext());
		empty_button.setBackgroundColor(0xCCCCCC);
		ll.addView(empty_button,lp);

		// Inserting at index 0 keeps the select-all row above every contact row.
		contactsLayout.addView(ll,0);
		
		// Pushes the new state onto every ContactCheckBox in the list, including this one.
		// setChecked with the state a box already has fires no listener, so this does not recurse.
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton cb, boolean bln) 
			{
				final boolean checked=bln;
												
				for (int i=0;i<((LinearLayout)findViewById(R.id.contacts_ll)).getChildCount();i++) {
					
					if (  ((LinearLayout)findViewById(R.id.contacts_ll)).getChildAt(i) instanceof LinearLayout ) {
					
						LinearLayout ll=(LinearLayout)((LinearLayout)findViewById(R.id.contacts_ll)).getChildAt(i);					
						
						for (int j=0;j<ll.getChildCount();j++) {
							if ( ll.getChildAt(j) instanceof ContactCheckBox ) {
								// A failure on one box is ignored, so the remaining boxes are
								// still updated.
								try {
									((ContactCheckBox)ll.getChildAt(j)).setChecked(checked);
								} catch (Exception ex) { }
							}									
						}
					}
				}						
			}
		});		
	}
	
	/**
	 * Runs queryContacts on a worker thread and showContacts on the main thread; onPreExecute
	 * shows the progress layout that showContacts hides on both of its exits.
	 */
	private class ContactLoadTask extends AsyncTask <Void, Integer, Void> {

		// This code will be executed in the background.
		@Override
		protected Void doInBackground(Void... params) 
		{
			return queryContacts(params);
		}

		// This code will be executed after the
		// background computation finishes.
		@Override
		protected void onPostExecute(Void result) 
		{
			showContacts(result);
		}

		@Override
		protected void onPreExecute() 
		{
			findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
		}

		@Override
		protected void onProgressUpdate(Integer... values) 
		{
			reportProgress(values);
		}

		protected Void queryContacts(Void... params)
		{
			try {
				// wait needs the task's monitor, hence the synchronized block. Five waits of 150
				// ms delay the query by about 750 ms.
				synchronized (this) {
					for (int i=0;i<=4;i++) {
						wait(150);
					}
						
					// If this throws, the exception is only printed and contactLines keeps its
					// previous value, so showContacts may see null.
					contactLines=ContactsHelper.getContactList(activity,db);
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}
		protected void reportProgress(Integer... params)
		{
		}		
		protected void showContacts(Void result) {
			final int roundCheckboxButton=ThemeHelper.getThemeAttrResourceId(activity, R.attr.checkbox_resource);
			
			final int text_color=ThemeHelper.getThemeAttrColor(activity, R.attr.text_color);
			LinearLayout contactsLayout=(LinearLayout)findViewById(R.id.contacts_ll);
	  		contactsLayout.removeAllViews();
	  		
			// Row, checkbox and label parameters all use item_height as their height; the 1.0f
			// factor leaves it unchanged.
			final LinearLayout.LayoutParams rowParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,(int)(getResources().getDimensionPixelSize(R.dimen.item_height) * 1.0f));
			rowParams.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.xxs_padding), 0 , activity.getResources().getDimensionPixelSize(R.dimen.xxs_padding), 0);
			rowParams.gravity=Gravity.CENTER_VERTICAL;	
			
			final LinearLayout.LayoutParams checkBoxParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,(int)(getResources().getDimensionPixelSize(R.dimen.item_height) * 1.0f));
			checkBoxParams.setMargins(0, 0 , activity.getResources().getDimensionPixelSize(R.dimen.xxs_padding), 0);
			checkBoxParams.gravity=Gravity.CENTER_VERTICAL;	

			final LinearLayout.LayoutParams labelParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,(int)(getResources().getDimensionPixelSize(R.dimen.item_height) * 1.0f));
			labelParams.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.xxs_padding), 0 , activity.getResources().getDimensionPixelSize(R.dimen.xxs_padding), 0);
			labelParams.gravity=Gravity.CENTER_VERTICAL;	
	  		
			// With no lines, only the progress indicator is hidden and the list stays empty,
			// without a select-all row.
			if (contactLines==null) {
				findViewById(R.id.progress_layout).setVisibility(View.GONE);
				return;
			};

		  	addSelectAllRow(checkBoxParams);
			
	  		for (int j=0;j<contactLines.length;j++) {

	  			// Lines are expected as a name, then "cxn:", then a numeric id; "Office cxn:42"
	  			// gives id 42 and name "Office". A line without the marker, or with it at index 0
	  			// and no name before it, is skipped. Text after the marker that is not an integer
	  			// makes parseInt throw.
	  			if ( contactLines[j].indexOf("cxn:") > 0 ) {
	  				int contactId=Integer.parseInt( contactLines[j].substring(contactLines[j].indexOf("cxn:")+4, contactLines[j].length()) );
	  				
	  				String contactName=contactLines[j].substring(0,contactLines[j].indexOf("cxn:")).trim();
	  				
	  				// These values are fetched only for filtering; returnSelection fetches them
	  				// again for the checked ids.
	  				ContentValues contactValues=ContactsHelper.buildContactValues(activity, contactId);
	  				
	  				// Type 1 drops contacts whose tn is blank and type 2 those whose em is blank;
	  				// any other type keeps every contact.
	  				if ( contentType==1 ) {
	  					if ( contactValues.getAsString("tn").trim().isEmpty() ) continue;
	  				} else if ( contentType==2 ) {
	  					if ( contactValues.getAsString("em").trim().isEmpty() ) continue;
	  				}
				  			
		  			// Complete item construction
		  			LinearLayout ll=new LinearLayout(activity);
		  			
		  			ll.setOrientation(LinearLayout.HORIZONTAL);
		  			ll.setPadding( activity.getResources().getDimensionPixelSize(R.dimen.xs_padding), 0 , 0, 0 );
		  			
	  				// Checkbox item
	  			    ContactCheckBox cb=new ContactCheckBox(getApplicationContext(),contactId);
	  				cb.setPadding(0, 0, 0, 0);			
	  				cb.setButtonDrawable(roundCheckboxButton);
					ll.addView(cb,checkBoxParams);
	  			    // Label
					TextView tv=new TextView(getApplicationContext());
					// Tagged with the line index j, so the tags skip numbers where lines were
					// filtered out.
					tv.setContentDescription("cn_"+j);							
					tv.setText(contactName);
					ThemeHelper.setTextStyle(activity, tv, R.style.PrefsTextStyle);
					tv.setTextColor(text_color);
					tv.setBackgroundColor(0xCCCCCC);
					tv.setPadding( getResources().getDimensionPixelSize(R.dimen.xs_padding) * 2 , 0, 0, 0);
					tv.setGravity(Gravity.CENTER_VERTICAL);							
					
					ll.addView(tv,labelParams);
				    // Add item to layout
					contactsLayout.addView(ll,rowParams);	
				}									
			
			}
			
	  		contactsLayout.invalidate();
					
	  		// Hidden only after every row has been added, so the indicator covers the whole build.
	  		findViewById(R.id.progress_layout).setVisibility( View.GONE );
		}
	}

    /**
     * A fresh task is made on each call because an AsyncTask can run only once, and onStart calls
     * this on every start.
     */
    private void loadContacts() {
    	new ContactLoadTask().execute();
	}
    
	private void returnSelection() {
		String selection="";
					
		for (int i=0;i<((LinearLayout)findViewById(R.id.contacts_ll)).getChildCount();i++) {
			if (  ((LinearLayout)findViewById(R.id.contacts_ll)).getChildAt(i) instanceof LinearLayout ) {
					
				LinearLayout ll=(LinearLayout)((LinearLayout)findViewById(R.id.contacts_ll)).getChildAt(i);				
				
				for (int j=0;j<ll.getChildCount();j++) {
					if ( ll.getChildAt(j) instanceof ContactCheckBox ) {					
						if ( ((ContactCheckBox)ll.getChildAt(j)).isChecked() ) {

								ContentValues cv=ContactsHelper.buildContactValues(activity, ((ContactCheckBox)ll.getChildAt(j)).getContactId());
							
								// A comma goes before every entry but the first, so checked tn
								// values "111" and "222" give "111,222".
								if (selection.length()>0) selection=selection+",";
								
								if ( contentType==1 ) {
									selection+=cv.getAsString("tn").trim();
									
								} else if ( contentType==2 ) {  
									selection+=cv.getAsString("em").trim();
								}
						} 
					}
				} // Next checkbox
			} 
		}
		
		Intent i=new Intent();
		
		// The result carries "iss" with the selection, "svi" only when one arrived, and "ct" with
		// the content type.
		i.putExtra("iss",selection);
		if (selectedServiceId!=-1) i.putExtra("svi", selectedServiceId );
		if (contentType!=-1) i.putExtra("ct", contentType );
		
		setResult(RESULT_OK,i);		
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        
		ThemeHelper.applyThemeFromPrefs(activity);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Both window features are requested before setContentView, which the framework requires.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		this.setContentView(R.layout.activity_contacts_selector);		
					
		if (getIntent()!=null) {
			contentType=getIntent().getIntExtra("ct", 0);

			if ( getIntent().getIntExtra("svi",-1) !=-1 ) selectedServiceId=getIntent().getIntExtra("svi",-1) ; 
		}
		
		db=new DatabaseHelper(getApplicationContext());

		((TextView)findViewById(R.id.dialog_title_label)).setText( this.getString(R.string.contact_selector_title) );
		
		// If the layout has no add_button, findViewById returns null and the resulting exception
		// is swallowed.
		try {findViewById(R.id.add_button).setVisibility(View.GONE);} catch (Exception ex){}
		
		findViewById(R.id.action_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnSelection();
			}});
				
		PermissionHelper.requestPermissions(this, 1, false);
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
				
		// Closes the helper opened in onCreate, which the load task and returnSelection use.
		if ( db!=null ) db.close();
		
		findViewById(R.id.progress_layout).setVisibility(View.GONE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults) {
				
		// A nonzero result from handlePermissionResult ends handling here; only zero leads to the
		// restart below.
		if (PermissionHelper.handlePermissionResult(this, handler, requestCode, permissions, grantResults) != 0) return;
		
		// Restart the activity once permissions are settled
		new Handler().postDelayed(new Runnable() { @Override public void run() {
			
			// After 400 ms a new instance starts with this instance's intent and takes over the
			// caller's pending result, then this instance finishes. The new instance runs onCreate
			// and onStart with the settled permissions and the caller's "ct" and "svi".
			activity.startActivity(new Intent(getIntent()).setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
			activity.finish();
        	activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out) ;
        }}, 400);
	}

	@Override
	public void onStart() 
	{
		super.onStart();
		
		// Runs on every start, including before permissions are granted; a query that fails on the
		// first load then leaves contactLines null and the list empty.
		loadContacts();
	}
	
}
