/*
 * Lists every alarm row as a checkbox with a one-line label, and writes each checkbox state back
 * to the exclude column when saved. loadPeers rebuilds the list on every onStart. It also rebuilds
 * it whenever the editor activity returns RESULT_OK for request 9083, so edits and additions show
 * without restarting this screen. Tapping a label opens the editor with that row's id, while the
 * add button opens it with no id. All rows share the layout parameters built in onCreate, and the
 * database helper opened there is closed in onDestroy.
 */
package gmin.app.personalradar.free;

import app.alarm.AlarmRow;
import app.alarm.AlarmStore;
import app.alarm.DatabaseHelper;
import app.alarm.SettingsStore;
import app.alarm.ThemeHelper;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;

public class PeersMgmtAct extends ComponentActivity{
	
	ComponentActivity activity=this;
			
	SettingsStore settings=null;
	
	DatabaseHelper db=null;
	
	LinearLayout.LayoutParams rowParams;
	LinearLayout.LayoutParams labelParams;
	
	LinearLayout.LayoutParams checkBoxParams;
	
	ContentValues pendingValues=null;
	
	/**
	 * Checkbox that carries the database id of the row it stands for, so saving can map each box
	 * back to its row without another lookup.
	 */
	class PeerCheckBox extends CheckBox {

		private long peerId;
		
		public PeerCheckBox(Context context, long newPeerId) {
			super(context);
			peerId=newPeerId;
		}
		public long getPeerId() {
			return peerId;
		}
	}
	
	/**
	 * Walks each row container in the list and issues one update per PeerCheckBox, so five rows
	 * yield five separate updates, then reports RESULT_OK and closes.
	 */
	private void saveSelections() {
		
		ContentValues cv=new ContentValues();
		
		for (int i=0;i<((LinearLayout)findViewById(R.id.items_peers_layout)).getChildCount();i++) {
			
			if (  ((LinearLayout)findViewById(R.id.items_peers_layout)).getChildAt(i) instanceof LinearLayout ) {
						
				LinearLayout ll=(LinearLayout)((LinearLayout)findViewById(R.id.items_peers_layout)).getChildAt(i);				
				
				for (int j=0;j<ll.getChildCount();j++) {
					if ( ll.getChildAt(j) instanceof PeerCheckBox ) {
						
						long peerId=( (PeerCheckBox)ll.getChildAt(j) ).getPeerId();
						
						// The same ContentValues is reused, so clearing it keeps each update
						// limited to the exclude column of the current row.
						cv.clear();
						
						// Checked writes 1 and unchecked writes 0, the same mapping loadPeers
						// reads. A stored 2 is shown checked and saved back as 1.
						if ( ! ((PeerCheckBox)ll.getChildAt(j)).isChecked() ) {							
							cv.put(activity.getString(R.string.alarm_exclude_column), 0);	
						} else {
							cv.put(activity.getString(R.string.alarm_exclude_column), 1);
						}
						AlarmStore.updateAlarm(peerId, cv, activity, db);
					}
				}
			}
		}
		setResult(RESULT_OK, new Intent() );
		finish();
	}
	
