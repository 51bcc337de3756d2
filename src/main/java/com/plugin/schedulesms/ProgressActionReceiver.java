/*
 * Applies a "start" or "stop" broadcast action to ScheduleSMS and then reports the run state; any
 * other action changes nothing but still triggers the report.
 */
package com.plugin.schedulesms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ProgressActionReceiver extends BroadcastReceiver {
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        this.context = context;
        ScheduleSMS.setContext(context);

        String action = intent.getAction();

        if("start".equals(action))
        {
            ScheduleSMS.start();
        }
        else if("stop".equals(action))
        {
            ScheduleSMS.stop();
        }

        ScheduleSMS.SchStateChange();
    }
}
