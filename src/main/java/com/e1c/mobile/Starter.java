/*
 * Lets a broadcast start a command line in the runtime, but only when Utils reports developer
 * mode. A START_TEMPLATE broadcast builds the command from a template path and a debugger URL,
 * while START_CMD passes its cmd extra as is. If the activity's runtime exists, the command goes
 * to native startCmd at once. Otherwise it stays in pendingCommand, and when there is no activity
 * the app's launch intent is started.
 */
package com.e1c.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;

// Receiver for start using adb.

public class Starter extends BroadcastReceiver {

    static native void startCmd(String cmdLine);

    /**
     * Command not yet delivered to the runtime; null when nothing is waiting.
     */
    static String pendingCommand = null;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Utils.logDebug(this + ".onReceive( " + context + ", " + intent + " )");
        Utils.logDebug("context.getPackageName() = " + context.getPackageName());

        if(!Utils.isDeveloperMode(context))
            return;

        String action = intent.getAction();
        Utils.logDebug("intent.getAction() = " + action);

        Utils.logDebug("App.sActivity = " + App.sActivity);

        // Clears any command left from an earlier broadcast, so an unknown action leaves nothing
        // pending.
        pendingCommand = null;
        if(action.equals("com.e1c.mobile.START_TEMPLATE"))
        {
            String sTemplatePath = intent.getStringExtra("templatepath");
            String sDebugUrl = intent.getStringExtra("debugUrl");

            Utils.logDebug("templatePath = " + sTemplatePath);
            Utils.logDebug("debugUrl = " + sDebugUrl);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && sTemplatePath != null)
                try {
                    File f = new File(sTemplatePath);
                    if (f.exists() == true) {
                        FileInputStream is = new FileInputStream(f);
                        // Opens the template file and reads one byte, which is discarded. Any
                        // failure is printed and the command is still built.
                        is.read();
                        is.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            pendingCommand = "";
            if(sTemplatePath != null)
                pendingCommand += "/Ufile://" + sTemplatePath;
            if(sDebugUrl != null)
                pendingCommand += " /DEBUGGERURL" + sDebugUrl;
        }
        else if(action.equals("com.e1c.mobile.START_CMD"))
        {
            pendingCommand = intent.getStringExtra("cmd");
            Utils.logDebug("sCmdLine = " + pendingCommand);
        }
        if(pendingCommand != null)
        {
            // If an activity exists but its runtime is null, the command stays pending and no
            // launch intent is sent.
            if (App.sActivity != null)
            {
                if(App.sActivity.runtime != null)
                {
                    startCmd(pendingCommand);
                    pendingCommand = null;
                }
            }
            else
            {
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            }
            // On an ordered broadcast, the result code is set and lower-priority receivers do not
            // receive it.
            if(isOrderedBroadcast())
            {
                setResultCode(12345);
                abortBroadcast();
            }
        }
    }
}
