/*
 * Handles the delivery report for one part of a multipart SMS. It shows a toast with the part
 * position and outcome, and on the final part stores the result code in the row's delivery column
 * and passes it to ScheduleSMS.
 */
package com.plugin.schedulesms1;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

public class DeliveryReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		ScheduleSMS.setContext(context);
		
		String id = intent.getStringExtra("id");
		// Missing extras default to 0, so an intent with neither index nor total counts as the
		// last part.
		int index = intent.getIntExtra("index", 0);
		int total = intent.getIntExtra("total", 0);

		int result = getResultCode();
		
		// A result code other than OK or CANCELED leaves only the position, for example "(2/3)".
		String msg = "(" + index + "/" + total + ")";

		switch (result) {
		case Activity.RESULT_OK:
			msg += "SMS delivered";
			break;
		case Activity.RESULT_CANCELED:
			msg += "SMS not delivered";
			break;
		}
		
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		
		// only the last part of a multipart message updates the record
		if( id != null && id.length() > 0 && index == total ){
			SQLiteDatabase mDb = new SMSDBHelper(context).getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("delivery", result);
			mDb.update("SchSMS1", cv, "id = ?", new String[] { id });
			mDb.close();
			
			ScheduleSMS.SMSStatusChange(id, "delivery", result);
		}
	}
}
