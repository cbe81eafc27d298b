/*
 * Gives native code two mail helpers. One writes binary data to a file in the exchange directory's
 * attachments folder and returns its path. The other builds a send intent with recipients,
 * subject, text and attachment files and starts it, sharing readable attachments as content URIs.
 */
package com.e1c.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Keep;
import android.text.Html;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

class MailToolsImpl {
    /**
     * Returns the absolute path written, or null when the name leaves the folder or any I/O step
     * fails. A null or empty name becomes the current time in milliseconds plus the MIME type's
     * extension, such as "12345.pdf" for application/pdf, or just the number when the type has no
     * known extension. An existing file of that name is overwritten.
     */
    @Keep
    public static String createFileFromBinaryData(byte[] binaryData, String fileName, String mimeType) {
        String filePath = null;

        try {
            filePath = Utils.getExchangeDirectory() + "/attachments/";

            File dirs = new File(filePath);
            dirs.mkdirs();

            if (fileName == null || fileName.isEmpty()) {
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                String fileExtension = mimeTypeMap.getExtensionFromMimeType(mimeType);
                String d = "" + new Date().getTime();

                if (fileExtension != null && !fileExtension.isEmpty()) {
                    fileName = d + "." + fileExtension;
                }
                else {
                    fileName = d;
                }
            }

            filePath += fileName;

            File attachmentFile = new File(filePath);
            // Rejects names such as "../x" whose canonical path ends up outside the attachments
            // folder.
            if (!isInsideDirectory(dirs, attachmentFile)) {
                return null;
            }
            if (attachmentFile.exists() || attachmentFile.createNewFile()) {
                FileOutputStream fos = new FileOutputStream(attachmentFile);

                try {
                    fos.write(binaryData);
                } finally {
                    fos.close();
                }

                return attachmentFile.getAbsolutePath();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The trailing separator stops a sibling such as "attachments2" from matching the
     * "attachments" prefix. The folder itself also fails the test, because its canonical path has
     * no trailing separator.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

    @Keep
    public static void sendEmail(String[] toRecipients, String[] ccRecipients, String[] bccRecipients, String subject, String message, String htmlMessage, String[] attachments) {
        Intent intent;

        // Any non-empty attachment array selects the multiple-send action, even if every file is
        // missing or unreadable. Such files are skipped, and the rest are shared as provider URIs
        // that the read-grant flag below opens to the receiving app.
        if (attachments.length > 0) {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);

            ArrayList<Uri> uriList = new ArrayList<>();

            for (String attachment : attachments) {
                if (attachment != null) {
                    File file = new File(attachment);
                    if (file.exists() && file.canRead()) {
                        uriList.add(ExFileProvider.getUriForPath(App.sActivity, file.getAbsolutePath()));
                    }
                }
            }

            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        }
        else {
            intent = new Intent(Intent.ACTION_SEND);
        }

        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // From Android M on, a mailto selector limits the choice to mail apps. Earlier versions
        // fall back to the RFC 822 message type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        }
        else {
            intent.setType("message/rfc822");
        }

        intent.putExtra(Intent.EXTRA_EMAIL, toRecipients);
        intent.putExtra(Intent.EXTRA_CC, ccRecipients);
        intent.putExtra(Intent.EXTRA_BCC, bccRecipients);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);

        CharSequence msg = message;
        // Plain text takes priority, and only an empty message falls back to the HTML rendered as
        // text. The raw HTML is also attached as HTML text whenever it is present.
        if (message.isEmpty()) {
            msg = Html.fromHtml(htmlMessage);
        }
        if (msg.length() > 0) {
            intent.putExtra(Intent.EXTRA_TEXT, msg);
        }

        if (htmlMessage != null && htmlMessage.length() > 0) {
            intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlMessage);
        }

        App.startIntent(intent, true, 0);
    }


}
