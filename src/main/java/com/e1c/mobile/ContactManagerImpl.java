/*
 * Copies contacts between native contact objects, which are reached through long handles, and the
 * Android contacts provider, in both directions. To read, getContactData queries one raw contact's
 * data rows and sends each row, by its MIME type, to a RowHandler that pushes the values into the
 * native contact through the Set* and Add* natives. To write, syncContact pulls values through the
 * Get* natives, turns each into an insert on the Data table and applies them all in one batch.
 * addContact creates the raw contact before calling syncContact, and updateContact deletes the
 * existing rows first. The type maps and the marker labels "TypeUndefined", "IPhone" and "Other"
 * carry native type indexes through the provider's TYPE and LABEL columns. The cached resolver,
 * the projection and the handler map are static state that the static initializer fills once.
 */
package com.e1c.mobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.location.Address;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.annotation.Keep;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
class ContactManagerImpl
{
	/**
	 * Filled on the first call to getContentResolver and reused afterwards; loadPhoto asks the
	 * activity for its resolver directly and does not use this cache.
	 */
	private static ContentResolver contentResolver; // kesh contentResolver

	/**
	 * Pairs a Data column name with an integer kind; getFieldName returns only the name.
	 */
	static class FieldSpec
	{
		public String		name;
		public int			kind;

		public FieldSpec(String n, int k)
		{
			name = n;
			kind = k;
		}
	}

	/**
	 * Looked up by position in getFieldName, so entries must not be reordered. Many positions
	 * share a column name, for example data1 appears eleven times with different kinds, so the
	 * position and not the name identifies an entry.
	 */
	private static final FieldSpec fieldSpecs[] = {
			new FieldSpec("data2", 0),
			new FieldSpec("data5", 0),
			new FieldSpec("data3", 0), // Фамилия
			new FieldSpec("data7", 0), // Фонет. имя
			new FieldSpec("data8", 0),
			new FieldSpec("data9", 0), // Фонет. фамилия
			new FieldSpec("data1", 1),
			new FieldSpec("data4", 0),
			new FieldSpec("data6", 0),
			new FieldSpec("data1", 2),
			new FieldSpec("data5", 2),
			new FieldSpec("data4", 2),
			new FieldSpec("data1", 3),
			new FieldSpec("data1", 4),
			new FieldSpec("data1", 6),
			new FieldSpec("data1", 7),
			new FieldSpec("data1", 8),
			new FieldSpec("data1", 9),
			new FieldSpec("data1", 10),
			new FieldSpec("data1", 11),
			new FieldSpec("data1", 12),
			new FieldSpec("data15", 5) };

	/**
	 * Indexed by position throughout. Entry 4 holds the same string as entry 11, so the queries
	 * and the handler registration use entry 11 for events and skip entry 4.
	 */
	private static final String	mimeTypeNames[]		= { "vnd.android.cursor.item/name",
			"vnd.android.cursor.item/nickname",
			"vnd.android.cursor.item/organization",
			"vnd.android.cursor.item/note",
			"vnd.android.cursor.item/contact_event",
			"vnd.android.cursor.item/photo",
			"vnd.android.cursor.item/phone_v2",
			"vnd.android.cursor.item/email_v2",
			"vnd.android.cursor.item/postal-address_v2",
			"vnd.android.cursor.item/im",
			"vnd.android.cursor.item/website",
			"vnd.android.cursor.item/contact_event",
			"vnd.android.cursor.item/relation" };

	/**
	 * Index is the native element type integer, value is the provider's Phone.TYPE. For example,
	 * native type 3 is written as 7. Indices 0 and 5 both hold 0, so the builder adds a label to
	 * each, and typeIndex reads that label back to tell them apart.
	 */
	private static final int	phoneTypeMap[]		= { 0, 3, 1, 7, 2, 0, 12, 5, 4, 13, 17 };

	/**
	 * Index is the native type integer and value the provider's Email.TYPE; native 3 becomes 4,
	 * and any index of 5 or more falls back to the default passed to elementOrDefault.
	 */
	private static final int	emailTypeMap[]		= { 0, 2, 1, 4, 3 };

	/**
	 * Same layout for postal addresses: four native indices, 0 to 3.
	 */
	private static final int	postalTypeMap[]		= { 0, 2, 1, 3 };

	/**
	 * Same layout for instant messaging types, used by buildImOperation and the IM row handler.
	 */
	private static final int	imTypeMap[]			= { 0, 2, 1, 3 };

	/**
	 * Website types for native indices 0 to 7; native 4, for example, is written as 7.
	 */
	private static final int	websiteTypeMap[]	= { 0, 5, 4, 1, 7, 2, 3, 6 };

	/**
	 * Holds fourteen entries, indices 0 to 13. Index 14 is outside the table on purpose: the
	 * relation builder turns it into a custom type labelled "Other", and the reader maps that
	 * label back to 14.
	 */
	private static final int	relationTypeMap[]	= { 0, 8, 5, 9, 13, 2, 3, 6, 14, 10, 7, 1, 4, 12 };

	/**
	 * Bounds-checked lookup. For emailTypeMap, a value of 2 gives 1, while -1 or 9 give def
	 * because the table has five entries.
	 */
	private static int elementOrDefault (int val, int def, int map[])
	{
		if (val < 0 || val >= map.length)
		{
			return def;
		}
		return map[val];
	}

	// Возвращает:
	// -1 если строку типа трудно соотнести с типом из списка
	// -111 если тип не найден в массиве
	// остальное - индекс в массиве
	private static int typeIndex (int dataCol, String userTypeStr, int prop,
			int map[])
	{
		// When the stored type is not the custom marker, the method searches the map for it; for
		// example, a phone row of type 7 matches phoneTypeMap[3] and returns 3.
		if (dataCol != prop)
		{
			// The search starts at 1 because index 0 is reached only through the "TypeUndefined"
			// label in the other branch. The first matching index wins.
			for (int i = 1; i < map.length; ++i)
			{
				if (dataCol == map[i])
				{
					return i;
				}
			}

			return -111;
		}
		else
		{
			// Identity comparison on purpose: only the phone table has a second label marker,
			// "IPhone" for index 5, which shares the stored value 0 with index 0.
			if (map != phoneTypeMap)
			{
				if ("TypeUndefined".equals(userTypeStr))
				{
					return 0;
				}
				else
				{
					return -1;
				}
			}
			else
			{
				if ("IPhone".equals(userTypeStr))
				{
					return 5;
				}
				else if ("TypeUndefined".equals(userTypeStr))
				{
					return 0;
				}
				else
				{
					return -1;
				}
			}

		}

	}

	/**
	 * Tries one pattern on the shared formatter and returns null instead of throwing when the text
	 * does not match.
	 */
	private static Date parseDate (String date, SimpleDateFormat edf,
			String pattern)
	{
		Date bDay = null;

		try
		{
			// applyPattern replaces the formatter's pattern in place, so each attempt in
			// parseEventDate overrides the previous one while keeping the UTC zone set by the
			// caller.
			edf.applyPattern(pattern);
			bDay = edf.parse(date);
		}
		catch (ParseException e)
		{
		}

		return bDay;
	}

	// //////////////////////////////////////////////////////////////////////////////
	// /input
	private static native String GetFirstName (long pContact);

	private static native String GetMiddleName (long pContact);

	private static native String GetLastName (long pContact);

	private static native String GetPhoneticFirstName (long pContact);

	private static native String GetPhoneticMiddleName (long pContact);

	private static native String GetPhoneticLastName (long pContact);

	/**
	 * Returns milliseconds since the epoch, or Long.MIN_VALUE when no birthday is set, which
	 * addBirthdayOperation checks before writing.
	 */
	private static native long GetBirthday (long pContact);

	private static native String GetNickName (long pContact);

	private static native String GetOrganization (long pContact);

	private static native String GetDepartment (long pContact);

	private static native String GetJobTitle (long pContact);

	private static native String GetNote (long pContact);

	private static native byte[] GetPhoto (long pContact);

