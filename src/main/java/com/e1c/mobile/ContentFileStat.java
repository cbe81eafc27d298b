/*
 * Runs a ContentResolver query on a content URI to give file-like metadata and to walk the rows
 * under a directory-like URI. open queries once and caches the column indexes, with -1 for any
 * column the provider lacks, so each getter returns 0 or null instead of reading that column. The
 * cursor is shared state: getFirst and getNext move it and record the current row id. The size,
 * date and data getters read the row the cursor points at, and getThumbnail uses the stored id.
 * close releases the cursor, after which the cursor-based getters return their empty values.
 */
package com.e1c.mobile;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.support.annotation.Keep;

class ContentFileStat
{
	String path;
	Uri uri;
	Cursor cursor;

	int idColumn;
	int nameColumn;
	int dataColumn;
	int sizeColumn;
	int dateAddedColumn;
	int dateModifiedColumn;

	/**
	 * Row id of the last row reached by getFirst or getNext; getThumbnail passes it to MediaStore.
	 */
	long id;

	@Keep
	static public ContentFileStat open(String path)
	{
		ContentFileStat stat = new ContentFileStat();
		stat.path = path;
		stat.uri = Uri.parse(path);

		// Needs App.sActivity to be set. A null cursor makes open return null rather than a
		// half-built object.
		ContentResolver resolver = App.sActivity.getContentResolver();
		stat.cursor = resolver.query(stat.uri, null, null, null, null);

		if (stat.cursor != null)
		{
			stat.idColumn = stat.cursor.getColumnIndex(BaseColumns._ID);
			stat.nameColumn = stat.cursor.getColumnIndex(MediaColumns.DISPLAY_NAME);
			stat.dataColumn = stat.cursor.getColumnIndex(MediaColumns.DATA);
			stat.sizeColumn = stat.cursor.getColumnIndex(MediaColumns.SIZE);
			stat.dateAddedColumn = stat.cursor.getColumnIndex(MediaColumns.DATE_ADDED);
			stat.dateModifiedColumn = stat.cursor.getColumnIndex(MediaColumns.DATE_MODIFIED);
		}
		else
			stat = null;

		return stat;
	}

	@Keep
	public void close()
	{
		if (cursor != null)
		{
			cursor.close();
			cursor = null;
		}
	}

	@Keep
	public long getCreatedDate()
	{
		// Reads the current row, so it relies on getFirst or getNext having positioned the cursor.
		return cursor != null && dateAddedColumn != -1 ? cursor.getLong(dateAddedColumn) : 0;
	}

	@Keep
	public String getData()
	{
		String data = null;

		if (cursor != null)
		{
			// Falls back to the display name when the provider has no DATA column.
			if (dataColumn != -1)
				data = cursor.getString(dataColumn);
			else if (nameColumn != -1)
				data = cursor.getString(nameColumn);
		}

		return data;
	}

	@Keep
	public String getFirst()
	{
		// For a non-empty result, it moves to the first row and returns the URI with that row's id
		// appended; for example, .../media with id 42 gives .../media/42. If the URI already ends
		// in that id, the query hit a single row, and null is returned. An empty result closes the
		// cursor and returns the URI with "." appended.
		if (cursor != null)
		{
			Uri u;

			if (cursor.getCount() > 0)
			{
				if (!cursor.moveToFirst())
					return null;

				if (idColumn != -1)
				{
					id = cursor.getLong(idColumn);
					String id = Long.toString(this.id);

					if (uri.getLastPathSegment().compareTo(id) == 0)
						return null;

					u = Uri.withAppendedPath(uri, id);
				}
				else
					return null;
			}
			else
			{
				close();
				u = Uri.withAppendedPath(uri, ".");
			}

			return u.toString();
		}

		return null;
	}

	@Keep
	public long getModifiedDate()
	{
		return cursor != null && dateModifiedColumn != -1 ? cursor.getLong(dateModifiedColumn) : 0;
	}

	@Keep
	public String getNext()
	{
		// Advances one row and builds its child URI the same way as getFirst. It returns null at
		// the end of the rows, when there is no id column, or when the row id equals the URI's own
		// last segment.
		if (cursor != null && cursor.moveToNext() && idColumn != -1)
		{
			id = cursor.getLong(idColumn);
			String id = Long.toString(this.id);

			if (uri.getLastPathSegment().compareTo(id) == 0)
				return null;

			return Uri.withAppendedPath(uri, id).toString();
		}
		return null;
	}

	@Keep
	public long getSize()
	{
		return cursor != null && sizeColumn != -1 ? cursor.getLong(sizeColumn) : 0;
	}

	@Keep
	public Bitmap getThumbnail()
	{
		Bitmap preview = null;

		// The thumbnail kind is chosen by the prefix of the path given to open. Paths under
		// neither Utils.sImageLibPath nor Utils.sVideoLibPath return null.
		if(path.startsWith(Utils.sImageLibPath))
			preview  = MediaStore.Images.Thumbnails.getThumbnail(
					App.sActivity.getContentResolver(), id,
					MediaStore.Images.Thumbnails.MINI_KIND, null );
		else if (path.startsWith(Utils.sVideoLibPath))
			preview = MediaStore.Video.Thumbnails.getThumbnail(
					App.sActivity.getContentResolver(), id,
					MediaStore.Video.Thumbnails.MINI_KIND, null);

		return preview;
	}

}