	private void loadPeers() {

		// Clear the list before refilling it
		( (LinearLayout)findViewById(R.id.items_peers_layout) ).removeAllViews();

		// A null list leaves the screen empty, since the old rows were already removed above.
		ArrayList<AlarmRow> listRows=AlarmStore.listAlarms(activity, db);
		if ( listRows==null ) return;
		
		// The theme colour is looked up once and shared by every label in the loop.
		final int text_color=ThemeHelper.getThemeAttrColor(this, R.attr.text_color);
		
		for (AlarmRow row: listRows) {
			
			// Held in a final local because the click listener below reads it after the loop has
			// moved on to other rows.
			final long id=row.getId();
			
			LinearLayout ll=new LinearLayout(activity);
			LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
										
			PeerCheckBox cb=new PeerCheckBox(this, id);			
			cb.setGravity(Gravity.CENTER);
								
			// Any nonzero stored value shows the box checked; if the column is missing,
			// getAsInteger returns null and unboxing it throws.
			if ( row.getValues().getAsInteger(activity.getString(R.string.alarm_exclude_column))==0 ) {
				cb.setChecked(false);
			} else {
				cb.setChecked(true);
			}
			
			TextView tv=new TextView(this);
			ThemeHelper.setTextStyle(this, tv, R.style.PrefsTextStyle);
			tv.setTextColor(text_color);
			
			// The label shows the path column on one line, cut with an ellipsis when it is too
			// long.
			tv.setText( row.getValues().getAsString(activity.getString(R.string.alarm_path_column) ) );
			tv.setMaxLines(1);
			tv.setEllipsize(TextUtils.TruncateAt.END);
			tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL );
			tv.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.xs_padding),activity.getResources().getDimensionPixelSize(R.dimen.xs_padding),activity.getResources().getDimensionPixelSize(R.dimen.xs_padding),activity.getResources().getDimensionPixelSize(R.dimen.xs_padding));
						
			// The selectable background gives the label touch feedback, since the label acts as
			// the button that opens the editor.
			final int selectableItemBkId=ThemeHelper.getThemeAttrResourceId(this, R.attr.selectableItemBackground);
			tv.setBackgroundResource(selectableItemBkId);
			tv.setClickable(true);
			
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					// The row id travels as extra "pi" with ACTION_PICK, and the result comes back
					// under request code 9083, which onActivityResult checks.
					Intent i=new Intent(activity, EditPeerAct.class);
					i.putExtra("pi",new Long(id) );
					i.setAction(Intent.ACTION_PICK);
					startActivityForResult(i,9083);
				}}); // view on click listener
									
			ll.addView(cb,checkBoxParams);
			
			ll.addView(tv,labelParams);	 			
									
			( (LinearLayout)findViewById(R.id.items_peers_layout) ).addView(ll);
		}
		( (LinearLayout)findViewById(R.id.items_peers_layout) ).invalidate();
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{		
		super.onActivityResult(requestCode, resultCode, data);
				
		// Only request 9083 with RESULT_OK triggers a reload; a cancelled editor leaves the list
		// as it is.
		if (requestCode==9083 && resultCode==RESULT_OK) {
			
			loadPeers();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		
		// Edge-to-edge handling is applied again because a handled configuration change does not
		// recreate the activity or rerun onCreate.
		ThemeHelper.applyEdgeToEdge(this, R.id.settings_baselayout);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		ThemeHelper.applyThemeFromPrefs(activity);		
        
		// Window features must be requested before setContentView, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_items);
		
		ThemeHelper.applyEdgeToEdge(this, R.id.settings_baselayout);
		
		settings=new SettingsStore( getApplicationContext() );
		// Opened here and closed in onDestroy; every load and save in this activity uses this one
		// helper.
		db=new DatabaseHelper( getApplicationContext() );

		findViewById(R.id.action_save).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View p1) {
				saveSelections();
			}
		});
		
		findViewById(R.id.add_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View p1) {
				Intent i=new Intent(activity, EditPeerAct.class);
				startActivityForResult(i,9083);
			}
		});
		

		rowParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		rowParams.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.listlineheight), 1 , activity.getResources().getDimensionPixelSize(R.dimen.listlineheight) , 1);

		// The checkbox keeps its own width, fills the row height and sits centred vertically
		// beside the label.
		checkBoxParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);
		checkBoxParams.setMargins(0, 0, 0, 0);
		checkBoxParams.gravity=Gravity.CENTER_VERTICAL;
		
		// The label takes the remaining width and the full height, with listlineheight margins at
		// the sides and listlineouter margins above and below.
		labelParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		labelParams.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.listlineheight), activity.getResources().getDimensionPixelSize(R.dimen.listlineouter) ,activity.getResources().getDimensionPixelSize(R.dimen.listlineheight), activity.getResources().getDimensionPixelSize(R.dimen.listlineouter) );
		labelParams.gravity=Gravity.CENTER_VERTICAL;
		
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		if ( db!=null ) db.close();
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		// Reloading here refreshes the list after any other screen closes. It is safe because
		// onStart runs after onCreate has built the layout parameters loadPeers uses.
		loadPeers();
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
}
