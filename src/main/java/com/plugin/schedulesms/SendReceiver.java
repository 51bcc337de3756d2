/*
 * Handles the broadcast sent back for each SMS part, shows the part number and a text for its
 * result code as a toast, and when the last part reports in, writes that result code into the
 * row's sent column and notifies JavaScript through ScheduleSMS. setContext runs first, so the
 * static helpers work even when the plugin was never initialized.
 */
package com.plugin.schedulesms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.SmsManager;
import android.widget.Toast;

public class SendReceiver extends BroadcastReceiver{

	private Context context;
	
	@Override
	public void onReceive(Context context, Intent intent){
		
		this.context = context;
		
		ScheduleSMS.setContext(context);
		
		String id = intent.getStringExtra("id");
		int index = intent.getIntExtra("index", 0);
		int total = intent.getIntExtra("total", 0);		

		// The result code set for this sent broadcast; codes without a case leave the toast text
		// empty.
		int code = getResultCode();	
		
		String result = "";
		
		switch (code) {
			case Activity.RESULT_OK:
                result = "SMS sent";                
                break;
                
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:            	
                result = "Generic failure";                
                break;
                
            case SmsManager.RESULT_ERROR_NO_SERVICE:    
            	result = "No service";            
                break;
                
            case SmsManager.RESULT_ERROR_NULL_PDU:            	
                result = "Null PDU";   
                break;
                
            case SmsManager.RESULT_ERROR_RADIO_OFF:               	
                result = "Radio off";            	
                break;
                
        }  		
		
		Toast.makeText(context, "(" + index + "/" + total + ")" + result, Toast.LENGTH_SHORT).show();
		
		// Only the final part, where index equals total, updates the row, so a multipart message
		// is recorded once, using that part's code.
		if(id != null && id.length() > 0 && index == total){
			
			SMSDBHelper dbHelper = new SMSDBHelper(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			ContentValues values = new ContentValues();				
			// The raw code is stored, so success is saved as Activity.RESULT_OK (-1) and failures
			// as the SmsManager error codes.
			values.put("sent", code);
			db.update("SchSMS", values, "id = ?", new String[]{ id });
					
			db.close();
			
			ScheduleSMS.SMSStatusChange(id, "sent", code);
		}
	}
}
