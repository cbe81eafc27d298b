/*
 * Exercises ContactManagerImpl against a DeviceProvider registered under the contacts authority
 * and a stub Engine. The Engine records each native call and serves canned answers. For reading, a
 * test seeds raw_contacts and data rows with give, calls a ContactManagerImpl static, and compares
 * the recorded native calls through got. For writing, a test answers the engine's getters, lets
 * ContactManagerImpl insert, update or delete, and compares the rows left in the provider through
 * rows. The expected strings pin how provider types and labels map to and from the engine's
 * values.
 */
package com.e1c.mobile;

import static com.e1c.stubs.DeviceProvider.give;
import static com.e1c.stubs.DeviceProvider.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.location.Address;
import android.net.Uri;

import com.e1c.stubs.DeviceProvider;
import com.e1c.stubs.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactManagerImplTest {

    /**
     * DATA and RAW are the contacts data and raw_contacts URIs; M is the mimetype prefix, and
     * tests append the short type name to it.
     */
    static final String DATA = "content://com.android.contacts/data", RAW = "content://com.android.contacts/raw_contacts";
    static final String M = "vnd.android.cursor.item/";

    App app;

    @Before
    public void start() {
        app = Robolectric.buildActivity(App.class).setup().get();
        // Registers the stub provider under the contacts authority, so the code under test reads
        // and writes the rows given here.
        DeviceProvider.register("com.android.contacts");
    }

    // The calls of a ContactManagerImpl native, each as its arguments.
    static String got(String name) {
        // deepToString prints nested arrays by value, so a byte[] argument reads as [1, 2, 3];
        // calls are joined by spaces in recorded order, and the result is an empty string when
        // none was made.
        List<String> calls = new ArrayList<>();
        for (Engine.Call call : Engine.calls("ContactManagerImpl." + name))
            calls.add(Arrays.deepToString(call.args));
        return String.join(" ", calls);
    }

    /**
     * Sets what the stub Engine returns for that native; a suffix such as /11 ties the answer to
     * one element id taken from an id list.
     */
    static void answer(String name, Object value) {
        Engine.answer("ContactManagerImpl." + name, value);
    }

    @Test
    public void listsAccountsAndCountsContacts() {
        // AccountManager holds ann@x; raw contact 5 is in that account and raw contact 6 is marked
        // deleted.
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann@x", "com.google"));
        give(RAW, "_id", 5, "account_name", "ann@x", "account_type", "com.google", "deleted", 0);
        give(RAW, "_id", 6, "deleted", 1);
        ContactManagerImpl.getContactAccounts(3);
        // The AccountManager accounts are inserted from index 0, and the local account comes after
        // them at the next index.
        assertEquals("[3, 0, ann@x, com.google] [3, 1, localNameAccount, localTypeAccount]", got("InsertAccountToArray"));
        ContactManagerImpl.getLocalContactAccount(4);
        assertEquals("[4, localNameAccount, localTypeAccount]", got("SetAccountData"));
        ContactManagerImpl.getContactAccount(7, 5);
        assertEquals("[7, ann@x, com.google]", got("SetContactAccount"));
        // Only raw contact 5 counts, since 6 has deleted=1.
        assertEquals(1, ContactManagerImpl.getContactsCount());
    }

    @Test
    public void findsRawIdsMatchingOneSelectionAndNotTheOther() {
        give(DATA, "raw_contact_id", 8, "mimetype", M + "phone_v2", "data1", "555-1");
        give(DATA, "raw_contact_id", 5, "mimetype", M + "phone_v2", "data1", "555-2");
        give(DATA, "raw_contact_id", 8, "mimetype", M + "phone_v2", "data1", "555-3");
        give(DATA, "raw_contact_id", 9, "mimetype", M + "phone_v2", "data1", "555-4");
        give(DATA, "raw_contact_id", 9, "mimetype", M + "name", "data2", "Ann");
        String field = ContactManagerImpl.getFieldName(6);
        assertEquals("data1", field);
        // Each raw id is listed once, in the order of its first matching row: 8, then 5, then 9.
        assertArrayEquals(new long[]{8, 5, 9}, ContactManagerImpl.doFindQuery(field + " LIKE '555%'", null));
        // The second selection excludes the ids that match it: raw 9 has a name row with
        // data2='Ann', so only 8 and 5 remain.
        assertArrayEquals(new long[]{8, 5}, ContactManagerImpl.doFindQuery(field + " LIKE '555%'", "data2='Ann'"));
        assertEquals("data2", ContactManagerImpl.getFieldName(99));
        // A malformed selection yields null instead of an exception.
        assertEquals(null, ContactManagerImpl.doFindQuery("no_such(", null));
    }

    @Test
    public void readsAStoredContactToTheEngine() throws Exception {
        // The display_photo of raw contact 5 points at a file holding bytes 1, 2, 3; SetPhoto
        // below receives these, not the data15 bytes {9} of the photo row.
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        give(RAW + "/5/display_photo", "_data", photo.getPath());
        Object[][] rows = {
                {"name", "data2", "Ann", "data3", "Lee", "data4", "Dr"},
                {"nickname", "data1", "Annie"},
                {"organization", "data1", "Acme", "data5", "R&D", "data4", "Boss"},
                {"note", "data1", "hi"},
                {"photo", "data15", new byte[]{9}},
                {"phone_v2", "data1", "+100", "data2", 2},
                {"phone_v2", "data1", "+200", "data2", 0, "data3", "Dacha"},
                {"phone_v2", "data1", "+300", "data2", 20},
                {"email_v2", "data1", "a@x", "data2", 1},
                {"postal-address_v2", "data4", "Main St", "data7", "Town", "data2", 0, "data3", "Summer"},
                {"im", "data1", "ann.s", "data5", "3", "data2", 1},
                {"im", "data1", "bob.s", "data2", 1},
                {"im", "data1", "cat.s", "data5", "12", "data6", "Tox", "data2", 1},
                {"website", "data1", "http://a", "data2", 1},
                {"contact_event", "data1", "1990-05-17", "data2", 3},
                {"contact_event", "data1", "2010-06-01", "data2", 1},
                {"relation", "data1", "Bob", "data2", 11},
                {"relation", "data1", "Eve", "data2", 1},
                {"relation", "data1", "Sam", "data2", 0, "data3", "Other"}};
        for (Object[] row : rows) {
            // Each row gets raw_contact_id 5 and its full mimetype, then its own column pairs. For
            // {note, data1, hi} the values are raw_contact_id, 5, mimetype, M+note, data1, hi: six
            // entries, which is row.length + 3.
            Object[] values = Arrays.copyOf(new Object[]{"raw_contact_id", 5, "mimetype", M + row[0]}, row.length + 3);
            System.arraycopy(row, 1, values, 4, row.length - 1);
            give(DATA, values);
        }
        // A note of raw contact 6, which SetNote must not receive.
        give(DATA, "raw_contact_id", 6, "mimetype", M + "note", "data1", "not hers");

        assertTrue(ContactManagerImpl.getContactData(7, 5));
        assertEquals("[7, Ann, StructuredName.GIVEN_NAME]", got("SetFirstName"));
        assertEquals("[7, Lee, StructuredName.FAMILY_NAME]", got("SetLastName"));
        assertEquals("[7, Dr, StructuredName.PREFIX]", got("SetPrefix"));
        assertEquals("[7, Annie, Nickname.NAME]", got("SetNickName"));
        assertEquals("[7, Acme, Organization.COMPANY]", got("SetOrganization"));
        assertEquals("[7, R&D, Organization.DEPARTMENT]", got("SetDepartment"));
        assertEquals("[7, Boss, Organization.TITLE]", got("SetJobTitle"));
        assertEquals("[7, hi, Note.NOTE]", got("SetNote"));
        assertEquals("[7, [1, 2, 3], Phone.PHOTO]", got("SetPhoto"));
        // Provider phone type 2 reaches the engine as 4. Type 0 with a label goes to the string
        // variant, and type 20 goes to AddPhoneNumberSpec as 3 with the raw type appended.
        assertEquals("[7, 4, +100, Phone.NUMBER]", got("AddPhoneNumberI"));
        assertEquals("[7, Dacha, +200, Phone.NUMBER]", got("AddPhoneNumberS"));
        assertEquals("[7, 3, +300, Phone.NUMBER, 20]", got("AddPhoneNumberSpec"));
        // Email type 1 reaches the engine as 2.
        assertEquals("[7, 2, a@x, Email.DATA]", got("AddEmailI"));
        Address address = (Address) Engine.last("ContactManagerImpl.AddAddressS").arg(2);
        // The label goes as argument 1, and the Address holds data4 as its thoroughfare and data7
        // as its locality.
        assertEquals("Summer Main St Town", Engine.last("ContactManagerImpl.AddAddressS").arg(1) + " "
                + address.getThoroughfare() + " " + address.getLocality());
        // An IM row with no protocol, or one past the list, is read with its custom protocol.
        assertEquals("[7, 2, SKYPE, ann.s, Im.DATA] [7, 2, null, bob.s, Im.DATA] [7, 2, Tox, cat.s, Im.DATA]", got("AddIMI"));
        assertEquals("[7, 3, http://a, Website.URL]", got("AddURLI"));
        // Dates are read as midnight UTC in milliseconds: 1990-05-17 is 642902400 seconds. A
        // type-3 event goes to SetBirthday, and a type-1 event goes to AddEvent with the label
        // Anniversary at 1275350400000.
        assertEquals("[7, 642902400000, Event.START_DATE]", got("SetBirthday"));
        assertEquals("[7, Anniversary, 1275350400000, Event.START_DATE]", got("AddEvent"));
        // A relation of a type the map lacks has no label: it is kept, and the read goes on.
        assertEquals("[7, null, Bob, Relation.NAME]", got("AddRelationS"));
        // Relation type 1 reaches the engine as 11, and type 0 with the label Other reaches it as
        // 14.
        assertEquals("[7, 11, Eve, Relation.NAME] [7, 14, Sam, Relation.NAME]", got("AddRelationI"));
    }

    /**
     * Canned engine answers for one contact: scalar fields, lists of element ids, and the types
     * and values for each id; nickname, note and department get no answer here.
     */
    private static void answerContact() {
        answer("GetFirstName", "Ann");
        answer("GetLastName", "Lee");
        answer("GetOrganization", "Acme");
        answer("GetPhoto", new byte[]{1});
        answer("GetBirthday", 642902400000L);
        answer("GetPhoneNumbers", new long[]{11, 12});
        answer("GetElementTypeInteger/11", 4);
        answer("GetElementValue/11", "+100");
        answer("isElementStringType/12", true);
        answer("GetElementTypeString/12", "Dacha");
        answer("GetElementValue/12", "+200");
        answer("GetEmails", new long[]{13});
        answer("GetElementValue/13", "a@x");
        answer("GetAddresses", new long[]{14});
        Address address = new Address(null);
        address.setLocality("Town");
        answer("GetAddressElementValue/14", address);
        answer("GetElementTypeInteger/14", 1);
        answer("GetIMs", new long[]{15});
        answer("GetImElementImType/15", "ICQ");
        answer("GetImElementId/15", "42");
        answer("GetImElementTypeInteger/15", 2);
        answer("GetURLs", new long[]{16});
        answer("GetElementValue/16", "http://a");
        answer("GetElementTypeInteger/16", 3);
        answer("GetRelations", new long[]{17, 18});
        answer("GetElementValue/17", "Bob");
        // Relation type 99 is expected to be stored below as type 0 with the label Other.
        answer("GetElementTypeInteger/17", 99);
        answer("GetElementValue/18", "Eve");
        answer("GetElementTypeInteger/18", 11);
        answer("GetEvents", new long[]{19});
        answer("GetEventElementValue/19", 1275350400000L);
        answer("GetElementTypeString/19", "Anniversary");
    }

    @Test
    public void addsTheEnginesContact() {
        answerContact();
        // addContact returns the new raw contact id; its raw row carries the account and
        // aggregation_mode 3.
        long id = ContactManagerImpl.addContact(7, "ann@x", "com.google");
        assertEquals("[ann@x|com.google|3]", rows(RAW, "_id=" + id, "account_name", "account_type", "aggregation_mode").toString());
        // Rows appear in insertion order, and nickname and note rows are written with null values.
        // Engine types map back as phone 4 to 2, address 1 to 2, IM 2 to 1 with protocol ICQ as 6,
        // website 3 to 1, and relation 11 to 1. The email, which has no type answer, gets type 0
        // and the label TypeUndefined.
        assertEquals(Arrays.asList(
                M + "name|null|Ann|Lee|null",
                M + "organization|Acme|null|null|null",
                M + "nickname|null|null|null|null",
                M + "note|null|null|null|null",
                M + "photo|null|null|null|null",
                M + "contact_event|1990-05-17|3|null|null",
                M + "phone_v2|+100|2|null|null",
                M + "phone_v2|+200|0|Dacha|null",
                M + "email_v2|a@x|0|TypeUndefined|null",
                M + "postal-address_v2|null|2|null|null",
                M + "im|42|1|null|6",
                M + "website|http://a|1|null|null",
                M + "relation|Bob|0|Other|null",
                M + "relation|Eve|1|null|null",
                M + "contact_event|2010-06-01|1|null|null"),
                rows(DATA, "raw_contact_id=" + id, "mimetype", "data1", "data2", "data3", "data5"));
        // The Address locality is stored in data7.
        assertEquals("[Town]", rows(DATA, "mimetype='" + M + "postal-address_v2'", "data7").toString());
    }

    // A provider that refuses every data row.
    public static class RefusingProvider extends DeviceProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Only paths under /data get null, so the raw_contacts row is inserted and every data
            // row fails.
            return uri.getPath().startsWith("/data") ? null : super.insert(uri, values);
        }
    }

    @Test
    public void aContactWhoseRowsTheProviderRefusesIsNotAdded() {
        Robolectric.setupContentProvider(RefusingProvider.class, "com.android.contacts");
        answerContact();
        // The refused rows make addContact throw, and the raw row it inserted does not remain.
        assertThrows(RuntimeException.class, () -> ContactManagerImpl.addContact(7, "ann@x", "com.google"));
        assertTrue(rows(RAW, null, "_id").isEmpty());
    }

    @Test
    public void updateReplacesTheRowsAndDeleteRemovesTheContact() {
        // Before the update, raw contact 40 has name, phone and group_membership rows.
        give(RAW, "_id", 40, "contact_id", 17);
        give(DATA, "raw_contact_id", 40, "mimetype", M + "name", "data2", "Old");
        give(DATA, "raw_contact_id", 40, "mimetype", M + "phone_v2", "data1", "+1");
        give(DATA, "raw_contact_id", 40, "mimetype", M + "group_membership", "data1", "3");
        answer("GetFirstName", "New");
        ContactManagerImpl.updateContact(7, 40);
        // substr(mimetype, 25) drops the 24-character prefix M. The group row survives, while the
        // name and phone rows are replaced by the engine's data, which has no phones.
        // Organization, nickname and note rows are added empty.
        assertEquals("[group_membership|3, name|New, organization|null, nickname|null, note|null]",
                rows(DATA, "raw_contact_id=40", "substr(mimetype, 25)", "coalesce(data1, data2)").toString());
        ContactManagerImpl.deleteContact(40);
        // Deleting by raw id leaves no raw contact rows.
        assertTrue(rows(RAW, null, "_id").isEmpty());
    }
}
