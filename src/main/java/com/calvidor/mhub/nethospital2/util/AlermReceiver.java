/*
 * Handles each broadcast this receiver is registered for: logs the action, shows a long toast with
 * the current minute of the hour, then calls Alarms.setNextAlert with the same context.
 */
package com.calvidor.mhub.nethospital2.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.calvidor.mhub.nethospital2.deskclock.Alarms;

import java.util.Calendar;

public class AlermReceiver extends BroadcastReceiver {		
	Context context;
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("AlermReceiver", "action:"+intent.getAction());
	        Log.i("AlermReceiver", "ok，捕获到了这个广播UPDATE");
	        
	        Calendar cal = Calendar.getInstance();
	        cal.setTimeInMillis(System.currentTimeMillis());
	        // Only the minute field (0–59) is shown, without padding; at 9:05 the toast reads
	        // "5分".
	        int minute = cal.get(Calendar.MINUTE);
	        String mString = String.valueOf(minute);
	        Toast.makeText(context, mString+"分", Toast.LENGTH_LONG).show();
	        Alarms.setNextAlert(context);
	}
}
