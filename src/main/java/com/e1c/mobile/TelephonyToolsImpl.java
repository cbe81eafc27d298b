/*
 * Bridges native code to Android telephony: it dials, writes attachment files, sends SMS through a
 * composer or directly, forwards received SMS and reports call state changes. Each instance
 * carries a native handle and lists itself in the static instances list. The call records in
 * activeCalls are static, so every instance shares them. A call state receiver creates records for
 * outgoing and ringing calls, marks them answered on off-hook and ends them on idle; a call-log
 * observer also ends a record once the log holds a matching entry. Each change goes to
 * NativePhoneStateChanged with the handle the record took when created.
 */
package com.e1c.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.support.annotation.Keep;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

class TelephonyToolsImpl
{
    private BroadcastReceiver smsSentReceiver;
    private BroadcastReceiver smsReceiver;

	private BroadcastReceiver callStateReceiver;
    private CallLogObserver callLogObserver;
    /**
     * Calls being tracked. A record leaves only through endCall(true), or when
     * unregisterCallStateListeners clears the whole list.
     */
    private static ArrayList<CallRecord> activeCalls = new ArrayList<CallRecord>();

	/**
	 * Set to zero once unregisterReceivers has run; received SMS are forwarded only while it is
	 * non-zero.
	 */
	private long nativeHandle;
	
	/**
	 * Every constructed instance not yet unregistered while holding a non-zero handle.
	 */
	private static Vector<TelephonyToolsImpl> instances= new Vector<>();

    public class CallRecord {

        /**
         * Copied from the owning instance on creation. endCall(true) sets it to zero, so later
         * notifications and delayed updates do nothing.
         */
        private long nativeHandle = 0;

        public String number;
        public int type;
        public long startTime;
        public long updateTime;
        public int state;

        public CallRecord(long nativeHandle, String number, long startTime, int state, int type) {
            this.number = number;
            this.startTime = startTime;
            this.updateTime = startTime;
            this.state = state;
            this.type = type;
            this.nativeHandle = nativeHandle;
        }

        public void endCall(boolean remove) {
            // Native hears the final state before the handle is cleared, because notifyNative
            // skips a zero handle.
            notifyNative();
            if (remove) {
                activeCalls.remove(this);
                nativeHandle = 0;
            }
        }

        public void postDelayedUpdate(int delay) {
            // new Handler() binds to the current thread's looper, so this must run on a thread
            // that has one, such as the receiver's.
            new Handler().postDelayed(new DelayedStateUpdate(this), delay);
        }

        public boolean isAlive() {
            return nativeHandle != 0;
        }

        public void notifyNative()
        {
            if (nativeHandle != 0)
            {
                NativePhoneStateChanged(nativeHandle, number, updateTime, state, type);
            }
        }
    }

    private class DelayedStateUpdate implements Runnable {

        private DelayedStateUpdate(CallRecord parent) {
            record = parent;
        }

        @Override
        public void run() {
            // Does nothing if the call ended during the delay or was already marked answered.
            if (record.isAlive()) {
                if (record.state != 1) {
                    record.state = 1;
                    record.notifyNative();
                }
            }
            record = null;
        }

        private CallRecord record;
    }

    public class CallLogObserver extends ContentObserver {
        public CallLogObserver(Handler h, Context context) {
            super(h);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Ends at most one record per change. updateCallState removes that record from
            // activeCalls, and breaking at once keeps the iterator from advancing over the changed
            // list.
            for (CallRecord record : activeCalls) {
                int duration = queryCallDuration(record.number, record.startTime);
                if (duration != -1) {
                    record.updateTime = (new Date()).getTime();
                    updateCallState(record);
                    break;
                }
            }
        }
    }