	/**
	 * The list getters return handles to child elements; each handle is then passed to the element
	 * getters below, one insert per handle.
	 */
	private static native long[] GetPhoneNumbers (long pContact);

	private static native long[] GetEmails (long pContact);

	private static native long[] GetAddresses (long pContact);

	private static native long[] GetIMs (long pContact);

	private static native long[] GetURLs (long pContact);

	private static native long[] GetRelations (long pContact);

	private static native long[] GetEvents (long pContact);

	private static native String GetPrefix (long pContact);

	private static native String GetSuffix (long pContact);

	/**
	 * These element getters run only after isElementStringType or isImElementStringType returns
	 * false; a string-typed element is read through GetElementTypeString or
	 * GetImElementTypeString.
	 */
	private static native int GetElementTypeInteger (long pElement);

	private static native int GetImElementTypeInteger (long pElement);

	/**
	 * buildPhoneOperation treats -1 as "no refined type" and otherwise writes this value in place
	 * of the mapped type for the other-type case.
	 */
	private static native int GetElementTypeSpec (long pElement);

	private static native String GetElementTypeString (long pElement);

	private static native String GetImElementTypeString (long pElement);

	private static native String GetElementValue (long pElement);

	private static native Address GetAddressElementValue (long pElement);

	private static native long GetEventElementValue (long pElement);

	/**
	 * Selects between a free label and an integer index for the element's type, and so decides
	 * which branch each builder takes.
	 */
	private static native boolean isElementStringType (long pElement);

	private static native String GetImElementImType (long pElement);

	private static native boolean isImElementStringType (long pElement);

	private static native String GetImElementId (long pElement);

	/**
	 * Stores one account at position idx in the native array held by pMessage; getContactAccounts
	 * fills positions 0 to n.
	 */
	private static native void InsertAccountToArray (long pMessage, int idx,
			String idxName, String idxType);

	private static native void SetAccountData (long pMessage, String idxName,
			String idxType);

	// /// //input

	// /////////////////////////////////////////////////////////////////////////////////
	// ///output

	private static native void SetLastName (long pContact, String _str,
			String strType);

	/**
	 * Each Set* native stores one value in the native contact; the last argument is the provider
	 * column name, passed as a descriptive string.
	 */
	private static native void SetFirstName (long pContact, String _str,
			String strType);

	private static native void SetMiddleName (long pContact, String _str,
			String strType);

	private static native void SetPhoneticFirstName (long pContact, String _str,
			String strType);

	private static native void SetPhoneticMiddleName (long pContact,
			String _str, String strType);

	private static native void SetPhoneticLastName (long pContact, String _str,
			String strType);

	private static native void SetBirthday (long pContact, long val,
			String strType);

	private static native void SetNickName (long pContact, String _str,
			String strType);

	private static native void SetOrganization (long pContact, String _str,
			String strType);

	private static native void SetDepartment (long pContact, String _str,
			String strType);

	private static native void SetJobTitle (long pContact, String _str,
			String strType);

	private static native void SetNote (long pContact, String _str,
			String strType);

	private static native void SetPhoto (long pContact, byte[] _str,
			String strType);

	private static native void SetContactAccount (long pContact, String _str,
			String val);

	private static native void SetSuffix (long pContact, String _str,
			String strType);

	private static native void SetPrefix (long pContact, String _str,
			String strType);

	private static native void AddPhoneNumberI (long pContact, int type,
			String _str, String strType);

	private static native void AddPhoneNumberS (long pContact, String type,
			String _str, String strType);

	private static native void AddPhoneNumberSpec (long pContact,
			int type, String _str, String strType, int pairType);

	private static native void AddEmailI (long pContact, int type, String _str,
			String strType);

	private static native void AddEmailS (long pContact, String type,
			String _str, String strType);

	private static native void AddAddressI (long pContact, int type,
			Address addr, String strType);

	private static native void AddAddressS (long pContact, String type,
			Address addr, String strType);

	private static native void AddIMI (long pContact, int type, String im,
			String content, String strType);

	private static native void AddIMS (long pContact, String type, String im,
			String content, String strType);

	private static native void AddURLI (long pContact, int type, String _str,
			String strType);

	private static native void AddURLS (long pContact, String type, String _str,
			String strType);

	/**
	 * Unlike the other adders, events always carry their type as a string, either a localized
	 * standard name or the custom label.
	 */
	private static native void AddEvent (long pContact, String type, long val,
			String strType);

	private static native void AddRelationI (long pContact, int type,
			String _str, String strType);

	private static native void AddRelationS (long pContact, String type,
			String _str, String strType);

	// ///\\output

	public static ContentResolver getContentResolver ()
	{
		// Lazy initialization: App.sActivity must already be set before the first call.
		if (contentResolver == null)
			contentResolver = App.sActivity.getContentResolver();
		return contentResolver;
	}

	/**
	 * Projection for getContactData, built in the static initializer with no repeated column
	 * names.
	 */
	private static String[]												dataColumns;
	/**
	 * Maps a row's MIME type to the handler that copies that row into the native contact; rows
	 * whose type has no entry are skipped.
	 */
	private static HashMap<String, RowHandler>							rowHandlers;

	/**
	 * Called once per data row, with the cursor positioned on that row, the native contact handle
	 * and the raw contact id; only the photo handler uses the id.
	 */
	interface RowHandler
	{
		public void handleRow (Cursor cursor, long hActive, long rawContactId);
	}

	/**
	 * Position i stands for provider event type i+1, so "Other" at position 1 matches event type
	 * 2; the Russian table must keep the same order.
	 */
	private static final String	englishEventTypes[]	= { "Anniversary", "Other" };
	private static final String	russianEventTypes[]	= { "Юбилей", "Другой" };

	/**
	 * Compares the default locale's language code case-insensitively, so the result follows the
	 * device language at call time.
	 */
	private static boolean isRussianLocale ()
	{
		if (Locale.getDefault().getLanguage()
				.equalsIgnoreCase("ru"))
			return true;
		else
			return false;
	}

	/**
	 * Example: under an English locale, "anniversary" returns 1 and "Other" returns 2. Any other
	 * text, and the Russian names under an English locale, return Event.TYPE_CUSTOM so the text is
	 * saved as a label.
	 */
	private static int eventTypeIndex (String type)
	{
		String eventTypes[] = isRussianLocale() ? russianEventTypes
				: englishEventTypes;
		for (int i = 0; i < eventTypes.length; ++i)
			if (eventTypes[i].equalsIgnoreCase(type))
				return i + 1;
		return Event.TYPE_CUSTOM;
	}

	/**
	 * Only types 1 and 2 have names; the event handler calls this for types other than birthday
	 * and custom.
	 */
	private static String eventTypeToString (int type)
	{
		String eventTypes[] = isRussianLocale() ? russianEventTypes
				: englishEventTypes;
		return eventTypes[type - 1];
	}

	/**
	 * A name's position is written to Im.PROTOCOL as a decimal string and parsed back by the IM
	 * row handler, so the order must stay fixed.
	 */
	private static final String	imProtocolNames[]	= { "AIM", "MSN",
			"YAHOO", "SKYPE", "QQ", "GOOGLE TALK", "ICQ", "JABBER",
			"NETMEETING"	};

	/**
	 * Case-insensitive, so "skype" returns 3; an unknown name returns -1, and buildImOperation
	 * then stores the name as a custom protocol.
	 */
	private static int imProtocolIndex (String protocol)
	{
		for (int i = 0; i < imProtocolNames.length; ++i)
			if (imProtocolNames[i].equalsIgnoreCase(protocol))
				return i;

		return -1;
	}

