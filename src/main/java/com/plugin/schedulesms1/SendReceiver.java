/*
 * Handles the delivery-attempt broadcast for one part of a scheduled message. It maps the result
 * code to a short toast, and after the last part it writes that code into the message's row and
 * notifies the page through ScheduleSMS.
 */
package com.plugin.schedulesms1;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.SmsManager;
import android.widget.Toast;

public class SendReceiver extends BroadcastReceiver {
    private Context context;
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // Lets the static ScheduleSMS helpers work when this receiver runs without the plugin
        // having been initialized.
        ScheduleSMS.setContext(context);
        // 获取相关参数
        String id = intent.getStringExtra("id");
        int index = intent.getIntExtra("index", 0);
        int total = intent.getIntExtra("total", 0);
        String result = "";

        switch(getResultCode()){
            case Activity.RESULT_OK:
                result = "SMS sent";
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                result = "Generic failure";
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
                result = "Null PDU";
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                result = "Radio off";
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                result = "No service";
                break;
            // Unlisted result codes show only the part counter in the toast.
            default:
                result = "";
        }
        Toast.makeText(context, "(" + index + "/" + total + ")" + result, Toast.LENGTH_SHORT).show();
        // Only the last part, where index equals total, updates the row. The raw result code is
        // stored, so a success stores Activity.RESULT_OK, which is -1.
        if (id != null && id.length() > 0 && index == total) {
            SQLiteDatabase db = new SMSDBHelper(context).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("sent", getResultCode());
            db.update(ScheduleSMS.TABLE_NAME, values, "id = ?", new String[]{ id });
            db.close();
            ScheduleSMS.SMSStatusChange(id, "sent", getResultCode());
        }
    }
}
