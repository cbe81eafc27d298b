/*
 * Static helpers for querying the device and the running activity: screen size and rotation,
 * status and navigation bar sizes, storage directories, locale, date patterns and time zone data,
 * memory figures, assets, and ids. Most of them reach the system through the activity held in
 * App.sActivity, so that field must be set before they are called. Several results are computed
 * once and kept in static fields, so later changes, such as a different screen configuration, are
 * not seen. getWorkArea combines getScreenSize, mapRotation, getStatusBarHeight and the navigation
 * bar figures, which detectNavigationBar fills lazily. roundRectPath, getWorkArea and generateGUID
 * return shared static objects that the next call overwrites.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Keep;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;

class Utils {

	/**
	 * Absolute path of the activity cache directory, filled by the first getCacheDirectory call
	 * and reused afterwards.
	 */
	private static String cacheDirectoryPath;

	/**
	 * Cached result of getDeviceID; the same value is also persisted in shared preferences so it
	 * survives restarts.
	 */
	private static String deviceId;
	/**
	 * Single buffer reused by generateGUID: every call overwrites and returns this same array, so
	 * a caller that keeps a GUID must copy it before the next call.
	 */
	private static byte[] guidBytes = new byte[16];

	/**
	 * Set once by the first mapRotation call; isPortraitOrientation then records whether rotation
	 * 0 is a portrait orientation on this device, and it reads true until that first call.
	 */
	private static boolean 	orientationChecked;
	private static boolean 	isPortraitOrientation = true;

	/**
	 * Zero means getMinScreenSide has not measured the display yet.
	 */
	private static int 		cachedMinScreenSide;

	/**
	 * Scratch objects: roundRectPath and getWorkArea return these instances themselves, so each
	 * call overwrites the result of the previous one.
	 */
	private static Path		roundRectPath = new Path();
	private static Rect		workAreaRect = new Rect();
	private static RectF	tempRectF = new RectF();

	/**
	 * -1 means not computed yet; it stays -1 while no activity exists or when the system dimension
	 * is missing.
	 */
	private static int		statusBarHeightCache = -1;

	/**
	 * One-element pid array reused by getUsedMemory for getProcessMemoryInfo.
	 */
	private static int[] pidHolder = new int[] { 0 };

	/**
	 * The -1 values mean detectNavigationBar has not run. After a run with an activity, the
	 * landscape height and the width become 0 or more, while navigationBarHeight stays -1 unless a
	 * bar is found and its dimension resolves, so detection repeats on later
	 * getNavigationBarHeight calls in that case.
	 */
	private static boolean	hasNavigationBar = false;
	private static int navigationBarHeight = -1;
	private static int navigationBarHeightLandscape = -1;
	private static int navigationBarWidth = -1;

	@Keep
	static final String sImageLibPath = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();

	@Keep
	static final String sVideoLibPath = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString();

	@Keep
	static final String sAudioLibPath = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();

	public static native String NativeLoadStringWithParam(String resourceName, String paramName);

	public static native String NativeLoadString(String resourceName);

	/**
	 * Implemented in native code; loadBitmapResource treats a null result as "not embedded" and
	 * falls back to the assets.
	 */
	public static native byte[] NativeLoadEmbededResource(String resourceName);

	public static void logDebug(String message) {
	}

	public static void logInfo(String message) {
	}

	public static class TouchStep {

		float x;
		float y;
		long delayMillis;
	}

	/**
	 * Splits on '_' or '-', so "en_US" and "en-US" both give Locale("en", "US"). Three parts
	 * become language, country and variant. Any other count, including one part or four or more,
	 * passes the whole string as the language.
	 */
	static Locale parseLocale(String locale) {

		// Splits into language, country and variant
		String[] localeParts = locale.split("[_-]");

		if (localeParts.length == 3)
			return new Locale(localeParts[0], localeParts[1], localeParts[2]);

		if (localeParts.length == 2)
			return new Locale(localeParts[0], localeParts[1]);

		return new Locale(locale);
	}

	/**
	 * Hashes the bytes of the string in the platform default charset and returns 32 lowercase hex
	 * characters, or "" if the MD5 algorithm is unavailable.
	 */
	static String md5Hex(String srcString) {

		try {

			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(srcString.getBytes());

			return md5HexDigest(messageDigest.digest());

		} catch (NoSuchAlgorithmException exception) {
			exception.printStackTrace();

			return "";
		}
	}

	static private String md5HexDigest(byte[] digest) {

		StringBuilder hashText = new StringBuilder();
		for (byte digestByte : digest) {

			// Masking with 0xFF turns the signed byte into 0..255, so byte -1 gives "ff" rather
			// than a sign-extended int; byte 10 gives "a", which the loop pads to "0a".
			String hexByte = Integer.toHexString(digestByte & 0xFF);
			while (hexByte.length() < 2)
				hexByte = "0" + hexByte;

			hashText.append(hexByte);
		}

		return hashText.toString();
	}

	/**
	 * True exactly when an asset named "developer" can be opened; its contents are never read. The
	 * stream is closed at once, but the variable still holds it, so the final non-null test
	 * reflects whether open succeeded.
	 */
	static boolean isDeveloperMode(Context context) {

		InputStream input = null;
		try {
			input = context.getAssets().open("developer");
		} catch (Exception ignored) {
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException ignored) {
				}
			}
		}

		return input != null;
	}

	/**
	 * Traces a counter-clockwise rounded rectangle: it starts just right of the top-left corner,
	 * sweeps each corner arc by -90 degrees and joins them with straight edges. tempRectF is moved
	 * from corner to corner by changing only the two edges that differ, e.g. for (0, 0, 100, 50)
	 * with radius 10 the ovals are (0,0,20,20), (0,30,20,50), (80,30,100,50) and (80,0,100,20).
	 */
	static Path roundRectPath(float left, float top, float right, float bottom, float radius) {

		float diam = 2 * radius;

		roundRectPath.reset();
		roundRectPath.moveTo(left + radius, top);

		tempRectF.set(left, top, left + diam, top + diam);
		roundRectPath.arcTo(tempRectF, 270F, -90F);

		roundRectPath.lineTo(left, bottom - radius);
		tempRectF.top = bottom - diam;
		tempRectF.bottom = bottom;
		roundRectPath.arcTo(tempRectF, 180F, -90F);

		roundRectPath.lineTo(right - radius, bottom);
		tempRectF.left = right - diam;
		tempRectF.right = right;
		roundRectPath.arcTo(tempRectF, 90F, -90F);

		roundRectPath.lineTo(right, top + radius);
		tempRectF.top = top;
		tempRectF.bottom = top + diam;
		roundRectPath.arcTo(tempRectF, 0F, -90F);

		roundRectPath.close();
		return roundRectPath;
	}

	private static File createTimestampedFile(String timestampPrefix, String timestampExt) {

		File imageFile;
		try {

			// Builds the directory "<cache directory>/<prefix>", which is created if it does not
			// exist yet.
			String imageDirPath = Utils.getCacheDirectory() + "/" + timestampPrefix;
			imageFile = new File(imageDirPath);

			// The setters are called by reflection so that a platform without these File methods
			// only skips them; ownerOnly false grants the permission to all users, not just the
			// owner.
			try {
				File.class.getMethod("setReadable", boolean.class, boolean.class).invoke(imageFile, true, false);
				File.class.getMethod("setExecutable", boolean.class, boolean.class).invoke(imageFile, true, false);
				File.class.getMethod("setWritable", boolean.class, boolean.class).invoke(imageFile, true, false);
			} catch (Throwable ignored) {
			}

			//noinspection ResultOfMethodCallIgnored
			if (imageFile.exists() || imageFile.mkdirs()) {

				Calendar calendar = Calendar.getInstance();

				// Produces yyyyMMdd_HHmmss from local time; MONTH is zero-based, hence the +1, and
				// %02d still prints the full four-digit year.
				String timestamp = String.format("%02d", calendar.get(Calendar.YEAR)) + String.format("%02d", calendar.get(Calendar.MONTH) + 1) + String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH))
						+ "_" + String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)) + String.format("%02d", calendar.get(Calendar.MINUTE)) + String.format("%02d", calendar.get(Calendar.SECOND));

				String imageFileName = timestamp + timestampExt;
				imageFile = new File(imageDirPath, imageFileName);
				try {
					File.class.getMethod("setReadable", boolean.class, boolean.class).invoke(imageFile, true, false);
					File.class.getMethod("setExecutable", boolean.class, boolean.class).invoke(imageFile, true, false);
					File.class.getMethod("setWritable", boolean.class, boolean.class).invoke(imageFile, true, false);
				} catch (Throwable ignored) {
				}

				// A file with the same name created within the same second is reused rather than
				// replaced. Null comes back when the directory cannot be made or an IOException
				// occurs.
				if (imageFile.exists() || imageFile.createNewFile())
					return imageFile;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	@SuppressLint("NewApi")
	private static String getDocumentPath(final Context context, final Uri uri) {

		String path = null;
		String host = uri.getHost();
		// Media-provider document URIs have ids like "image:1234". The part after ':' is looked up
		// as an _ID in the table of its type (video, audio, else image). Any other URI is queried
		// directly for its DATA column. An id without ':' throws ArrayIndexOutOfBoundsException here.
		if ((host != null) && host.contains("com.android.providers.media")) {

			String wholeID = DocumentsContract.getDocumentId(uri);
			String[] ids = wholeID.split(":");

			final String id = ids[1];

			String[] projection = { MediaStore.Images.Media.DATA };
			String selection = MediaStore.Images.Media._ID + "=?";
			String[] selectionArgs = { id };
			Uri contentUri = "video".equals(ids[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
					: "audio".equals(ids[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			// The DATA column of the matching row in the chosen media table holds the file path;
			// path stays null when the query returns no cursor, no row or no such column.
			Cursor cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);

			if (cursor != null) {

				if (cursor.moveToFirst()) {

					int columnIndex = cursor.getColumnIndex(projection[0]);
					if (columnIndex != -1)
						path = cursor.getString(columnIndex);
				}
				cursor.close();
			}
		} else {

			path = getDataColumnPath(context, uri);
		}

		return path;
	}

	static private int touchStepIndex;
	static private Vector<TouchStep> touchSteps;

	static private Handler mainHandler = new Handler(Looper.getMainLooper());
	static private Runnable touchStepRunner = new Runnable() {

		@Override
		public void run() {

			Utils.logDebug("point: " + touchStepIndex);
			Utils.simulateTouch(touchSteps.get(touchStepIndex));

			// Schedule the next step after its own delay
			//
			if (++touchStepIndex < touchSteps.size()) {
				mainHandler.postAtTime(this, SystemClock.uptimeMillis() + touchSteps.get(touchStepIndex).delayMillis);
			} else {
				Utils.logDebug("TEST END");
			}
		}
	};

	private static void simulateTouch(TouchStep touchStep) {

		long downTime = SystemClock.uptimeMillis();
		long eventTime = SystemClock.uptimeMillis() + 100;

		float mockX = touchStep.x;
		float mockY = touchStep.y;

		MotionEvent motionEvent = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, mockX, mockY, 0);
		App.sActivity.dispatchTouchEvent(motionEvent);
		motionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, mockX, mockY, 0);
		App.sActivity.dispatchTouchEvent(motionEvent);
	}

	/**
	 * Queries the URI itself for the DATA column and returns the first row's value, or null when
	 * there is no cursor, no row or no such column.
	 */
	private static String getDataColumnPath(Context context, Uri uri) {

		String path = null;
		String[] projection = new String[] { MediaStore.Images.ImageColumns.DATA };

		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		if (cursor != null) {

			if (cursor.moveToFirst()) {

				int columnIndex = cursor.getColumnIndex(projection[0]);
				if (columnIndex != -1)
					path = cursor.getString(columnIndex);
			}
			cursor.close();
		}

		return path;
	}

	/**
	 * Absolute path of the new or reused timestamped file, or null when createTimestampedFile
	 * failed.
	 */
	static String createTimestampedFilePath(String timestampPrefix, String timestampExt) {

		File file = createTimestampedFile(timestampPrefix, timestampExt);
		return (file != null) ? file.getAbsolutePath() : null;
	}

	static int mapRotation(int rotation) {

		// The natural orientation is decided once, from the rotation seen at the first call.
		// Example: rotation 90 with a 1920x1080 screen marks a portrait device, while rotation 0
		// with 1280x800 marks a landscape one; a square screen or a 0x0 size counts as portrait.
		if (!orientationChecked) {

			Point screenSize = Utils.getScreenSize();

			isPortraitOrientation = (((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) && (screenSize.x <= screenSize.y))
					|| (((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) && (screenSize.x >= screenSize.y));

			orientationChecked = true;
		}

		if (isPortraitOrientation) {

			switch (rotation) {

				case Surface.ROTATION_0:
					return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				case Surface.ROTATION_90:
					return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				case Surface.ROTATION_180:
					return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				case Surface.ROTATION_270:
					return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				default:
					return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
			}
		} else {

			// On a device whose rotation 0 is landscape, each rotation maps one quarter turn
			// further, so ROTATION_90 yields REVERSE_PORTRAIT instead of LANDSCAPE.
			switch (rotation) {

				case Surface.ROTATION_0:
					return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				case Surface.ROTATION_90:
					return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				case Surface.ROTATION_180:
					return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				case Surface.ROTATION_270:
					return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				default:
					return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
			}
		}
	}

	@Keep
	public static String chooseSplash(double winSizeX, double winSizeY) {

		// Only assets named "logo_<width>x<height>.png" are candidates; other names keep width and
		// height 0 and are skipped, as are sizes that fail to parse.
		String[] splashImageAssets = Utils.getAssetList("logo");
		if (splashImageAssets.length > 0) {

			int[] widths = new int[splashImageAssets.length];
			int[] heights = new int[splashImageAssets.length];

			for (int i = 0; i < splashImageAssets.length; i++) {

				String name = splashImageAssets[i];
				if (name.startsWith("logo_") && name.endsWith(".png")) {

					String coords = name.substring("logo_".length(), name.length() - ".png".length());
					String[] coordArr = coords.split("x");

					try {
						widths[i] = Integer.parseInt(coordArr[0]);
						heights[i] = Integer.parseInt(coordArr[1]);
					} catch (NumberFormatException ex) {
						widths[i] = 0;
						heights[i] = 0;
					}
				}
			}

			double minValue = winSizeX;
			int minIndex = -1;
			for (int i = 0; i < widths.length; i++) {
				if ((widths[i] > 0) && (heights[i] > 0)) {
					// scale is the factor that makes the image cover the whole window. The score
					// is the larger overflow, counting horizontal overflow at half weight,
					// multiplied by |scale - 1| + 1 to penalise resampling. Example: a 1080x1920
					// window and a 1000x1000 logo give scale 1.92, image 1920x1920, overflows
					// 840/2 = 420 and 0, score 420 * 1.92 = 806.4; a 1080x1920 logo scores 0.
					double scale = Math.max((winSizeX / widths[i]), (winSizeY / heights[i]));
					double imgSizeX = scale * widths[i];
					double imgSizeY = scale * heights[i];

					imgSizeX -= winSizeX;

					double score = Math.max(imgSizeX / 2, (imgSizeY - winSizeY));
					score *= Math.abs(scale - 1) + 1;

					// The lowest score wins; on a tie the earlier asset in the list is kept.
					if ((minIndex == -1) || (score < minValue)) {
						minValue = score;
						minIndex = i;
					}
				}
			}

			return "logo" + "/" + splashImageAssets[minIndex];
		}

		return null;
	}

	@Keep
	public static void clearJavaCache() {

		// code_cache is the optimized-output directory that loadJavaLibrary passes to
		// DexClassLoader; deleteRecursive removes only the files in it and leaves the directories.
		final File cacheDir = new File(App.sActivity.getFilesDir().getParentFile(), "code_cache");
		deleteRecursive(cacheDir);
	}

	@Keep
	public static byte[] compressBitmap(Bitmap bitmap, boolean isJpeg) {

		// Quality 100 matters only for JPEG, since PNG compression is lossless and ignores it;
		// null comes back when compress reports failure.
		Bitmap.CompressFormat bitmapFileFormat = isJpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		if (bitmap.compress(bitmapFileFormat, 100, outStream))
			return outStream.toByteArray();

		return null;
	}

	@Keep
	public static boolean copyAssetToFile(String assetName, String sourceDir, String destDir) {

		// Backslashes become slashes and doubled slashes are collapsed, so "C:\\dir\\" becomes
		// "C:/dir/". The directory strings are concatenated directly with assetName, so each must
		// end with '/' (the source may be empty for root assets).
		String sourceDirPath = sourceDir.replace('\\', '/').replaceAll("//", "/");
		String destDirPath = destDir.replace('\\', '/').replaceAll("//", "/");

		File destDirFile = new File(destDirPath);
		if (destDirFile.exists() || destDirFile.mkdirs()) {

			InputStream inputStream = null;
			OutputStream outputStream = null;

			boolean result = false;

			try {

				inputStream = App.sActivity.getAssets().open(sourceDirPath + assetName);
				outputStream = new FileOutputStream(destDirPath + assetName);

				byte[] buffer = new byte[1024];
				int length;

				while ((length = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, length);
				}

				outputStream.flush();
				// result turns true only after every byte was copied and flushed; any exception
				// while opening, reading or writing leaves it false.
				result = true;

			} catch (Exception ignored) {
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException ignored) {
					}
				}
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException ignored) {
					}
				}
			}

			return result;
		}

		return false;
	}

	@Keep
	public static Address createAddressData(String locality, String adminArea, String postalCode, String countryName, String thoroughfare, String subThoroughfare) {

		Address addressData = new Address(Locale.getDefault());

		addressData.setLocality(locality);
		addressData.setAdminArea(adminArea);
		addressData.setPostalCode(postalCode);
		addressData.setCountryName(countryName);
		addressData.setThoroughfare(thoroughfare);
		addressData.setSubThoroughfare(subThoroughfare);

		return addressData;
	}

	@Keep
	public static Bitmap createBitmap(NativeFileInputStream nativeFileInputStream) {

		return BitmapFactory.decodeStream(nativeFileInputStream);
	}

	@Keep
	public static Bitmap createBitmap(int[] pixels, int width, int height) {

		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	@Keep
	public static Location createLocation(long time, double latitude, double longitude, double altitude, float bearing, float speed, float accuracy) {

		// The passive provider name only labels where the location came from; every value is taken
		// from the arguments.
		Location currentLocation = new Location(LocationManager.PASSIVE_PROVIDER);

		currentLocation.setTime(time);
		currentLocation.setLongitude(longitude);
		currentLocation.setLatitude(latitude);
		currentLocation.setAltitude(altitude);
		currentLocation.setBearing(bearing);
		currentLocation.setSpeed(speed);
		currentLocation.setAccuracy(accuracy);

		return currentLocation;
	}

	@Keep
	public static Uri createUri(String path) {

		return ExFileProvider.getUriForPath(App.sActivity, path);
	}

	private static void deleteRecursive(File fileOrDirectory) {

		// Recurses into directories but calls delete only on plain files, so the directory tree
		// itself remains.
		if (fileOrDirectory.exists()) {

			if (fileOrDirectory.isDirectory()) {

				for (File child : fileOrDirectory.listFiles())
					deleteRecursive(child);
			} else {

				//noinspection ResultOfMethodCallIgnored
				fileOrDirectory.delete();
			}
		}
	}

	private static Bitmap decodeBitmap(byte[] data) {

		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	@Keep
	public static int findAsset(String assetName) throws IOException {

		//noinspection resource
		AssetManager assetManager = App.sActivity.getAssets();

		// Reports the available() count of a freshly opened stream as the asset size; a missing
		// asset surfaces as an IOException to the caller instead of a return value.
		InputStream inputStream = assetManager.open(assetName);
		int availableSize = inputStream.available();
		inputStream.close();

		return availableSize;
	}

	static String getAndroidId(Activity activity) {

		String androidID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Fallback when the system has no ANDROID_ID: 32 hex characters from a random UUID, each
		// half written least significant byte first, e.g. msb 0x0123456789ABCDEF gives
		// "efcdab8967452301". The random value is not stored here; getDeviceID persists it.
		if (androidID == null) {

			StringBuilder builder = new StringBuilder();

			UUID uuid = UUID.randomUUID();
			long msb = uuid.getMostSignificantBits();
			long lsb = uuid.getLeastSignificantBits();

			int i = 0;
			while (i < 8) {

				byte b = (byte) (msb & 0xFF);

				// For a Byte argument %02x prints the unsigned value, so a negative byte still
				// yields exactly two characters, such as "ff".
				builder.append(String.format("%02x", b));
				msb >>= 8;
				++i;
			}

			while (i < 16) {

				byte b = (byte) (lsb & 0xFF);

				builder.append(String.format("%02x", b));
				lsb >>= 8;
				++i;
			}

			androidID = builder.toString();
		}

		return androidID;
	}

	@Keep
	public static byte[] generateGUID() {

		// Writes both UUID halves into guidBytes least significant byte first, the same order
		// getAndroidId uses for its hex text.
		UUID uuid = UUID.randomUUID();
		long msb = uuid.getMostSignificantBits();
		long lsb = uuid.getLeastSignificantBits();

		int i = 0;
		while (i < 8) {

			guidBytes[i] = (byte) (msb & 0xFF);
			msb >>= 8;
			++i;
		}

		while (i < 16) {

			guidBytes[i] = (byte) (lsb & 0xFF);
			lsb >>= 8;
			++i;
		}

		return guidBytes;
	}

	@Keep
	static int getAndroidVersionCode() {

		return Build.VERSION.SDK_INT;
	}

	@Keep
	public static String[] getAssetList(String directoryPath) {

		try {
			// An IOException gives an empty array, so callers such as chooseSplash only need to
			// check the length.
			return App.sActivity.getAssets().list(directoryPath);
		} catch (IOException e) {
			return new String[0];
		}
	}

	@Keep
	public static String getCacheDirectory() {

		if (cacheDirectoryPath == null)
			cacheDirectoryPath = App.sActivity.getCacheDir().getAbsolutePath();

		return cacheDirectoryPath;
	}

	@Keep
	public static String getContentPath(String contentUri) {

		Uri uri = Uri.parse(contentUri);

		String path;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			path = getDocumentPath(App.sActivity, uri);
		else
			path = getDataColumnPath(App.sActivity, uri);

		return path;
	}

	@Keep
	public static String getDataDirectory() {

		return App.sActivity.getFilesDir().getAbsolutePath();
	}

	@Keep
	public static String getDefaultLocale() {

		// Locale.toString yields "language_COUNTRY"; Java reports Indonesian with the legacy
		// language code "in", which is rewritten to "id".
		String result = Locale.getDefault().toString();

		if (result.compareTo("in_ID") == 0)
			result = "id_ID"; // report Indonesian as "id_ID" instead of "in_ID"

		return result;
	}

	@Keep
	public static String getDefaultTimeZoneID() {

		return TimeZone.getDefault().getID();
	}

	@SuppressLint ("ApplySharedPref")
	@Keep
	public static String getDeviceID() {

		// Resolution order: memory cache, then key "deviceID" in "prefs.dat", then a new value.
		// Example: model "AB 12" yields "AB_12_" followed by the ANDROID_ID. commit writes
		// synchronously, so the id is stored before it is returned.
		if (deviceId == null) {

			Activity activity = App.sActivity;
			SharedPreferences prefs = activity.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE);

			deviceId = prefs.getString("deviceID", null);
			if (deviceId == null) {

				// Model dependent ID
				deviceId = Build.MODEL.replace(" ", "_") + "_" + getAndroidId(activity);
				prefs.edit().putString("deviceID", deviceId).commit();
			}
		}

		return deviceId;
	}

	@Keep
	public static String getDownloadsDirectory() {

		final File downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// Creates the public downloads directory if needed and returns "" rather than null when it
		// cannot be obtained or created.
		if ((downloadsDirectory != null) && (downloadsDirectory.exists() || downloadsDirectory.mkdirs()))
			return downloadsDirectory.getAbsolutePath();

		return "";
	}

	@Keep
	public static String getExchangeDirectory() {

		return getExternalFilesDirPath(App.sActivity);
	}

	@Keep
	public static String getExternalStorageDirectory() {

		// When primary external storage is removable it is returned; otherwise the path comes from
		// the SECONDARY_STORAGE environment variable. A missing variable or nonexistent path gives
		// "". getInternalStorageDirectory covers the non-removable primary case.
		String path = null;
		if (Environment.isExternalStorageRemovable())
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
		else
			path = System.getenv("SECONDARY_STORAGE");

		return path != null && new File(path).exists() ? path : "";
	}

	@Keep
	public static String getFullDatePattern(String locale) {

		// The cast assumes the locale-specific date format is a SimpleDateFormat, so the pattern
		// text can be read back with toPattern.
		DateFormat formatter = SimpleDateFormat.getDateInstance(SimpleDateFormat.FULL, parseLocale(locale));
		return ((SimpleDateFormat) formatter).toPattern();
	}

	@Keep
	public static String getInternalStorageDirectory() {

		if (!Environment.isExternalStorageRemovable()) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return "";
	}

	@Keep
	public static String getLibraryPath() {

		Activity activity = App.sActivity;
		return activity.getFilesDir().getParent() + "/lib/";
	}

	@Keep
	static long getLocalTimeMillis() {

		// Epoch milliseconds shifted by the default zone's offset at this instant, daylight saving
		// included; for a +3h zone this adds 10,800,000 ms.
		long currentTime = System.currentTimeMillis();
		TimeZone tz = TimeZone.getDefault();

		return currentTime + tz.getOffset(currentTime);
	}

	@Keep
	public static String getLongDatePattern(String locale) {

		DateFormat formatter = SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, parseLocale(locale));
		return ((SimpleDateFormat) formatter).toPattern();
	}

	@Keep
	public static int getNavigationBarHeight() {

		// Each navigation bar getter runs detection lazily and returns 0 when no bar was detected,
		// whatever the cached size.
		if (navigationBarHeight == -1)
			detectNavigationBar();

		return hasNavigationBar ? navigationBarHeight : 0;
	}

	@Keep
	public static int getNavigationBarHeightLandscape() {

		if (navigationBarHeightLandscape == -1)
			detectNavigationBar();

		return hasNavigationBar ? navigationBarHeightLandscape : 0;
	}

	@Keep
	public static int getNavigationBarWidth() {

		if (navigationBarWidth == -1)
			detectNavigationBar();

		return hasNavigationBar ? navigationBarWidth : 0;
	}

	@Keep
	public static String getOsVersion() {

		return Build.VERSION.RELEASE;
	}

	static int getRotation() {

		return App.sActivity.getWindowManager().getDefaultDisplay().getRotation();
	}

	@Keep
	public static int getScreenDpi() {

		int screenDpi;
		// Below API 17 the static DENSITY_DEVICE field is read by reflection; if that fails, the
		// resources' densityDpi is used, as it is on newer versions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				Field displayMetricsField = DisplayMetrics.class.getField("DENSITY_DEVICE");
				screenDpi = displayMetricsField.getInt(null);
			} catch (Exception e) {
				screenDpi = App.sActivity.getResources().getDisplayMetrics().densityDpi;
				e.printStackTrace();
			}
		} else {
			screenDpi = App.sActivity.getResources().getDisplayMetrics().densityDpi;
		}
		return screenDpi;
	}

	@Keep
	public static Point getScreenSize() {

		// Returns a new Point each call. It stays (0, 0) when no activity exists or when
		// getRealSize cannot be invoked. From API 17 the real size includes system decorations;
		// older versions try getRawWidth/getRawHeight and fall back to the display width and
		// height.
		Point screenSize = new Point();
		Activity currentActivity = App.sActivity;

		if (currentActivity != null) {

			Display display = currentActivity.getWindowManager().getDefaultDisplay();

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {

				try {
					Display.class.getMethod("getRealSize", Point.class).invoke(display, screenSize);
				} catch (Throwable ignored) {
				}
			} else {
				try {

					Method getRawWidth = Display.class.getMethod("getRawWidth");
					Method getRawHeight = Display.class.getMethod("getRawHeight");
					getRawWidth.setAccessible(true);
					getRawHeight.setAccessible(true);
					screenSize.x = (Integer) getRawWidth.invoke(display);
					screenSize.y = (Integer) getRawHeight.invoke(display);
				} catch (Throwable ignored) {
					// raw size methods unavailable, fall back to the display size
					screenSize.x = display.getWidth();
					screenSize.y = display.getHeight();
				}
			}
		}

		return screenSize;
	}

	@Keep
	public static String getShortDatePattern(String locale) {

		DateFormat formatter = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, parseLocale(locale));
		return ((SimpleDateFormat) formatter).toPattern();
	}

	@Keep
	public static String getShortTimePattern(String locale) {

		DateFormat formatter = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, parseLocale(locale));
		return ((SimpleDateFormat) formatter).toPattern();
	}

	// Height of the status bar in pixels
	@Keep
	public static int getStatusBarHeight() {

		// Computed once. On API 16 xlarge screens that show a navigation bar the value is 0.
		// Otherwise it reads the system dimen "status_bar_height". It stays -1 and is retried when
		// no activity exists, and -1 is also returned if the dimension cannot be found.
		if (statusBarHeightCache == -1) {

			Activity activity = App.sActivity;
			if (activity != null) {

				if (navigationBarHeight == -1) {
					detectNavigationBar();
				}

				Resources resources = activity.getResources();
				if (hasNavigationBar && (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN)
						&& ((resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
					statusBarHeightCache = 0;
				} else {
					int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");

					if (resourceId > 0) {
						try {
							statusBarHeightCache = resources.getDimensionPixelSize(resourceId);
						} catch (Resources.NotFoundException ignored) {
						}
					}
				}

			}
		}

		return statusBarHeightCache;
	}

	@Keep
	public static String getTimePattern(String locale) {

		DateFormat formatter = SimpleDateFormat.getTimeInstance(SimpleDateFormat.MEDIUM, parseLocale(locale));
		return ((SimpleDateFormat) formatter).toPattern();
	}

	@Keep
	static int getTimeZoneCurrentOffset() {

		TimeZone tz = TimeZone.getDefault();
		// All time zone figures are in milliseconds; this one includes daylight saving in effect
		// at the current instant, while the raw offset excludes it.
		return tz.getOffset(System.currentTimeMillis());
	}

	@Keep
	static int getTimeZoneDSTSavings() {

		TimeZone tz = TimeZone.getDefault();
		return tz.getDSTSavings();
	}

	@Keep
	static int getTimeZoneRawOffset() {

		TimeZone tz = TimeZone.getDefault();
		return tz.getRawOffset();
	}

	@Keep
	public static long getTotalMemory() {

		// Default used when /proc/meminfo cannot be read.
		long totalMem = 128000000;
		try {

			RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
			String firstLine = reader.readLine();

			// The first line looks like "MemTotal:        3844572 kB": text before " kB" is split
			// on spaces and the last word is the kilobyte count, so 3844572 * 1024 = 3,936,841,728
			// bytes.
			String[] parts = firstLine.split(" kB");
			String[] words = parts[0].split(" ");

			totalMem = Long.parseLong(words[words.length - 1]) * 1024;

			reader.close();
		} catch (IOException ignored) {
		}

		return totalMem;
	}

	@Keep
	public static long getUsedMemory() {

		ActivityManager activityManager = (ActivityManager) App.sActivity.getSystemService(Context.ACTIVITY_SERVICE);
		// The cached one-element array is refilled with this process id each call; the first entry
		// of the result belongs to it.
		pidHolder[0] = android.os.Process.myPid();
		android.os.Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(pidHolder);

		// getTotalPss is in kB. Multiplying by 1024L widens to long first, so a PSS of 2 GB or more
		// does not overflow.
		return memoryInfoArray[0].getTotalPss() * 1024L;
	}

	@Keep
	public static Rect getWorkArea() {

		if (App.sActivity != null) {

			Point displaySize = getScreenSize();

			// The navigation bar is taken as a bottom strip in portrait and as a side strip plus
			// landscape height otherwise. Example: portrait 1080x1920, status bar 63, navigation
			// bar 126 gives right 1080 and bottom 1731. The returned Rect is the shared
			// workAreaRect.
			int mappedRotation = getCurrentMappedRotation();
			boolean isPortrait = (mappedRotation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) || (mappedRotation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);

			int taskBarHeight = isPortrait ? getNavigationBarHeight() : getNavigationBarHeightLandscape();
			int taskBarWidth = isPortrait ? 0 : getNavigationBarWidth();

			Utils.workAreaRect.left = 0;
			Utils.workAreaRect.top = 0;
			Utils.workAreaRect.right = displaySize.x - taskBarWidth;
			Utils.workAreaRect.bottom = displaySize.y - getStatusBarHeight() - taskBarHeight;

			return Utils.workAreaRect;
		}

		return null;
	}

	@Keep
	static boolean isDaylightTime() {

		TimeZone tz = TimeZone.getDefault();
		return tz.inDaylightTime(new Date());
	}

	@Keep
	static boolean isDeviceSlow() {

		// Compares the screen size class (1 small to 4 xlarge) with twice the core count: a normal
		// screen (2) with one core counts as slow, a large screen (3) with two cores (3 < 4) does
		// not.
		int sizeLayout = App.sActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		int numOfCores = Runtime.getRuntime().availableProcessors();

		return sizeLayout >= 2 * numOfCores;
	}

	@Keep
	public static boolean isTablet() {

		// True for the large and xlarge size classes.
		int sizeLayout = App.sActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return sizeLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	static Bitmap loadBitmapResource(Context context, String resourceName) {

		byte[] srcBitmapByteArray = NativeLoadEmbededResource(resourceName);
		// Embedded native resources take precedence; assets are tried only when the native lookup
		// returns null.
		return (srcBitmapByteArray != null) ? (decodeBitmap(srcBitmapByteArray)) : loadBitmapFromAssets(context, resourceName);
	}

	static int getMinScreenSide() {

		// Measured once from the display's width and height, which can exclude system decorations,
		// unlike getScreenSize.
		if (cachedMinScreenSide == 0) {

			Activity activity = App.sActivity;
			Display display = activity.getWindowManager().getDefaultDisplay();

			cachedMinScreenSide = Math.min(display.getWidth(), display.getHeight());
		}

		return cachedMinScreenSide;
	}

	static boolean isLandscape() {

		Activity currentActivity = App.sActivity;
		Display display = currentActivity.getWindowManager().getDefaultDisplay();

		// Evaluated on every call from the current display, unlike isPortrait, which reflects the
		// cached natural orientation.
		return display.getWidth() > display.getHeight();
	}

	private static void detectNavigationBar() {

		Activity activity = App.sActivity;
		if (activity != null) {

			Resources res = activity.getResources();
			// First guess comes from the system boolean config_showNavigationBar, when that
			// resource exists.
			int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");

			if (resourceId > 0) {
				try {
					hasNavigationBar = res.getBoolean(resourceId);
				} catch (Resources.NotFoundException ignored) {
				}
			}

			// The system property qemu.hw.mainkeys is read by reflection. "1" forces no bar. "0"
			// means a bar only when the real height differs from the display height. Without the
			// property, on API 19 to 24 a bar is assumed when the real size differs in either
			// dimension.
			try {
				Class<?> systemPropertiesClazz = Class.forName("android.os.SystemProperties");
				Method getMethod = systemPropertiesClazz.getMethod("get", String.class);
				String navBarOverride = (String) getMethod.invoke(null, "qemu.hw.mainkeys");

				if ("1".equals(navBarOverride))
					hasNavigationBar = false;
				else if ("0".equals(navBarOverride)) {
					Point realDisplaySize = Utils.getScreenSize();
					Display display = activity.getWindowManager().getDefaultDisplay();
					if (realDisplaySize.y != display.getHeight())
						hasNavigationBar = true;
				} else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)) {

					Point realDisplaySize = Utils.getScreenSize();
					Display display = activity.getWindowManager().getDefaultDisplay();

					hasNavigationBar = !(realDisplaySize.x == display.getWidth()) || !(realDisplaySize.y == display.getHeight());
				}
			} catch (Exception ignored) {
				// unable to get info about navigation bar
			}

			// Reset before measuring, so that both values are 0 whenever no bar is found.
			navigationBarHeightLandscape = 0;
			navigationBarWidth = 0;

			if (hasNavigationBar) {

				resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
				if (resourceId > 0) {
					try {
						navigationBarHeight = res.getDimensionPixelSize(resourceId);
					} catch (Resources.NotFoundException ignored) {
					}
				}

				// Below 570 dp smallest width the bar is treated as moving to the side in
				// landscape, so only its width is read. Wider screens keep it at the bottom and
				// read the landscape height; from 720 dp on, below API 17, both stay 0. Example:
				// 1080 px wide at 420 dpi gives 411 dp, the side-bar case.
				int smallestWidth = getSmallestWidthDp();
				if (smallestWidth < 570) {

					resourceId = res.getIdentifier("navigation_bar_width", "dimen", "android");
					if (resourceId > 0) {
						try {
							navigationBarWidth = res.getDimensionPixelSize(resourceId);
						} catch (Resources.NotFoundException ignored) {
						}
					}
				} else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) || (smallestWidth < 720)) {

					navigationBarWidth = 0;
					resourceId = res.getIdentifier("navigation_bar_height_landscape", "dimen", "android");

					if (resourceId > 0) {
						try {
							navigationBarHeightLandscape = res.getDimensionPixelSize(resourceId);
						} catch (Resources.NotFoundException ignored) {
						}
					}
				}
			}
		}
	}

	private static int getSmallestWidthDp() {

		Point screenSize = Utils.getScreenSize();

		int minSide = Math.min(screenSize.x, screenSize.y);

		// Integer arithmetic converts pixels to dp: 1080 * 160 / 420 = 411.
		return minSide * DisplayMetrics.DENSITY_DEFAULT / Utils.getScreenDpi();
	}

	static boolean isPortrait() {

		// Natural-orientation flag fixed by the first mapRotation call; true before that call.
		return isPortraitOrientation;
	}

	static int getCurrentMappedRotation() {

		return mapRotation(App.sActivity.getWindowManager().getDefaultDisplay().getRotation());
	}

	static Bitmap loadBitmapFromAssets(Context context, String fileName) {

		Bitmap result = null;
		try {

			// Returns null when the asset cannot be opened or decoded, since decodeStream itself
			// yields null for undecodable data.
			InputStream inputStream = context.getAssets().open(fileName);
			result = BitmapFactory.decodeStream(inputStream);

			inputStream.close();
		} catch (Exception ignored) {
			Utils.logInfo("loadBitmap(), cannot load bitmap: '" + fileName + "'");
		}

		return result;
	}

	@Keep
	public static byte[] loadAsset(String name) {

		InputStream inputStream = null;
		byte[] destinationArray = null;

		try {

			inputStream = App.sActivity.getAssets().open(name);

			// The buffer is sized by available() and filled by a single read; any exception makes
			// the result null.
			destinationArray = new byte[inputStream.available()];
			// noinspection ResultOfMethodCallIgnored
			inputStream.read(destinationArray);

		} catch (Exception ignored) {
			destinationArray = null;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ignored) {
				}
			}
		}

		return destinationArray;
	}

	@Keep
	public static DexClassLoader loadJavaLibrary(String libDirPath, String jarName) {

		// The optimized dex output goes into code_cache, which clearJavaCache empties.
		File cacheDir = new File(App.sActivity.getFilesDir().getParentFile(), "code_cache");
		if (!cacheDir.exists()) {
			// noinspection ResultOfMethodCallIgnored
			cacheDir.mkdirs();
		}

		// libDirPath serves both as the jar location and as the native library search path. The
		// parent is the system class loader, so this app's own classes are not reachable through
		// it.
		DexClassLoader classLoader = new DexClassLoader(libDirPath + jarName, cacheDir.getAbsolutePath(), libDirPath, ClassLoader.getSystemClassLoader());

		return classLoader;
	}

	static private long startTimeMillis, previousTimeMillis;

	@Keep
	public static void printTime() {

		long currentMills = System.currentTimeMillis();
		// Both timestamps start at 0: the first call logs the start time, later calls log the gap
		// since the previous call and since the first one.
		if (startTimeMillis == 0)
			startTimeMillis = currentMills;

		String message;
		if (previousTimeMillis == 0)
			message = "Start time: " + currentMills;
		else {

			message = "Current time: " + currentMills + ", from prev = "
					+ (currentMills - previousTimeMillis)
					+ ", from start = " + (currentMills - startTimeMillis);
		}

		logInfo(message);
		previousTimeMillis = currentMills;
	}

	static int dpToPx(Context context, int dp) {

		float density = context.getResources().getDisplayMetrics().density;

		// Rounds dp times the display density, e.g. 16 dp at density 2.625 gives 42 px.
		return Math.round(dp * density);
	}

	@Keep
	public static boolean removeContent(String vfsPath) {

		boolean success = false;

		Uri uri = Uri.parse(vfsPath);
		// The content URI is resolved to a file path first. The media entry is deleted only after
		// the file deletion succeeds, and the result is true only when both steps succeed.
		String fileName = getContentPath(vfsPath);

		if (fileName != null) {
			File file = new File(fileName);
			if (file.exists()) {
				if (file.delete()) {
					success = App.sActivity.getContentResolver().delete(uri, null, null) > 0;
				}
			}
		}

		return success;
	}

	private static String getExternalFilesDirPath(Context context) {

		File filesDir = null;
		if (context != null) {

			// Uses the app-specific external files directory, falls back to the internal files
			// directory when the external one is unavailable, and gives null only for a null
			// context.
			filesDir = context.getExternalFilesDir(null);
			if (filesDir == null) {
				filesDir = context.getFilesDir();
			}
		}
		return (context != null) ? filesDir.getAbsolutePath() : null;
	}
}