	/**
	 * Builds one phone insert. A string-typed element becomes a custom type with its label;
	 * otherwise the native index is mapped through phoneTypeMap, with TYPE_CUSTOM as the fallback
	 * for indices outside the table.
	 */
	private static ContentProviderOperation buildPhoneOperation (
			long hActive, long rawContactId)
	{
		ContentProviderOperation.Builder op = newDataBuilder(rawContactId)
				.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
				.withValue(Phone.NUMBER, GetElementValue(hActive));

		if (isElementStringType(hActive))
		{
			op.withValue(Phone.TYPE, Phone.TYPE_CUSTOM);
			op.withValue(Phone.LABEL, GetElementTypeString(hActive));
		}
		else
		{
			// Read before the mapping so that it can replace the mapped value when that value is
			// Phone.TYPE_OTHER.
			int typeSpec = GetElementTypeSpec(hActive);

			int int_type = GetElementTypeInteger(hActive);

			int mappedType = elementOrDefault(int_type, Phone.TYPE_CUSTOM,
					phoneTypeMap);

			// для типа "другой" используется уточнённый тип, если он задан
			op.withValue(Phone.TYPE, (typeSpec != -1
					&& mappedType == Phone.TYPE_OTHER) ? typeSpec : mappedType);

			// Native indices 5 and 0 both map to the same stored value, so each gets a marker
			// label that typeIndex uses to restore the original index when the row is read.
			if (int_type == 5)
			{
				op.withValue(Phone.LABEL, "IPhone");
			}
			else if (int_type == 0)
			{
				op.withValue(Phone.LABEL, "TypeUndefined");
			}
		}

		return op.build();
	}

	/**
	 * Same scheme as phones without the refined type: a string type becomes a custom label, and an
	 * integer type goes through emailTypeMap.
	 */
	private static ContentProviderOperation buildEmailOperation (
			long hActive, long rawContactId)
	{
		ContentProviderOperation.Builder op = newDataBuilder(rawContactId)
				.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
				.withValue(Email.DATA, GetElementValue(hActive));

		if (isElementStringType(hActive))
		{
			op.withValue(Email.TYPE, Email.TYPE_CUSTOM);
			op.withValue(Email.LABEL, GetElementTypeString(hActive));
		}
		else
		{
			int int_type = GetElementTypeInteger(hActive);
			op.withValue(Email.TYPE, elementOrDefault(int_type,
					Email.TYPE_CUSTOM, emailTypeMap));
			// Marks native index 0 so that typeIndex returns 0, not -1, when the row is read back.
			if (int_type == 0)
			{
				op.withValue(Email.LABEL, "TypeUndefined");
			}
		}

		return op.build();
	}

	/**
	 * Builds one postal insert from the native Address; only city, region, postcode, country and
	 * street are copied, matching what the address handler reads back.
	 */
	private static ContentProviderOperation buildAddressOperation (
			long hActiveObj, long rawContactId)
	{
		ContentProviderOperation.Builder op = newDataBuilder(rawContactId)
				.withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);

		// The five getters are called on this object directly, so the native side must return a
		// non-null Address.
		Address address = GetAddressElementValue(hActiveObj);

		op.withValue(StructuredPostal.CITY, address.getLocality())
				.withValue(StructuredPostal.REGION, address.getAdminArea())
				.withValue(StructuredPostal.POSTCODE, address.getPostalCode())
				.withValue(StructuredPostal.COUNTRY, address.getCountryName())
				.withValue(StructuredPostal.STREET, address.getThoroughfare());

