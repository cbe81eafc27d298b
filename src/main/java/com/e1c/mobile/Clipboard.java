/*
 * Connects the app to the Android system clipboard. Each setter builds a one-item ClipData through
 * setClipData, and each getter reads the primary clip through getClipByMimeType, which hands it
 * back only when the clip's description lists the requested MIME type. Dates and numbers are
 * tagged with a custom MIME type next to text/plain, so other apps can still paste the text. Their
 * item also carries a URI whose last path segment, the name argument, is what getDate and
 * getNumeric return. Most methods use the shared App.sActivity as context and do nothing, or
 * return null or false, when it is null.
 */
package com.e1c.mobile;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Keep;
import android.text.Html;

class Clipboard
{
	@Keep
	static public void setPlainText(String text)
	{
		setClipData(App.sActivity, "text", null, text, null, null);
	}

	@Keep
	static public void setHtmlText(String html, String plainText)
	{
		// The plain text becomes the item's text and the markup its HTML part. Before Jelly Bean,
		// setClipData drops the markup and only the plain text reaches the clipboard.
		setClipData(App.sActivity, "html", null, plainText, "text/html", html);
	}

	@Keep
	static public void setDate(String name, String date)
	{
		setClipData(App.sActivity, "date", name, date, "com.e1c.mobile/date", null);
	}

	@Keep
	static public void setNumeric(String name, String number)
	{
		setClipData(App.sActivity, "numeric", name, number, "com.e1c.mobile/numeric", null);
	}

	@Keep
	static public String getDate()
	{
		// Scans the items for the first one with a URI and returns that URI's last path segment. A
		// clip without the date type, or without any URI, gives null.
		ClipData clip = getClipByMimeType("com.e1c.mobile/date");

		if (clip != null)
			for (int i = 0; i < clip.getItemCount(); i++)
			{
				Uri uri = clip.getItemAt(i).getUri();

				if (uri != null)
					return uri.getLastPathSegment();
			}

		return null;
	}

	@Keep
	static public String getNumeric()
	{
		// Same lookup as getDate, keyed on the numeric MIME type, so it also returns the stored
		// name segment.
		ClipData clip = getClipByMimeType("com.e1c.mobile/numeric");

		if (clip != null)
			for (int i = 0; i < clip.getItemCount(); i++)
			{
				Uri uri = clip.getItemAt(i).getUri();

				if (uri != null)
					return uri.getLastPathSegment();
			}

		return null;
	}

	@Keep
	static public String getPlainText()
	{
		// Prefers the first item's plain text. If there is none, it falls back to the HTML part
		// converted to text by Html.fromHtml, and any runtime failure there is swallowed so the
		// method returns null.
		ClipData clip = getClipByMimeType("text/plain");

		if (clip != null)
			for (int i = 0; i < clip.getItemCount(); i++)
			{
				CharSequence text = clip.getItemAt(i).getText();

				if (text != null)
					return text.toString();
			}

		String html = getHtml();

		if (html != null)
			try
			{
				CharSequence spanned = Html.fromHtml(html);

				if (spanned != null)
					return spanned.toString();
			}
			catch (RuntimeException e)
			{
			}

		return null;

	}

	@Keep
	static public String getHtml()
	{
		// getHtmlText needs API 16, so on older systems this always returns null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			ClipData clip = getClipByMimeType("text/html");

			if (clip != null)
			 	for (int i = 0; i < clip.getItemCount(); i++)
				{
					String html = clip.getItemAt(i).getHtmlText();


					if (html != null)
						return html;
				}
		}

		return null;
	}

	// type: 0 - plain text, 1 - date, 2 - numeric
	@Keep
	static public boolean hasType(int type)
	{
		// Looks only at the clip description, not the content. Type 0 also accepts text/html on
		// API 16 and later, matching getPlainText's HTML fallback, and any other code returns
		// false.
		if (App.sActivity != null)
		{
			ClipboardManager clipboard = (ClipboardManager) App.sActivity.getSystemService(Context.CLIPBOARD_SERVICE);

			if (clipboard != null && clipboard.hasPrimaryClip())
			{
				ClipDescription desc = clipboard.getPrimaryClipDescription();
				String mimetype;

				switch (type)
				{
					case 2:
						mimetype = "com.e1c.mobile/numeric";
						break;

					case 1:
						mimetype = "com.e1c.mobile/date";
						break;

					case 0:
						boolean result = desc.hasMimeType("text/plain");

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
							return result || desc.hasMimeType("text/html");

						return result;

					default:
						return false;
				}

				return desc.hasMimeType(mimetype);
			}
		}

		return false;
	}


	static private void setClipData(Context context, String label, String name, String text, String mimeType, String html)
	{
		if (context != null)
		{
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

			if (clipboard != null)
			{
				String[] mimeTypes;

				if (mimeType != null)
					mimeTypes = new String[] { mimeType, "text/plain" };
				else
					mimeTypes = new String[] { "text/plain" };

				ClipData.Item item;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
				    && mimeType != null && "text/html".compareToIgnoreCase(mimeType) == 0)
					item = new ClipData.Item(text, html, null, name != null ? Uri.parse("content://" + mimeType + "/" + name) : null);
				else
					item = new ClipData.Item(text, null, name != null ? Uri.parse("content://" + mimeType + "/" + name) : null);

				// Replaces whatever primary clip the system clipboard held before.
				clipboard.setPrimaryClip(new ClipData(label, mimeTypes, item));
			}
		}
	}

	static private ClipData getClipByMimeType(String mimeType)
	{
		if (App.sActivity != null)
		{
			ClipboardManager clipboard = (ClipboardManager) App.sActivity.getSystemService(Context.CLIPBOARD_SERVICE);

			// Returns the whole clip, so callers still have to find the item holding the part they
			// need.
			if (clipboard != null && clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription().hasMimeType(mimeType))
				return clipboard.getPrimaryClip();
		}

		return null;
	}

	/**
	 * Same as setPlainText, but with a caller-supplied context, so it does not depend on
	 * App.sActivity.
	 */
	static public void copyText(Context context, String text)
	{
		setClipData(context, "text", null, text, null, null);
	}

}
