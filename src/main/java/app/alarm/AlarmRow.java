/*
 * Holds a table row id together with the column values copied from that row, as built by
 * AlarmStore's list queries.
 */
package app.alarm;

import android.content.ContentValues;

public class AlarmRow {

	private long id;
	private ContentValues values;

	public AlarmRow(long id, ContentValues values) {
		super();
		this.id = id;
		this.values = values;
	}

	public long getId() {
		return id;
	}

	public ContentValues getValues() {
		return values;
	}

}