		if (isElementStringType(hActiveObj))
		{
			op.withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_CUSTOM);
			op.withValue(StructuredPostal.LABEL, GetElementTypeString(hActiveObj));
		}
		else
		{
			int int_type = GetElementTypeInteger(hActiveObj);
			op.withValue(StructuredPostal.TYPE, elementOrDefault(int_type,
					StructuredPostal.TYPE_CUSTOM, postalTypeMap));
			if (int_type == 0)
			{
				op.withValue(StructuredPostal.LABEL, "TypeUndefined");
			}
		}

		return op.build();
	}

	/**
	 * Always emitted, even when every name part is empty, so each synced raw contact gets one
	 * structured-name row.
	 */
	private static ContentProviderOperation buildNameOperation (
			long contactAtomH, long rawContactId)
	{
		return newDataBuilder(rawContactId)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.GIVEN_NAME, GetFirstName(contactAtomH))
				.withValue(StructuredName.MIDDLE_NAME, GetMiddleName(contactAtomH))
				.withValue(StructuredName.FAMILY_NAME, GetLastName(contactAtomH))
				.withValue(StructuredName.PHONETIC_GIVEN_NAME,
						GetPhoneticFirstName(contactAtomH))
				.withValue(StructuredName.PHONETIC_MIDDLE_NAME,
						GetPhoneticMiddleName(contactAtomH))
				.withValue(StructuredName.PHONETIC_FAMILY_NAME,
						GetPhoneticLastName(contactAtomH))
				.withValue(StructuredName.SUFFIX, GetSuffix(contactAtomH))
				.withValue(StructuredName.PREFIX, GetPrefix(contactAtomH)).build();
	}

	/**
	 * The protocol index and the id are written first; the type is then set as a label or through
	 * imTypeMap, as in the other builders.
	 */
	private static ContentProviderOperation buildImOperation (
			long hActiveObj, long rawContactId)
	{
		String protocolId = GetImElementImType(hActiveObj);

		int imProtocol = imProtocolIndex(protocolId);

		ContentProviderOperation.Builder op = newDataBuilder(rawContactId)
				.withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE)
				.withValue(Im.DATA, GetImElementId(hActiveObj))
				.withValue(Im.PROTOCOL, String.valueOf(imProtocol));

		// With no matching name, PROTOCOL holds "-1", and the protocol text goes to
		// CUSTOM_PROTOCOL, where the IM handler reads it back.
		if (imProtocol == -1)
		{
			op.withValue(Im.CUSTOM_PROTOCOL, protocolId);
		}

		if (isImElementStringType(hActiveObj))
		{
			op.withValue(Im.TYPE, Im.TYPE_CUSTOM);
			op.withValue(Im.LABEL, GetImElementTypeString(hActiveObj));
		}
		else
		{
			int int_type = GetImElementTypeInteger(hActiveObj);
			op.withValue(Im.TYPE, elementOrDefault(int_type,
					Im.TYPE_CUSTOM, imTypeMap));
			if (int_type == 0)
			{
				op.withValue(Im.LABEL, "TypeUndefined");
			}
		}

		return op.build();
	}

	/**
	 * Same scheme as email, using websiteTypeMap and the URL column.
	 */
	private static ContentProviderOperation buildWebsiteOperation (
			long hActiveObj, long rawContactId)
	{
		ContentProviderOperation.Builder op = newDataBuilder(rawContactId)
				.withValue(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE)
				.withValue(Website.URL, GetElementValue(hActiveObj));

		if (isElementStringType(hActiveObj))
		{
			op.withValue(Website.TYPE, Website.TYPE_CUSTOM);
			op.withValue(Website.LABEL, GetElementTypeString(hActiveObj));
		}
		else
		{
			int int_type = GetElementTypeInteger(hActiveObj);
			op.withValue(Website.TYPE, elementOrDefault(int_type,
					Website.TYPE_CUSTOM, websiteTypeMap));
			if (int_type == 0)
			{
				op.withValue(Website.LABEL, "TypeUndefined");
			}
		}

		return op.build();
	}

	/**
	 * Builds one relation insert. Indices outside relationTypeMap, including the reserved 14,
	 * become a custom type with a localized "Other" label.
	 */
	private static ContentProviderOperation buildRelationOperation (
			long hActiveObj, long rawContactId)
	{
		ContentProviderOperation.Builder op = newDataBuilder(rawContactId)
				.withValue(Data.MIMETYPE, Relation.CONTENT_ITEM_TYPE)
				.withValue(Relation.NAME, GetElementValue(hActiveObj));

		if (isElementStringType(hActiveObj))
		{
			op.withValue(Relation.TYPE, Relation.TYPE_CUSTOM);
			op.withValue(Relation.LABEL, GetElementTypeString(hActiveObj));
		}
		else
		{
			int res = elementOrDefault(GetElementTypeInteger(hActiveObj),
					Relation.TYPE_CUSTOM, relationTypeMap);

			// The mapped value equals TYPE_CUSTOM only when elementOrDefault falls back, because
			// the table holds no such value, so this branch handles the out-of-range indices.
			if (res == Relation.TYPE_CUSTOM)
			{
				op.withValue(Relation.TYPE, Relation.TYPE_CUSTOM);
				op.withValue(Relation.LABEL,
						isRussianLocale() ? "Другой" : "Other");
			}
			else
			{
				op.withValue(Relation.TYPE, res);
			}
		}

		return op.build();
	}

	/**
	 * Company, department and title share one organization row; it is always emitted.
	 */
	private static ContentProviderOperation buildOrganizationOperation (
			long hActiveContact, long rawContactId)
	{
		return newDataBuilder(rawContactId)
				.withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
				.withValue(Organization.COMPANY, GetOrganization(hActiveContact))
				.withValue(Organization.DEPARTMENT, GetDepartment(hActiveContact))
				.withValue(Organization.TITLE, GetJobTitle(hActiveContact))
				.build();
	}

	/**
	 * Unlike the name and organization rows, a photo row is added only when the native side
	 * returns image bytes.
	 */
	private static void addPhotoOperation (
			ArrayList<ContentProviderOperation> operationList, long hContact,
			long rawContactId)
	{
		byte[] bImage = GetPhoto(hContact);
		// A null array means no photo; nothing is added.
		if (null == bImage)
			return;

		ContentProviderOperation op = newDataBuilder(rawContactId).withValue(
				ContactsContract.Data.MIMETYPE,
				Photo.CONTENT_ITEM_TYPE)
				.withValue(Photo.PHOTO, bImage)
				.build();
		operationList.add(op);
	}

	/**
	 * Always produces a nickname row, even when the value is null.
	 */
	private static ContentProviderOperation buildNicknameOperation (
			long hActiveObj, long rawContactId)
	{

		String strNickname = GetNickName(hActiveObj);

		return newDataBuilder(rawContactId).withValue(
				ContactsContract.Data.MIMETYPE,
				Nickname.CONTENT_ITEM_TYPE)
				.withValue(Nickname.NAME, strNickname)
				.build();

	}

	/**
	 * Always produces a note row, even when the note is null.
	 */
	private static ContentProviderOperation buildNoteOperation (
			long hActiveObj, long rawContactId)
	{

		String noteStr = GetNote(hActiveObj);

		return newDataBuilder(rawContactId).withValue(
				ContactsContract.Data.MIMETYPE,
				Note.CONTENT_ITEM_TYPE)
				.withValue(Note.NOTE, noteStr)
				.build();
	}

	/**
	 * Writes a birthday as an event row with TYPE_BIRTHDAY, returning early when the native value
	 * is the unset marker.
	 */
	private static void addBirthdayOperation (
			ArrayList<ContentProviderOperation> operationList, long hActiveObj,
			long rawContactId)
	{
		long oDate = GetBirthday(hActiveObj);

		// дата рождения не задана
		if (oDate == Long.MIN_VALUE)
			return;

		// The calendar uses the default time zone, while the formatter below is switched to UTC.
		Date bDate = new Date(oDate);

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(bDate);

		SimpleDateFormat dateFormat;

		dateFormat = new SimpleDateFormat(" HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		boolean isTimeRemainHidden;

		isTimeRemainHidden = dateFormat.format(
				calendar.getTime()).equalsIgnoreCase("00:00:00");

		String pattern;

		// A year of exactly 1600 marks a birthday without a year and is written in the year-less
		// "--MM-dd" form; any other year is written in full.
		if (calendar.get(Calendar.YEAR) == 1600)
			pattern = "--MM-dd";
		else
			pattern = "yyyy-MM-dd";

		dateFormat.applyPattern(isTimeRemainHidden ? pattern + " HH:mm:ss"
				: pattern);

		// The birthday row stores the formatted text in START_DATE; the reader parses it with
		// parseEventDate.
		ContentProviderOperation op = newDataBuilder(rawContactId).withValue(
				ContactsContract.Data.MIMETYPE,
				Event.CONTENT_ITEM_TYPE).withValue(Event.START_DATE, dateFormat.format(bDate)).withValue(Event.TYPE, Event.TYPE_BIRTHDAY)
				.build();
		operationList.add(op);

	}

	/**
	 * Writes one non-birthday event. It skips unset or empty dates, formats the date like
	 * addBirthdayOperation, and stores the type as a standard index or as a custom label.
	 */
	private static void addEventOperation (
			ArrayList<ContentProviderOperation> operationList, long hActiveObj,
			long rawContactId)
	{
		long oDate = GetEventElementValue(hActiveObj);

		// дата события не задана
		if (oDate == Long.MIN_VALUE)
			return;

		// The same millisecond value is used for the emptiness check and the formatted date.
		Date dateEvent = new Date(oDate);

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateEvent);

		// пустая дата 0001-01-01 00:00:00 не записывается
		if (calendar.get(Calendar.YEAR) == 1 &&
				calendar.get(Calendar.MONTH) == 0 &&
				calendar.get(Calendar.DAY_OF_MONTH) == 1 &&
				calendar.get(Calendar.HOUR) == 0 &&
				calendar.get(Calendar.MINUTE) == 0
				&& calendar.get(Calendar.SECOND) == 0)
			return;

		SimpleDateFormat dateFormat;

		dateFormat = new SimpleDateFormat(" HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		boolean isTimeRemainHidden;

		isTimeRemainHidden = dateFormat.format(calendar.getTime())
				.equalsIgnoreCase(
						"00:00:00");

		String pattern;

		// Unlike birthdays, any year up to and including 1600 is written without a year.
		if (calendar.get(Calendar.YEAR) <= 1600)
			pattern = "--MM-dd";
		else
			pattern = "yyyy-MM-dd";

		dateFormat.applyPattern(isTimeRemainHidden ? pattern + " HH:mm:ss"
				: pattern);

		ContentProviderOperation.Builder op = newDataBuilder(rawContactId)
				// Create the «event».
				.withValue(
						Data.MIMETYPE,
						Event.CONTENT_ITEM_TYPE)
				.withValue(Event.START_DATE, dateFormat.format(dateEvent));

		// The event type always comes as text; eventTypeIndex turns the standard names into
		// provider types.
		String strTypeEvent = GetElementTypeString(hActiveObj);

		int intTypeEvent = eventTypeIndex(strTypeEvent);

		// Custom types keep the original text in DATA3, the column the event handler reads back
		// through Event.LABEL.
		if (intTypeEvent == Event.TYPE_CUSTOM)
		{
			op.withValue(Event.TYPE, Event.TYPE_CUSTOM).withValue(
					ContactsContract.Data.DATA3, strTypeEvent);
		}
		else
		{
			op.withValue(Event.TYPE, intTypeEvent);
		}

		operationList.add(op.build());

	}

	/**
	 * Синхронизация контакта
	 */
	public static void syncContact (long hActiveContact, long rawContactId)
	{
		// Only inserts: callers must either pass a new raw contact (addContact) or delete its old
		// rows first (updateContact), otherwise rows would be duplicated. All inserts go into one
		// list and are applied together.
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

		// Имя
		ContentProviderOperation op = buildNameOperation(hActiveContact,
				rawContactId);
		operationList.add(op);

		// Организация
		op = buildOrganizationOperation(hActiveContact, rawContactId);
		operationList.add(op);

		// Никнейм
		op = buildNicknameOperation(hActiveContact, rawContactId);
		operationList.add(op);

		// Заметка
		op = buildNoteOperation(hActiveContact, rawContactId);
		operationList.add(op);

		// Фото
		addPhotoOperation(operationList, hActiveContact, rawContactId);

		// Дата рождения
		addBirthdayOperation(operationList, hActiveContact, rawContactId);

		// Телефоны
		long[] phoneNumbers = GetPhoneNumbers(hActiveContact);

		// One phone insert per element handle; an empty array adds nothing.
		for (long hActiveObj : phoneNumbers)
		{
			op = buildPhoneOperation(hActiveObj, rawContactId);
			operationList.add(op);
		}

		// Email
		long[] emails = GetEmails(hActiveContact);

		// One email insert per element handle.
		for (long hActiveObj : emails)
		{
			op = buildEmailOperation(hActiveObj, rawContactId);
			operationList.add(op);
		}

		// Адреса
		long[] addresses = GetAddresses(hActiveContact);

		for (long hActiveObj : addresses)
		{
			// One postal insert per element handle.
			op = buildAddressOperation(hActiveObj, rawContactId);
			operationList.add(op);
		}

		// IM

		long[] ims = GetIMs(hActiveContact);

		for (long hActiveObj : ims)
		{
			// One IM insert per element handle.
			op = buildImOperation(hActiveObj, rawContactId);
			operationList.add(op);
		}

		// Website

		long[] webSites = GetURLs(hActiveContact);

		for (long hActiveObj : webSites)
		{
			// One website insert per element handle.
			op = buildWebsiteOperation(hActiveObj, rawContactId);
			operationList.add(op);
		}

		// Relation

		long[] relations = GetRelations(hActiveContact);

		for (long hActiveObj : relations)
		{
			// One relation insert per element handle.
			op = buildRelationOperation(hActiveObj, rawContactId);
			operationList.add(op);
		}

		// Events

		long[] events = GetEvents(hActiveContact);

		for (long hActiveObj : events)
		{
			// addEventOperation may skip an element whose date is unset or empty, so the number of
			// rows can be lower than the number of handles.
			addEventOperation(operationList, hActiveObj, rawContactId);
		}

		// Apply the operations...
		try
		{
			ContentResolver resolver = getContentResolver();
			// All collected inserts go to the contacts authority in a single applyBatch call.
			resolver.applyBatch(ContactsContract.AUTHORITY, operationList);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Rethrown unchecked so that addContact can catch it and remove the new raw contact.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Добавляет имя столбца в список, если его там ещё нет
	 * 
	 * @param mime
	 *            имя столбца
	 * @param array
	 *            список столбцов
	 */
	private static void addUnique (String mime, ArrayList<String> array)
	{
		// Linear check on the list; it keeps one entry per column name because several data-kind
		// constants name the same generic column, for example the LABEL constants of phone, email
		// and website.
		if (!array.contains(mime))
		{
			array.add(mime);
		}
	}

	/**
	 * Runs once when the class loads: it builds the projection and registers one RowHandler per
	 * MIME type before any entry point can query.
	 */
	static
	{
		// The order of addition only sets the projection order; handlers look columns up by name,
		// so the order does not affect them.
		ArrayList<String> columnNames = new ArrayList<String>();
		addUnique(Data.MIMETYPE, columnNames);

		addUnique(StructuredName.GIVEN_NAME, columnNames);
		addUnique(StructuredName.MIDDLE_NAME, columnNames);
		addUnique(StructuredName.FAMILY_NAME, columnNames);
		addUnique(StructuredName.PHONETIC_GIVEN_NAME, columnNames);
		addUnique(StructuredName.PHONETIC_MIDDLE_NAME, columnNames);
		addUnique(StructuredName.PHONETIC_FAMILY_NAME, columnNames);
		addUnique(StructuredName.SUFFIX, columnNames);
		addUnique(StructuredName.PREFIX, columnNames);

		addUnique(Nickname.NAME, columnNames);

		addUnique(Organization.COMPANY, columnNames);
		addUnique(Organization.DEPARTMENT, columnNames);
		addUnique(Organization.TITLE, columnNames);

		addUnique(Note.NOTE, columnNames);

		addUnique(Photo.PHOTO, columnNames);

		addUnique(Phone.LABEL, columnNames);
		addUnique(Phone.TYPE, columnNames);
		addUnique(Phone.NUMBER, columnNames);

		addUnique(Email.LABEL, columnNames);
		addUnique(Email.TYPE, columnNames);
		addUnique(Email.DATA, columnNames);

		addUnique(StructuredPostal.CITY, columnNames);
		addUnique(StructuredPostal.REGION, columnNames);
		addUnique(StructuredPostal.POSTCODE, columnNames);
		addUnique(StructuredPostal.COUNTRY, columnNames);
		addUnique(StructuredPostal.STREET, columnNames);
		addUnique(StructuredPostal.LABEL, columnNames);
		addUnique(StructuredPostal.TYPE, columnNames);

		addUnique(Website.LABEL, columnNames);
		addUnique(Website.TYPE, columnNames);
		addUnique(Website.URL, columnNames);

		addUnique(Im.PROTOCOL, columnNames);
		addUnique(Im.LABEL, columnNames);
		addUnique(Im.TYPE, columnNames);
		addUnique(Im.DATA, columnNames);

		addUnique(Event.TYPE, columnNames);
		addUnique(Event.START_DATE, columnNames);
		addUnique(Event.LABEL, columnNames);

		addUnique(Relation.LABEL, columnNames);
		addUnique(Relation.TYPE, columnNames);
		addUnique(Relation.NAME, columnNames);

		addUnique(Photo.PHOTO_FILE_ID, columnNames);
		addUnique(Data.PHOTO_ID, columnNames);

		// Copies the list into the fixed array passed as the query projection.
		dataColumns = new String[columnNames.size()];
		columnNames.toArray(dataColumns);

		rowHandlers = new HashMap<String, RowHandler>();

		// Name rows copy all eight structured-name parts; each getColumnIndex resolves the aliased
		// generic column in the shared projection.
		rowHandlers.put(mimeTypeNames[0], new RowHandler()
		{
			@Override
			public void handleRow (Cursor c, long hActive, long rawContactId)
			{
				SetFirstName(hActive,
						c.getString(c.getColumnIndex(StructuredName.GIVEN_NAME)),
						"StructuredName.GIVEN_NAME");
				SetMiddleName(hActive,
						c.getString(c.getColumnIndex(StructuredName.MIDDLE_NAME)),
						"StructuredName.MIDDLE_NAME");
				SetLastName(hActive,
						c.getString(c.getColumnIndex(StructuredName.FAMILY_NAME)),
						"StructuredName.FAMILY_NAME");
				SetPhoneticFirstName(hActive, c
						.getString(c.getColumnIndex(StructuredName.PHONETIC_GIVEN_NAME)),
						"StructuredName.PHONETIC_GIVEN_NAME");
				SetPhoneticMiddleName(hActive, c
						.getString(c.getColumnIndex(StructuredName.PHONETIC_MIDDLE_NAME)),
						"StructuredName.PHONETIC_MIDDLE_NAME");
				SetPhoneticLastName(hActive, c
						.getString(c.getColumnIndex(StructuredName.PHONETIC_FAMILY_NAME)),
						"StructuredName.PHONETIC_FAMILY_NAME");
				SetSuffix(hActive,
						c.getString(c.getColumnIndex(StructuredName.SUFFIX)),
						"StructuredName.SUFFIX");
				SetPrefix(hActive,
						c.getString(c.getColumnIndex(StructuredName.PREFIX)),
						"StructuredName.PREFIX");
			}
		});

		// Nickname rows carry a single value.
		rowHandlers.put(mimeTypeNames[1], new RowHandler()
		{
			@Override
			public void handleRow (Cursor c, long hActive, long rawContactId)
			{
				SetNickName(hActive,
						c.getString(c.getColumnIndex(Nickname.NAME)),
						"Nickname.NAME");
			}
		});

		// One organization row carries company, department and title together.
		rowHandlers.put(mimeTypeNames[2], new RowHandler()
		{
			@Override
			public void handleRow (Cursor c, long hActive, long rawContactId)
			{
				SetOrganization(hActive,
						c.getString(c.getColumnIndex(Organization.COMPANY)),
						"Organization.COMPANY");
				SetDepartment(hActive,
						c.getString(c.getColumnIndex(Organization.DEPARTMENT)),
						"Organization.DEPARTMENT");
				SetJobTitle(hActive,
						c.getString(c.getColumnIndex(Organization.TITLE)),
						"Organization.TITLE");
			}
		});

		// The note handler copies the note text only.
		rowHandlers.put(mimeTypeNames[3], new RowHandler()
		{
			@Override
			public void handleRow (Cursor c, long hActive, long rawContactId)
			{
				SetNote(hActive, c.getString(c.getColumnIndex(Note.NOTE)),
						"Note.NOTE");
			}
		});

		// Ignores the cursor columns and loads the full display photo by raw contact id; SetPhoto
		// receives null when the photo cannot be read.
		rowHandlers.put(mimeTypeNames[5], new RowHandler()
		{
			@Override
			public void handleRow (Cursor c, long hActive, long rawContactId)
			{
				byte[] data = loadPhoto(rawContactId);
				SetPhoto(hActive, data, "Phone.PHOTO");
			}
		});

		// Phone rows take one of three paths: a known type as an index, an unknown stored type as
		// a refined pair, or a custom label as text.
		rowHandlers.put(mimeTypeNames[6], new RowHandler()
		{
			@Override
			public void handleRow (Cursor c, long hActive, long rawContactId)
			{
				String strTypeNumber = c.getString(c.getColumnIndex(Phone.LABEL));

				int intTypeNumber = c.getInt(c.getColumnIndex(Phone.TYPE));

				// Example: stored type 1 with no label is found at phoneTypeMap[2] and returns 2;
				// a custom row labelled "IPhone" returns 5.
				int intValue = typeIndex(intTypeNumber,
						strTypeNumber, Phone.TYPE_CUSTOM,
						phoneTypeMap);

				if (intValue != -1)
				{
					// -111 means the stored type is not in phoneTypeMap, such as a refined type
					// written by buildPhoneOperation. The index of TYPE_OTHER is sent with the raw
					// stored type as pairType; stored type 9, for example, is not in the table.
					if (intValue == -111)
					{
						int t = typeIndex(Phone.TYPE_OTHER,
								strTypeNumber,
								Phone.TYPE_CUSTOM, phoneTypeMap);
						AddPhoneNumberSpec(hActive,
								t,
								c.getString(c.getColumnIndex(Phone.NUMBER)),
								"Phone.NUMBER",
								intTypeNumber);
					}
					else
						AddPhoneNumberI(
								hActive,
								intValue,
								c.getString(c.getColumnIndex(Phone.NUMBER)),
								"Phone.NUMBER");
				}
				else
				{
					// -1 means a custom label that is neither marker, so the label text itself
					// becomes the type.
					AddPhoneNumberS(hActive, strTypeNumber, c
							.getString(c.getColumnIndex(Phone.NUMBER)),
							"Phone.NUMBER");
				}
			}
		});

		// Email rows: -1 sends the label text, and any other result is passed on as the native
		// index.
		rowHandlers.put(mimeTypeNames[7], new RowHandler()
		{
			@Override
			public void handleRow (Cursor c, long hActive, long rawContactId)
			{
				String data = c.getString(c.getColumnIndex(Email.LABEL));

				int intTypeEmail = c.getInt(c.getColumnIndex(Email.TYPE));

				int intValue = typeIndex(intTypeEmail, data,
						Email.TYPE_CUSTOM, emailTypeMap);

				if (intValue != -1)
					AddEmailI(hActive, intValue,
							c.getString(c.getColumnIndex(Email.DATA)),
							"Email.DATA");
				else
					AddEmailS(hActive, data,
							c.getString(c.getColumnIndex(Email.DATA)),
							"Email.DATA");

			}
		});

		// Rebuilds an Address from the five postal columns written by buildAddressOperation and
		// hands it over with its type.
		rowHandlers.put(mimeTypeNames[8], new RowHandler()
		{
			@Override
			public void handleRow (Cursor c, long hActive, long rawContactId)
			{
				// Built with a null locale; only the fields set below carry data.
				Address adr = new Address(null);

				adr.setLocality(c.getString(c.getColumnIndex(StructuredPostal.CITY)));

				adr.setAdminArea(c.getString(c.getColumnIndex(StructuredPostal.REGION)));

				adr.setPostalCode(c.getString(c.getColumnIndex(StructuredPostal.POSTCODE)));

				adr.setCountryName(c.getString(c.getColumnIndex(StructuredPostal.COUNTRY)));

				adr.setThoroughfare(c.getString(c.getColumnIndex(StructuredPostal.STREET)));

				String label = c.getString(c.getColumnIndex(StructuredPostal.LABEL));
				int intType = c.getInt(c
						.getColumnIndex(StructuredPostal.TYPE));

				// The same index-or-label choice as in the email handler, using postalTypeMap.
				int intValue = typeIndex(intType,
						label, StructuredPostal.TYPE_CUSTOM,
						postalTypeMap);

				if (intValue != -1)
				{
					AddAddressI(hActive, intValue, adr,
							"StructuredPostal.FORMATTED_ADDRESS");
				}
				else
				{
					AddAddressS(hActive, label, adr,
							"StructuredPostal.FORMATTED_ADDRESS");
				}
			}
		});

		rowHandlers.put(mimeTypeNames[9], new RowHandler()
		{
			@Override
			public void handleRow (Cursor c, long hActive, long rawContactId)
			{
				String protocolStr = c.getString(c.getColumnIndex(Im.PROTOCOL));

				// The protocol column holds the numeric string written by buildImOperation. A null
				// or non-numeric value, or a number outside imProtocolNames, is read as the custom
				// protocol.
				int imProtocol = -1;
				try
				{
					imProtocol = Integer.parseInt(protocolStr);
				}
				catch (NumberFormatException e)
				{
				}

				String protocol;

				// Out-of-range protocol values, including the -1 written for unknown names and the
				// fallback after a failed parse, read the custom protocol column instead.
				if (imProtocol < 0 || imProtocol >= imProtocolNames.length)
				{
					protocol = c.getString(c.
							getColumnIndex(Im.CUSTOM_PROTOCOL));
				}
				else
				{
					protocol = imProtocolNames[imProtocol];
				}

				// The label is read for both paths but used only when typeIndex returns -1.
				String data = c.getString(c.getColumnIndex(Im.LABEL));

				int intTypeIm = c.getInt(c.getColumnIndex(Im.TYPE));

				int intValue = typeIndex(intTypeIm, data,
						Im.TYPE_CUSTOM, imTypeMap);

				if (intValue != -1)
				{
					AddIMI(
							hActive,
							intValue,
							protocol,
							c.getString(c.getColumnIndex(Im.DATA)),
							"Im.DATA");
				}
				else
				{
					AddIMS(
							hActive,
							data,
							protocol,
							c.getString(c.getColumnIndex(Im.DATA)),
							"Im.DATA");
				}
			}
		});

		// Website rows follow the same index-or-label pattern as email.
		rowHandlers.put(mimeTypeNames[10], new RowHandler()
		{
			@Override
			public void handleRow (Cursor c, long hActive, long rawContactId)
			{
				String data = c.getString(c.getColumnIndex(Website.LABEL));

				int intTypeWebSite = c.getInt(c.getColumnIndex(Website.TYPE));

				int intValue = typeIndex(intTypeWebSite, data,
						Website.TYPE_CUSTOM, websiteTypeMap);

				if (intValue != -1)
					AddURLI(hActive, intValue, c.getString(c.getColumnIndex(Website.URL)),
							"Website.URL");
				else
					AddURLS(hActive, data, c.getString(c.getColumnIndex(Website.URL)),
							"Website.URL");
			}
		});

		// Event rows whose date cannot be parsed by parseEventDate are skipped without notice.
		rowHandlers.put(mimeTypeNames[11], new RowHandler()
		{
			@Override
			public void handleRow (Cursor c, long hActive, long rawContactId)
			{
				// dates
				Date bDay = parseEventDate(c.getString(c.getColumnIndex(Event.START_DATE)));

				if (bDay != null)
				{
					long lBday = bDay.getTime();

					// Birthday rows fill the dedicated birthday field; all other event types go
					// into the native event list.
					if (c.getInt(c.getColumnIndex(Event.TYPE)) == Event.TYPE_BIRTHDAY)
					{
						SetBirthday(hActive, lBday, "Event.START_DATE");
					}
					else
					{
						int intValue = c.getInt(c.getColumnIndex(Event.TYPE));

						String strValue ;

						// Custom events return their stored label; standard types 1 and 2 become
						// localized names through eventTypeToString.
						if(intValue == Event.TYPE_CUSTOM)
							strValue = c.getString(c.getColumnIndex(Event.LABEL));
						else
							strValue = eventTypeToString(intValue);

						AddEvent(hActive, strValue, lBday, "Event.START_DATE");
					}
				}
			}
		});

		// Relation rows: known types become an index, labels "Другой" or "Other" become index 14,
		// and any other label is passed as text.
		rowHandlers.put(mimeTypeNames[12], new RowHandler()
		{
			@Override
			public void handleRow (Cursor c, long hActive, long rawContactId)
			{
				String data = c.getString(c.getColumnIndex(Relation.LABEL));

				int intRelation = c.getInt(c.getColumnIndex(Relation.TYPE));

				int intValue = typeIndex(intRelation, data,
						Relation.TYPE_CUSTOM, relationTypeMap);

				// Both -1 and -111 fall through to the label check below, so an unknown stored
				// type keeps its label text.
				if (intValue != -1 && intValue != -111)
					AddRelationI(hActive, intValue,
							c.getString(c.getColumnIndex(Relation.NAME)),
							"Relation.NAME");
				else if ("Другой".equalsIgnoreCase(data) || "Other".equalsIgnoreCase(data))
				{
					// 14 is the reserved index that buildRelationOperation writes back as the
					// custom "Other" label, so the value round-trips.
					AddRelationI(hActive, 14,
							c.getString(c.getColumnIndex(Relation.NAME)),
							"Relation.NAME");
				}
				else
					AddRelationS(hActive, data,
							c.getString(c.getColumnIndex(Relation.NAME)),
							"Relation.NAME");

			}
		});

	}

	/**
	 * Full patterns come before date-only ones because a parse may stop early and leave text
	 * unread: trying "yyyy-MM-dd" first on "1990-05-01 10:00:00" would succeed and drop the time.
	 */
	final static String	birthdayPatterns[]	= {
			"yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd",
			"--MM-dd HH:mm:ss",
			"--MM-dd" };

	/**
	 * Tries each fixed pattern in UTC and stops at the first success, then falls back to the
	 * locale's short date format; it returns null when nothing matches.
	 */
	private static Date parseEventDate (String dateString)
	{
		Date date = null;

		SimpleDateFormat edf = new SimpleDateFormat();
		edf.setTimeZone(TimeZone.getTimeZone("UTC"));

		int nPatterns = birthdayPatterns.length;

		// The loop stops as soon as date is non-null, so later patterns never override an earlier
		// match.
		for (int i = 0; i < nPatterns && date == null; ++i)
		{
			date = parseDate(dateString, edf, birthdayPatterns[i]);
		}

		if (date == null)
		{
			// The last attempt uses the locale's short date format, also in UTC, and covers dates
			// typed in the device's local style.
			SimpleDateFormat df = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			try
			{
				date = df.parse(dateString);
			}
			catch (ParseException e)
			{
			}
		}

		return date;
	}

	/**
	 * Reads the whole display photo of the raw contact with this id. Returns null when the photo
	 * cannot be opened or read.
	 */
	public static byte[] loadPhoto (long rawContactId)
	{
		// Builds the raw contact's display-photo URI, so the full-size photo is read rather than a
		// thumbnail column.
		Uri contactUri = ContentUris.withAppendedId(
				RawContacts.CONTENT_URI, rawContactId);
		Uri photoUri = Uri.withAppendedPath(contactUri,
				RawContacts.DisplayPhoto.CONTENT_DIRECTORY);

		byte[] photoData = null;
		FileInputStream fis = null;

		try
		{
			AssetFileDescriptor afd = App.sActivity.getContentResolver()
					.openAssetFileDescriptor(photoUri, "r");
			fis = afd.createInputStream();
			ByteArrayOutputStream photo = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Copies in 8 KiB chunks until read returns -1; a 20,000-byte photo, for example,
			// takes reads of 8192, 8192 and 3616 bytes.
			for (int n; (n = fis.read(buffer)) != -1;)
				photo.write(buffer, 0, n);
			photoData = photo.toByteArray();
		}
		catch (IOException e)
		{
			// An open or read failure returns null instead of throwing; the finally block still
			// closes the stream.
			return null;
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		return photoData;
	}

	/**
	 * Every data insert starts here, so every row is tied to the given raw contact id.
	 */
	private static ContentProviderOperation.Builder newDataBuilder (long rawContactId)
	{
		return ContentProviderOperation
				.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////
	// Методы для вызова с со стороны программы
	// ////////////////////////////////////////////////////////////////

	// Вытаскивает account из определенного контакта по идентификатору
	// contactID
	@Keep
	public static void getContactAccount (long hActiveContact, long contactID)
	{

		// Reports the account that owns one raw contact; nothing is set when no raw contact has
		// this id.
		ContentResolver resolver = getContentResolver();

		String args[] = new String[] { Long.toString(contactID) };

		Cursor cursor = resolver
				.query(
				RawContacts.CONTENT_URI,
				new String[] { RawContacts.ACCOUNT_NAME,
						RawContacts.ACCOUNT_TYPE },
				RawContacts._ID + "=?", args, null);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				int nameIndex = cursor
						.getColumnIndex(RawContacts.ACCOUNT_NAME);
				int typeIndex = cursor
						.getColumnIndex(RawContacts.ACCOUNT_TYPE);

				String name = cursor.getString(nameIndex);
				String type = cursor.getString(typeIndex);

				// A contact in the local account can have null name and type; these are passed on
				// unchanged.
				SetContactAccount(hActiveContact, name, type);

			}
			cursor.close();
		}

	}

	// Количество неудалённых контактов
	@Keep
	public static int getContactsCount ()
	{
		// Counts raw contacts not flagged as deleted; it returns 0 when the query gives no cursor.
		ContentResolver resolver = getContentResolver();
		int counter = 0;

		Cursor cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
				new String[] { ContactsContract.RawContacts._ID }, "deleted='0'", null, null);

		if (cursor != null)
		{
			counter = cursor.getCount();
			cursor.close();
		}
		return counter;
	}

	@Keep
	public static void getContactAccounts (long pMessage)
	{

		// Lists device accounts through AccountManager, then appends a fixed pseudo-account for
		// contacts that belong to no account.
		AccountManager am = AccountManager.get(App.sActivity);
		Account accs[] = am.getAccounts();
		for (int i = 0; i < accs.length; i++)
		{
			// Positions follow the array order; with two accounts, for example, they fill 0 and 1
			// and the local entry goes to 2.
			InsertAccountToArray(pMessage, i, accs[i].name,
					accs[i].type);
		}

		// Если контакт находится в "локальном" аккаунте, он не имеет name и
		// type, поэтому добавляем его в массив аккаунтов
		InsertAccountToArray(pMessage, accs.length, "localNameAccount",
				"localTypeAccount");
	}

	// Получение данных определенного контакта по идентификатору contactID
	@Keep
	public static boolean getContactData (long hActiveContact, long contactID)
	{
		// Loads every supported data row of one raw contact into the native contact; returns false
		// when no such row exists.
		boolean isFound = false;
		ContentResolver cResolver = getContentResolver();
		// Restricts the query to the MIME types that have handlers and sorts by MIME type, so rows
		// of the same kind arrive together.
		Cursor rawContacts = cResolver.query(Data.CONTENT_URI, dataColumns,

				"raw_contact_id=? AND (" +
						"mimetype='" + mimeTypeNames[0] + "' OR " +
						"mimetype='" + mimeTypeNames[1] + "' OR " +
						"mimetype='" + mimeTypeNames[2] + "' OR " +
						"mimetype='" + mimeTypeNames[3] + "' OR " +
						"mimetype='" + mimeTypeNames[5] + "' OR " +
						"mimetype='" + mimeTypeNames[6] + "' OR " +
						"mimetype='" + mimeTypeNames[7] + "' OR " +
						"mimetype='" + mimeTypeNames[8] + "' OR " +
						"mimetype='" + mimeTypeNames[9] + "' OR " +
						"mimetype='" + mimeTypeNames[10] + "' OR " +
						"mimetype='" + mimeTypeNames[11] + "' OR " +
						"mimetype='" + mimeTypeNames[12] + "'" +
						")",
				new String[] { String.valueOf(contactID) },
				Data.MIMETYPE + " ASC");

		if (rawContacts != null)
		{
			try
			{
				if (rawContacts.moveToFirst())
				{
					isFound = true;

					int mimeTypeColIndex = rawContacts.getColumnIndex(Data.MIMETYPE);

					do
					{
						String mime = rawContacts.getString(mimeTypeColIndex);
						// Looked up per row; a MIME type without a handler is skipped rather than
						// failing the whole load.
						RowHandler handler = rowHandlers.get(mime);
						if (null != handler)
						{
							handler.handleRow(rawContacts, hActiveContact,
									contactID);
						}
					} while (rawContacts.moveToNext());

				}
			}
			finally
			{
				rawContacts.close();
			}

		}

		return isFound;

	}

	// Обновление информации в любом контакте
	@Keep
	public static void updateContact (long hActiveContact, long contactID)
	{

		/**
		 * Получаем идентификатор контакта
		 */
		final ContentResolver resolver = getContentResolver();

		// Confirms that the raw contact exists before touching its data, so an unknown id changes
		// nothing.
		Cursor cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
				new String[] { ContactsContract.RawContacts._ID }, ContactsContract.RawContacts._ID + "=?",
				new String[] { String.valueOf(contactID) }, null);

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{

				ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

				// Deletes only the rows of the handled MIME types, the same set that
				// getContactData reads and syncContact writes; other data kinds are kept.
				ContentProviderOperation op = ContentProviderOperation.newDelete(Data.CONTENT_URI)
						.withSelection("raw_contact_id=? AND (" +
								"mimetype='" + mimeTypeNames[0] + "' OR " +
								"mimetype='" + mimeTypeNames[1] + "' OR " +
								"mimetype='" + mimeTypeNames[2] + "' OR " +
								"mimetype='" + mimeTypeNames[3] + "' OR " +
								"mimetype='" + mimeTypeNames[5] + "' OR " +
								"mimetype='" + mimeTypeNames[6] + "' OR " +
								"mimetype='" + mimeTypeNames[7] + "' OR " +
								"mimetype='" + mimeTypeNames[8] + "' OR " +
								"mimetype='" + mimeTypeNames[9] + "' OR " +
								"mimetype='" + mimeTypeNames[10] + "' OR " +
								"mimetype='" + mimeTypeNames[11] + "' OR " +
								"mimetype='" + mimeTypeNames[12] + "'" +
								")",
								new String[] { String.valueOf(contactID) })
						.build();
				operationList.add(op);

				try
				{
					// The delete is applied in its own batch and takes effect before syncContact
					// inserts the new rows in a second batch.
					resolver.applyBatch(ContactsContract.AUTHORITY, operationList);

				}

				catch (Exception e)
				{
					e.printStackTrace();
					// The cursor is closed on this path too, because the rethrow skips the close
					// below.
					cursor.close();
					throw new RuntimeException(e);
				}

				cursor.close();

				// Runs only after the old rows are gone, so the new rows do not duplicate them.
				syncContact(hActiveContact, contactID);
			}
			else
			{
				cursor.close();
			}
		}

	}

	// Операция поиска контакта
	@Keep
	public static long[] doFindQuery (String condition, String notCondition)
	{
		// Collects the distinct raw contact ids whose data rows match condition, then removes any
		// id that also matches notCondition. The order is that of first appearance, and any
		// failure returns null.
		try {
			ArrayList<Long> contactIds = new ArrayList<Long>();

			ContentResolver contentResolver = getContentResolver();
			// condition is used as the raw selection with no arguments; a null condition selects
			// every data row.
			Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
					new String[] { ContactsContract.Data.RAW_CONTACT_ID }, condition, null, null);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					int idIndex = cursor
							.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);

					do {
						long l = cursor.getLong(idIndex);
						// A contact matches once per data row, so duplicates are dropped here.
						if (!contactIds.contains(l))
						{
							contactIds.add(l);
						}

					} while (cursor.moveToNext());

				}

				cursor.close();
			}

			// A null or empty notCondition skips the exclusion step.
			if (notCondition != null && !notCondition.isEmpty())
			{
				cursor = getContentResolver()
						.query(ContactsContract.Data.CONTENT_URI,
								new String[] { ContactsContract.Data.RAW_CONTACT_ID },
								notCondition, null, null);
				if (cursor != null)
				{
					if (cursor.moveToFirst())
					{
						int idIndex = cursor
								.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);

						do
						{
							long l = cursor.getLong(idIndex);
							// remove gets a boxed Long, so it removes that value rather than the
							// element at that position.
							if (contactIds.contains(l))
							{
								// Exclude this contact from output
								contactIds.remove(l);
							}
						} while (cursor.moveToNext());

					}

					cursor.close();
				}
			}

			// Unboxes the ids into a primitive array for the native caller.
			long[] arr = new long[contactIds.size()];

			for (int z = 0; z < arr.length; ++z)
				arr[z] = contactIds.get(z);

			return arr;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	@Keep
	public static void getLocalContactAccount (long msg)
	{
		// Gives the same pseudo-account name and type that getContactAccounts appends last.
		SetAccountData(msg, "localNameAccount", "localTypeAccount");
	}

	// Удаление определенного контакта
	@Keep
	public static void deleteContact (long contactID)
	{
		// Contacts._ID is the plain _id column, so the match is on the raw contact's own id in the
		// RawContacts table.
		ContentResolver resolver = getContentResolver();
		resolver.delete(RawContacts.CONTENT_URI,
				ContactsContract.Contacts._ID + "=?", new String[] { String.valueOf(contactID) });
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////
	// Методы проверки запросов
	// ////////////////////////////////////////////////////////////////

	@Keep
	public static String getFieldName (int index)
	{
		// Out-of-range indices fall back to entry 0; the table has 22 entries, so index 22 or -1
		// returns "data2".
		if (index < 0 || index >= fieldSpecs.length)
		{
			index = 0;
		}
		FieldSpec f = fieldSpecs[index];
		return f.name;
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////
	// Методы добавления контакта со стороны программы
	// ////////////////////////////////////////////////////////////////

	@Keep
	public static long addContact (long hActiveContact, String accountName, String accountType)
	{
		// Creates a raw contact in the given account, then fills its data rows through
		// syncContact.
		ContentValues cv = new ContentValues();
		cv.put(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType);
		cv.put(ContactsContract.RawContacts.ACCOUNT_NAME, accountName);

		// Aggregation is disabled, so the provider does not merge this raw contact with existing
		// ones.
		cv.put(
				ContactsContract.RawContacts.AGGREGATION_MODE,
				ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED);

		Uri rawContactUri = getContentResolver().insert(
				ContactsContract.RawContacts.CONTENT_URI, cv);
		// The new row's id is read from the returned URI and used for every data insert.
		long rawContactId = ContentUris.parseId(rawContactUri);

		// A contact whose rows can't be saved is removed again, and the failure reaches the caller.
		try
		{
			syncContact(hActiveContact, rawContactId);
		}
		catch (RuntimeException e)
		{
			// Deletes the raw contact just created through its URI, so a failed sync does not
			// leave an empty contact, then rethrows the original exception.
			getContentResolver().delete(rawContactUri, null, null);
			throw e;
		}

		return rawContactId;
	}
}
