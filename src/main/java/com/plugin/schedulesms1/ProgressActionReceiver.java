/*
 * Handles the "start" and "stop" broadcast actions by starting or stopping the schedule; any
 * action, recognised or not, then reports the schedule state through SchStateChange.
 */
package com.plugin.schedulesms1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ProgressActionReceiver extends BroadcastReceiver {

	private Context context;

	@Override
	public void onReceive(Context context, Intent intent){
		
		this.context = context;
		
		ScheduleSMS.setContext(context);
		
		String action = intent.getAction();
		if( "start".equals(action)){
			ScheduleSMS.start();
		} else if ("stop".equals(action)){
			ScheduleSMS.stop();			
		}
		
		ScheduleSMS.SchStateChange();
	}
}
