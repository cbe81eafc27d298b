/*
 * Reads the device's SMS and MMS stores through content providers and streams each record to
 * native code through the handle the caller passes in. SMS rows come from one filtered query. MMS
 * rows need extra queries per message: one for the addresses, one for the parts that hold text,
 * and one for binary attachments. Message types are translated between Telephony.Sms constants and
 * the app's numbering 0 to 5 by mapMmsBoxType and getAndroidSMSType. All queries go through
 * App.sActivity, so it must be set before any call.
 */
package com.e1c.mobile;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.support.annotation.Keep;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

// SMS Log Implementation.
public class SMSLogImpl {

    /**
     * Provider URIs parsed once and shared by the query methods.
     */
    public static class ProviderUris {
        private static final Uri smsUri = Uri.parse("content://sms?simple=true");
        private static final Uri mmsUri = Uri.parse("content://mms");
    }

    /**
     * query is a raw selection clause with no arguments, and rows come back newest first by date.
     * Each row goes to native code as one addRecordToResult call under the caller's handle.
     */
    @Keep
    public static void doFindQuery(String query, long handle) {
        String [] projection = new String[] {"address", "date", "date_sent", "body", "type", "read"};
        Cursor data = App.sActivity.getContentResolver().query(ProviderUris.smsUri, projection, query, null, "date DESC");
        if (data != null) {
            if (data.moveToFirst()) {
                for (int row = 0; row < data.getCount(); ++row) {
                    String address = data.getString(data.getColumnIndex("address"));
                    long date = data.getLong(data.getColumnIndex("date"));
                    long dateSent = data.getLong(data.getColumnIndex("date_sent"));
                    String body = data.getString(data.getColumnIndex("body"));
                    int type = data.getInt(data.getColumnIndex("type"));
                    int read = data.getInt(data.getColumnIndex("read"));

                    // On Samsung devices date and date_sent are passed swapped
                    long tmp;
                    // Both branches map the provider type the same way; only the Samsung branch
                    // swaps date and dateSent first.
                    if (isSamsung()) {
                        tmp = date;
                        date = dateSent;
                        dateSent = tmp;
                        type = mapMmsBoxType(type);
                    } else {
                        type = mapMmsBoxType(type);
                    }
                    addRecordToResult(handle, address, date, dateSent, body, type, read);
                    data.moveToNext();
                }
            }
            data.close();
        }
    }

    // Maps the application's message type to the Android provider type
    @Keep
    private static String getAndroidSMSType(int type)
    {
        // Turns the app's type back into the provider's, as a decimal string: 1 draft, 2 outbox, 3
        // failed, 4 queued, 5 sent, and anything else, 0 included, is inbox.
        switch (type)
        {
            case 1:
                type = Telephony.Sms.MESSAGE_TYPE_DRAFT;
                break;

            case 2:
                type = Telephony.Sms.MESSAGE_TYPE_OUTBOX;
                break;

            case 3:
                type = Telephony.Sms.MESSAGE_TYPE_FAILED;
                break;

            case 4:
                type = Telephony.Sms.MESSAGE_TYPE_QUEUED;
                break;

            case 5:
                type = Telephony.Sms.MESSAGE_TYPE_SENT;
                break;
            default:
                type = Telephony.Sms.MESSAGE_TYPE_INBOX;
                break;
        }
        return Integer.toString(type);
    }

    // Maps the Android provider message type to the application's type
    public static int mapMmsBoxType(int type){
        // For example MESSAGE_TYPE_SENT becomes 5. Inbox and any unknown provider value become 0,
        // so the mapping round-trips with getAndroidSMSType.
        switch (type)
        {
            case Telephony.Sms.MESSAGE_TYPE_SENT:
                type = 5;
                break;
            case Telephony.Sms.MESSAGE_TYPE_DRAFT:
                type = 1;
                break;
            case Telephony.Sms.MESSAGE_TYPE_OUTBOX:
                type = 2;
                break;
            case Telephony.Sms.MESSAGE_TYPE_FAILED:
                type = 3;
                break;
            case Telephony.Sms.MESSAGE_TYPE_QUEUED:
                type = 4;
                break;
            default:
                type = 0;
                break;
        }
        return type;
    }

    /**
     * Lists every MMS, newest first, with no filter. For each message it runs two extra queries,
     * addresses and text parts, before one addMMSRecord call.
     */
    @Keep
    public static void findAllMMS(long handle) {
        String [] projection = new String[] {"_id", "date", "date_sent", "msg_box", "read"};
        Cursor data = App.sActivity.getContentResolver().query(ProviderUris.mmsUri, projection, null, null, "date DESC");
        if (data != null) {
            if (data.moveToFirst()) {
                for (int row = 0; row < data.getCount(); ++row) {
                    String _id = data.getString(data.getColumnIndex("_id"));
                    String[] addresses = getMmsAddresses(_id);
                    long date = data.getLong(data.getColumnIndex("date"));
                    long dateSent = data.getLong(data.getColumnIndex("date_sent"));
                    String text = getMmsText(_id);
                    int msg_box = mapMmsBoxType(data.getInt(data.getColumnIndex("msg_box")));
                    int read = data.getInt(data.getColumnIndex("read"));
                    addMMSRecord(handle, _id, addresses, date, dateSent, text, msg_box, read);
                    data.moveToNext();
                }
            }
            data.close();
        }
    }

