/*
 * Opens the share popup for one alarm row and hands the screen and the row to
 * ShareMessageCallback, which builds and sends that row's message for the chosen option.
 */
package gmin.app.personalradar.free;

import app.alarm.AlarmRow;
import app.alarm.ThemeHelper;

import android.view.View;

class ShareOptionsClickListener implements View.OnClickListener {

	final ScanListAct scanList;
	final AlarmRow row;

	ShareOptionsClickListener(ScanListAct scanList, AlarmRow row) {
		this.scanList = scanList;
		this.row = row;
	}

	public void onClick(View view) {

		ThemeHelper.showPopupMenu(
				scanList.activity,view,
				scanList.getString(R.string.an_help_share),
				new ShareMessageCallback(this));
	}
}
