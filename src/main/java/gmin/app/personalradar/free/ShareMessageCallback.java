/*
 * Builds a share message for one scan list row once an option is picked from the share popup, then
 * opens the contacts screen to send it. It reads coordinates from the row's values and formats
 * them into two map links. These are combined with the optional share link, the label and a
 * disclaimer into the screen's messageBody. shareUrl and shareTitle are also stored on the screen.
 */
package gmin.app.personalradar.free;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.util.Locale;

class ShareMessageCallback implements Handler.Callback {

	final ShareOptionsClickListener clickListener;

	ShareMessageCallback(ShareOptionsClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public boolean handleMessage(Message message) {
		// A null message is ignored and reported as not handled.
		if (message == null) {
			return false;
		}
		else {
			// A row with both latitude and longitude at -1 has no position, so nothing is shared.
			// A row with only one of them at -1 still goes on.
			if ((clickListener.row.getValues().getAsDouble(
					clickListener.scanList.getString(
							R.string.an_latitude)) == -1) &&
					clickListener.row.getValues().getAsDouble(
							clickListener.scanList.getString(
									R.string.an_longitude)) == -1)
				return false;

			// Six decimals in Locale.US, so 52.2297 becomes 52.229700.
			String sLat = String.format(Locale.US, "%.6f",
					clickListener.row.getValues()
							.getAsDouble(clickListener.scanList.getString(
									R.string.an_latitude)));
			sLat = sLat.replace(",", ".");
			String sLon = String.format(Locale.US, "%.6f",
					clickListener.row.getValues().getAsDouble(
							clickListener.scanList.getString(
									R.string.an_longitude)));
			sLon = sLon.replace(",", ".");

			// The first link uses "lat,lon" twice, with zoom 14. The second puts them as query
			// values plus a map fragment: with 52.229700 and 21.012200 it ends in
			// 52.229700&mlon=21.012200#map=14/52.229700/21.012200.
			String afterGmapUrl = clickListener.scanList.getString(R.string.after_gmap_url) +
									sLat + "," + sLon + "/@" + sLat + "," + sLon + ",14z";
			String afterGmapUrlLocation =	clickListener.scanList.getString(
								R.string.after_gmap_url_location) +
								sLat + "&mlon=" + sLon + "#map=14/" + sLat + "/" + sLon;

			/* container for the text to put to the message */
			clickListener.scanList.messageBody = new StringBuffer();

			/* share url and label of the row */
			clickListener.scanList.shareUrl =
					clickListener.row.getValues()
					.getAsString(clickListener.scanList.getString(R.string.an_share_url));
			clickListener.scanList.shareTitle =
					clickListener.row.getValues()
					.getAsString(clickListener.scanList.getString(R.string.an_label));

			/* build body or message */
			{
				// Only the edit option starts with the intro text and the share link. Both options
				// get the map links, the label and the disclaimer.
				if (message.arg1 == R.id.m_opt_b_edit) {// shared link and locations
					clickListener.scanList.messageBody.append(
							clickListener.scanList.getString(R.string.share_link_text_1));
					// The share link is added only when it is non-empty.
					if (!clickListener.scanList.shareUrl.isEmpty()) {
						/* add the share url */
						clickListener.scanList.messageBody
								.append("  " + Uri.parse(clickListener.scanList.shareUrl));}

					clickListener.scanList.messageBody.append("\n");}

				/* map urls */
				clickListener.scanList.messageBody.append("\n" +
							clickListener.scanList.getString(R.string.after_gmap_url_text) +
							"  " + Uri.parse(afterGmapUrl));
				clickListener.scanList.messageBody.append("\n\n" +
							clickListener.scanList.getString(R.string.after_gmap_url_location_text) +
							"  " + Uri.parse(afterGmapUrlLocation));

				/* the label */
				if (!clickListener.scanList.shareTitle.isEmpty()) {
					clickListener.scanList.messageBody
							.append("\n\n" + Uri.parse(clickListener.scanList.shareTitle));}

				/* disclaimer */
				clickListener.scanList.messageBody
						.append("\n\n" + clickListener.scanList.getString(R.string.sl_sms_disclaimer));}


			// The remove option opens the contacts list with ct 2 and the e-mail id. The edit
			// option uses ct 1 and the share edit id. Both pass mailRequest as the request code,
			// and any other option only builds the body.
			switch (message.arg1) {
				case R.id.m_opt_b_remove: {

					Intent intent = new Intent(
							clickListener.scanList.activity,
							PhoneContactsListAct_v2.class);
					intent.putExtra("ct", 2);
					intent.putExtra("svi", R.id.mn_e_mail);
					clickListener.scanList.startActivityForResult(
							intent, clickListener.scanList.mailRequest);}
				break;

				case R.id.m_opt_b_edit: {

					Intent intent = new Intent(clickListener.scanList.activity,
							PhoneContactsListAct_v2.class);
					intent.putExtra("ct", 1);
					intent.putExtra("svi", R.id.mn_edit_share);
					clickListener.scanList.startActivityForResult(
							intent, clickListener.scanList.mailRequest);}
				break;
			}

			// Returns false in every case, even after starting the contacts screen.
			return false;}
	}
}