    /**
     * Returns one address per row of the message's addr table, in provider order. It is null when
     * the query returns no cursor and empty when there are no rows.
     */
    private static String[] getMmsAddresses(String id) {
        String selection = "msg_id=" + id;
        Uri uri = Uri.parse(String.format("content://mms/%s/addr", id));
        Cursor cursor = App.sActivity.getContentResolver().query(uri, null, selection, null, null);
        String[] contacts = null;
        if (cursor != null) {
            contacts = new String[cursor.getCount()];
            if (cursor.moveToFirst()) {

                 for (int row = 0; row < cursor.getCount(); ++row) {
                     contacts[row] = cursor.getString(cursor.getColumnIndex("address"));
                     cursor.moveToNext();
                 }
            }
           cursor.close();
        }
        return contacts;
    }

    /**
     * Joins the message's text/plain parts in provider order; a message without one gives "".
     */
    private static String getMmsText(String id) {
        String text = "";
        String selection = "mid=" + id;
        Uri uri = Uri.parse("content://mms/part");
        Cursor cursor = App.sActivity.getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                for (int row = 0; row < cursor.getCount(); ++row) {
                    String partId = cursor.getString(cursor.getColumnIndex("_id"));
                    String type = cursor.getString(cursor.getColumnIndex("ct"));
                    if ("text/plain".equals(type)) {
                        // A part with a _data value is stored as a file and read through its part
                        // URI; otherwise its text is held inline in the "text" column.
                        String data = cursor.getString(cursor.getColumnIndex("_data"));
                        if (data != null) {
                            text += readMmsPartText(partId);
                        } else {
                            text += cursor.getString(cursor.getColumnIndex("text"));
                        }
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return  text;
    }

    /**
     * Reads a text part as UTF-8. readLine strips line terminators, so the lines are joined with
     * no breaks between them. On an I/O error the text read so far is returned, "" if none.
     */
    private static String readMmsPartText(String partId) {
        Uri partUri = Uri.parse("content://mms/part/" + partId);
        InputStream is = null;
        StringBuilder sb = new StringBuilder();
        try {
            is = App.sActivity.getContentResolver().openInputStream(partUri);
            if (is != null) {
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                BufferedReader reader = new BufferedReader(isr);
                String line = reader.readLine();
                while (line != null) {
                    sb.append(line);
                    line = reader.readLine();
                }
            }

        } catch (IOException e) {

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {

                }
            }
        }
        return sb.toString();
    }

    /**
     * contains is case-sensitive, so both spellings of the manufacturer name are checked.
     */
    @Keep
    public static boolean isSamsung(){
        return Build.MANUFACTURER.contains("samsung") || Build.MANUFACTURER.contains("Samsung");
    }

    /**
     * Sends every part of the message that is not text/plain and has a _data file to native code,
     * with its content type and bytes, under the caller's handle.
     */
    @Keep
    private static void loadAttachments(String id, long handle) {
        String selection = "mid=" + id;
        Uri uri = Uri.parse("content://mms/part");
        Cursor cursor = App.sActivity.getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                for (int row = 0; row < cursor.getCount(); ++row) {
                    String partId = cursor.getString(cursor.getColumnIndex("_id"));
                    String type = cursor.getString(cursor.getColumnIndex("ct"));
                    if (!type.equals("text/plain") && cursor.getString(cursor.getColumnIndex("_data")) != null) {
                        addMMSAttachment(handle, type, readMmsPartBytes(partId));
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
    }

    /**
     * Returns the whole part as bytes, read in 1024-byte chunks. It returns null if the stream
     * can't be opened or an I/O error occurs while reading.
     */
    private static byte[] readMmsPartBytes(String partId) {
        Uri partUri = Uri.parse("content://mms/part/" + partId);
        InputStream is = null;
        byte[] bytes = null;
        try {
            is = App.sActivity.getContentResolver().openInputStream(partUri);
            if (is != null) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int nRead;
                byte[] data = new byte[1024];
                while ((nRead = is.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }
                buffer.flush();
                bytes = buffer.toByteArray();
            }
        } catch (IOException e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return bytes;
    }

    /**
     * Native callbacks; handle is the value the caller passed to doFindQuery, findAllMMS or
     * loadAttachments, forwarded unchanged.
     */
    private static native void addRecordToResult(long handle, final String address, long date, long dateSent, final String body, int type, int read);

    private static native void addMMSRecord(long handle, final String _id, final String[] addresses, long date, long dateSent, final String text, int type, int read);

    private static native void addMMSAttachment(long handle, final String type, byte[] bytes);
}