    private int queryCallDuration(String number, long startTime) {
        int result = -1;
        String predicate = "(number=?)";
        if ((Build.MANUFACTURER.contains("samsung") || Build.MANUFACTURER.contains("Samsung")) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            predicate += " AND logtype='100'";
        }
        String[] projection = { CallLog.Calls.DATE, CallLog.Calls.DURATION };
        String orderBy = CallLog.Calls.DATE + " DESC";
        // LIMIT 1 is appended to the sort order, so only the newest entry for the number is read.
        orderBy += " LIMIT 1";
        Cursor managedCursor = App.sActivity.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, predicate, new String[] { String.valueOf(number) }, orderBy);
        if (managedCursor != null) {
            if (managedCursor.moveToFirst()) {
                long date = managedCursor.getLong(managedCursor.getColumnIndex(CallLog.Calls.DATE));
                int duration = managedCursor.getInt(managedCursor.getColumnIndex(CallLog.Calls.DURATION));
                // Example: a startTime of 1000 and a log date of 1300 differ by 300, which is
                // within 400, so the duration is returned. A date of 1500 gives -1.
                if (Math.abs(date - startTime) <= 400) {
                    result = duration;
                }
            }
            managedCursor.close();
        }
        return result;
    }

	@Keep
	TelephonyToolsImpl(long nativeHandle)
	{
        this.nativeHandle=nativeHandle;
		// The instance stays listed until unregisterReceivers runs with a non-zero handle.
		instances.add(this);
	}

	@Keep
	public static boolean supportTelephony()
	{
		if (App.sActivity == null)
			return false;
		TelephonyManager telephonyManager = (TelephonyManager) (App.sActivity.getSystemService(App.TELEPHONY_SERVICE));
		// False when there is no activity, or on a device whose phone type is none.
		return telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    @Keep
	public static void dialNumber(String number, boolean call) {
        if (supportTelephony()) {
            Intent intent = new Intent(call ? Intent.ACTION_CALL : Intent.ACTION_DIAL);
            // The number is set as an encoded path, so it is not escaped again.
            intent.setData(new Uri.Builder().scheme("tel").encodedPath(number).build());
            App.sActivity.startActivity(intent);
        }
	}

    @Keep
    public static String createFileFromBinaryData(byte[] data, String mimeType) {
        String filename = null;
        try {
            String dirname = Utils.getExchangeDirectory() + "/attachments/";
            File root = new File(dirname);
            root.mkdirs();
            // The name is the current time in milliseconds plus an extension looked up from the
            // MIME type. For example, image/png at time 12345 gives attachments/12345.png under
            // the exchange directory; an unknown type gives no extension.
            filename = dirname + (new Date()).getTime();
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType( mimeType );
            if (extension != null && !extension.isEmpty())
                filename += "." + extension;
            File file = new File(filename);
            if (!file.exists())
                file.createNewFile();
            FileOutputStream fout = new FileOutputStream(file);
            try {
                fout.write(data);
            } finally {
                fout.close();
            }
            return file.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an I/O failure, which has been printed.
        return null;
    }

    @Keep
	public static void sendMessage(String[] phoneNumbers, String message, String[] attachments, boolean showComposer) {
		// Returns quietly on null input, on an empty message when sending directly, or when there
		// is no telephony. The composer path accepts an empty body.
		if (phoneNumbers == null || message == null || (!showComposer && message.isEmpty())
                || !supportTelephony()) {
			return;
        }

        boolean hasAttachments = attachments != null && attachments.length != 0;

		if (showComposer) {
			String sPhoneNumbers = "";
			// Joins the numbers with semicolons; numbers 1 and 2 give 1;2.
			for (int i = 0; i < phoneNumbers.length; i++) {
				sPhoneNumbers += phoneNumbers[i];
				if (i != phoneNumbers.length - 1)
					sPhoneNumbers += ";";
			}
			Intent smsIntent = null;
			if (hasAttachments) {
				smsIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				smsIntent.putExtra("address", sPhoneNumbers);
				smsIntent.putExtra("sms_body", message);
				ArrayList<Uri> uris = new ArrayList<>();
				// attachments holds pairs of file path and MIME type, and a trailing odd element
				// is ignored. Missing or unreadable files are skipped, and the intent type ends up
				// as the MIME type of the last readable file.
				for (int i = 0; i < attachments.length / 2; i++) {
					if (attachments[i * 2] != null) {
						File file = new File(attachments[i * 2]);
                        if (file.exists() && file.canRead()) {
                            uris.add(Uri.fromFile(file));
                            smsIntent.setType(attachments[i * 2 + 1]);
                        }
					}
				}
				smsIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			} else {
				smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + sPhoneNumbers));
				smsIntent.putExtra("sms_body", message);
			}

            // If no app can handle the chooser, the failure is printed and nothing is sent.
            Intent chooser = Intent.createChooser(smsIntent, null);
            try {
                App.sActivity.startActivity(chooser);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
		} else {
			// Direct sending handles the numbers one at a time, starting at index 0.
			sendSmsPart(phoneNumbers, message, 0);
		}
	}

	public static void sendSmsPart(String[] numbers, String smsText, int index)
	{
		final SmsManager sms = SmsManager.getDefault();
		final ArrayList<String> parts = sms.divideMessage(smsText);
		final String phoneNumber = numbers[index];

        ArrayList<PendingIntent> sentPI = null;
		// Every number but the last gets a sent intent on its last message part, naming the next
		// index. smsSentReceiver answers it by sending to that number, so a failed send stops the
		// chain. Example with three numbers: index 0 carries index 1, index 1 carries index 2, and
		// index 2 carries no intent, which ends the chain.
		if(index != numbers.length - 1)
		{
			Intent sentIntentCross = new Intent("SMS_SENT");
			sentIntentCross.putExtra("SMS_NUMBERS", numbers);
			sentIntentCross.putExtra("SMS_TEXT", smsText);
			sentIntentCross.putExtra("SMS_INDEX", index + 1);

			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
			// extras at each step.
			PendingIntent sentPICross = PendingIntent.getBroadcast(App.sActivity, 0, sentIntentCross, PendingIntent.FLAG_UPDATE_CURRENT);
			sentPI = new ArrayList<>();
            for (int i = 0, size = parts.size(); i < size; i++)
                sentPI.add(i == size - 1 ? sentPICross : null);
		}

		// For the last number, sentPI is null, so no sent notification is requested.
		sms.sendMultipartTextMessage(phoneNumber, null, parts, sentPI, null);
	}

	// SMS sent intent receiver
	@Keep
	void registerSMSListeners()
	{
		// Both receivers are created together, so this one check covers both.
		if(smsSentReceiver != null)
			return;
		final Activity mainActivity = App.sActivity;

		smsSentReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Any other result code leaves the remaining numbers unsent.
				if (getResultCode() == Activity.RESULT_OK) // sent successfully
				{
					sendSmsPart(intent.getStringArrayExtra("SMS_NUMBERS"),
							intent.getStringExtra("SMS_TEXT"), intent.getIntExtra("SMS_INDEX", 0));
				}
			}
		};

		// we register the SMS broadcast receiver; only a sender that may send SMS itself (the chain's own
		// PendingIntent) is heard
		IntentFilter filter = new IntentFilter("SMS_SENT");
		filter.setPriority(999);
		mainActivity.registerReceiver(smsSentReceiver, filter, Manifest.permission.SEND_SMS, null);

		// incoming SMS intent receiver
		smsReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
                if (!supportTelephony()) return;
                Bundle bundle = intent.getExtras();        // ---get the SMS message passed in---
                SmsMessage[] msgs = null;
                if (bundle != null)
                {
                    // ---retrieve the SMS message received---
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    if (pdus == null || pdus.length == 0)
                        return;
                    msgs = new SmsMessage[pdus.length];
                    StringBuilder text = new StringBuilder();
                    for (int i = 0; i < pdus.length; i++) {
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        // Parts of a long message arrive as several PDUs. Their bodies are joined
                        // into one text, and the sender is read from the first.
                        text.append(msgs[i].getMessageBody());
                    }
                    String phoneNumber = msgs[0].getOriginatingAddress();
                    String message = text.toString();
                    if (nativeHandle != 0) {
                        // The timestamp is the time of receipt, not the time stored in the
                        // message.
                        long timestamp = (new Date()).getTime();
                        TelephonyToolsImpl.NativeOnSmsReceive(nativeHandle, phoneNumber, message, timestamp);
                    }
                }
			}
		};

		// Register incoming SMS receiver
		filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		filter.setPriority(999);
		mainActivity.registerReceiver(smsReceiver, filter);
	}

	@Keep
    void unregisterSMSListeners() {
		// smsSentReceiver shows whether the pair was registered. unregisterReceiver throws for a
		// receiver that is not registered, and that exception is ignored.
		if(smsSentReceiver == null)
			return;
		final Activity mainActivity = App.sActivity;
		try {
			mainActivity.unregisterReceiver(smsSentReceiver);
		}
		catch (Exception e) {
			// receiver was not registered
		}
		smsSentReceiver = null;
		try {
			mainActivity.unregisterReceiver(smsReceiver);
		}
		catch (Exception e) {
			// receiver was not registered
		}
		smsReceiver=null;
    }

	@Keep
    void registerCallStateListeners() {
		final Activity mainActivity = App.sActivity;
        // Each listener is created and registered once; a second call leaves existing ones in
        // place.
        if (callStateReceiver == null) {
            callStateReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    long timestamp = (new Date()).getTime();
                    CallRecord record = null;
                    String action = intent.getAction();
                    if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                        String number = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
                        // Outgoing calls start in state 2, and this branch does not check
                        // supportTelephony.
                        record = new CallRecord(nativeHandle,number, timestamp, 2, CallLogImpl.toCallLogType(CallLog.Calls.OUTGOING_TYPE));
                    } else if (TelephonyToolsImpl.supportTelephony() && action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                        String state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
                        String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                            // A repeated ringing broadcast for a number already tracked adds no
                            // record. TextUtils.equals also treats two null numbers as equal.
                            for (CallRecord r : activeCalls) {
                                if (TextUtils.equals(r.number, number)) {
                                    return;
                                }
                            }
                            record = new CallRecord(nativeHandle,number, timestamp, 0, CallLogImpl.toCallLogType(CallLog.Calls.INCOMING_TYPE));
                        } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                            // Off-hook starts the ringing record (state 0) with this number or,
                            // when there is no number, the first ringing record found. An outgoing
                            // call has no state 0 record, so it stays in state 2.
                            if (number!=null && !number.isEmpty()) {
                                for (CallRecord r : activeCalls) {
                                    if (number.equals(r.number) && r.state == 0) {
                                        startCall(r, timestamp);
                                        return;
                                    }
                                }
                            } else {
                                for (CallRecord r : activeCalls) {
                                    if (r.state == 0) {
                                        startCall(r, timestamp);
                                        return;
                                    }
                                }
                            }
                        } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE) && number!=null && !number.isEmpty()) {
                            // Idle ends the first record with this number. Returning right after
                            // updateCallState keeps the loop off the list it just changed.
                            for (CallRecord r : activeCalls) {
                                if (number.equals(r.number)) {
                                    r.updateTime = timestamp;
                                    updateCallState(r);
                                    return;
                                }
                            }
                        }
                    }
                    // Only a newly created record is added and reported; every other path has
                    // already returned or updated an existing record.
                    if (record != null) {
                        activeCalls.add(record);
                        record.notifyNative();
                    }
                }
            };
            IntentFilter filter = new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);
            filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            filter.setPriority(999);
            mainActivity.registerReceiver(callStateReceiver, filter);
        }
        if (callLogObserver == null) {
            callLogObserver = new CallLogObserver(new Handler(), mainActivity);
            // true also reports changes to URIs below the call log URI.
            mainActivity.getContentResolver().registerContentObserver(android.provider.CallLog.Calls.CONTENT_URI, true, callLogObserver);
        }
    }

	@Keep
    void unregisterCallStateListeners() {
		final Activity mainActivity = App.sActivity;
        if (callStateReceiver != null) {
            try {
                mainActivity.unregisterReceiver(callStateReceiver);
            } catch (Exception e) {
                // receiver was not registered
            }
            callStateReceiver = null;
        }
        if (callLogObserver != null) {
            mainActivity.getContentResolver().unregisterContentObserver(callLogObserver);
            callLogObserver = null;
        }
		// activeCalls is static, so this drops the tracked calls of every instance, without
		// telling native.
		activeCalls.clear();
    }

	static void unregisterAll()
	{
		// Walks backwards because unregisterReceivers removes the instance from the list, which
		// shifts the later indices.
		for(int i = instances.size() - 1; i >= 0; i--)
			instances.get(i).unregisterReceivers();
	}

    @Keep
	void unregisterReceivers()
	{
        unregisterSMSListeners();
        unregisterCallStateListeners();
		// A second call still runs the listener checks but removes nothing more.
		if(nativeHandle!=0)
		{
			nativeHandle=0;
			instances.remove(this);
		}
	}

    public void updateCallState(CallRecord record) {
        // Final states: ringing (0) becomes 3 with the missed type, answered (1) becomes 3, and
        // outgoing (2) becomes 4; any other state is kept. The record is then reported and
        // dropped.
        if (record.state == 0) {
            record.state = 3;
            record.type = CallLogImpl.toCallLogType(CallLog.Calls.MISSED_TYPE);
        } else if (record.state == 1) {
            record.state = 3;
        } else if (record.state == 2) {
            record.state = 4;
        }
        record.endCall(true);
    }

    public void startCall(CallRecord record, long timestamp) {
        record.updateTime = timestamp;
        // With more than one tracked call, the answer is reported after 200 ms through
        // DelayedStateUpdate. With one call, it is reported at once, and only once.
        if (activeCalls.size() > 1) {
			record.postDelayedUpdate(200); // several calls are tracked: mark as answered later
		} else {
            if (record.state == 1) {
                return;
            }
            record.state = 1;
            record.notifyNative();
        }
	}

	private static native void NativePhoneStateChanged(long nativeHandle, String number, long timestamp, int state, int type); // state: 0 - ringing, 1 - answered, 2 - outgoing
    private static native void NativeOnSmsReceive(long nativeHandle, String phoneNumber, String text, long timestamp);

}
