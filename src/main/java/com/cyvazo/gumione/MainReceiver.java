/*
 * Launches an activity of this app named by the broadcast's "class" extra, resolving it as package
 * name plus "." plus that value.
 */
package com.cyvazo.gumione;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.log.DebugLog;

public class MainReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Bundle bundle=intent.getExtras();
		
		String target=bundle.getString("class");
		
		DebugLog.logError(context.getPackageName()+", "+target);
		
		// For example, "DownloadActivity" becomes the package name followed by
		// ".DownloadActivity".
		ComponentName componentName =new ComponentName(context.getPackageName(), context.getPackageName()+"."+target);
		
		Intent launchIntent=new Intent();
		launchIntent.setComponent(componentName);
		
		// Only this target gets NEW_TASK; every target gets CLEAR_TOP.
		if(target.equals("DownloadActivity")) {
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		try {			
			// A cancelled PendingIntent is only logged.
			PendingIntent.getActivity(context, 0, launchIntent, 0).send();
		} catch (PendingIntent.CanceledException e) {
			DebugLog.logError(e.getMessage());
		}
	}

}
