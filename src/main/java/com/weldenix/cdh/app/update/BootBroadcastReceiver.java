package com.weldenix.cdh.app.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.weldenix.cdh.MainActivity;

/**
 * Starts the main screen again after this app's package has been replaced.
 */
public class BootBroadcastReceiver extends BroadcastReceiver 
{
static final String action_boot="android.intent.action.BOOT_COMPLETED"; 
static final String action_replaced="android.intent.action.PACKAGE_REPLACED"; 
    @Override 
    public void onReceive(Context context, Intent intent) 
    { 
      Log.i("BootBroadcastReceiver", "action="+intent.getAction());
      Log.i("BootBroadcastReceiver", "package="+intent.getPackage());
      Log.i("BootBroadcastReceiver", "getDataString="+intent.getDataString());
      // Only PACKAGE_REPLACED acts; action_boot is never checked. The data string holds
      // "package:<name>", compared whole so that other packages whose names hold this one don't match.
      if(intent.getAction().equals(action_replaced)  && intent.getDataString().equals("package:com.weldenix.cdh"))
    	{ 	
    	Intent startIntent=new Intent(context,MainActivity.class); 
    	// Needed because a receiver Context has no activity task to start into.
    	startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	context.startActivity(startIntent); 
    	}
    	
    } 

}
