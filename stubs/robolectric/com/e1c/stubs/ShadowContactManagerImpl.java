// Stand-in for the native engine: ContactManagerImpl's natives (see Engine). The Get* natives read the
// engine's contact that a run sets: contact fields by name ("ContactManagerImpl.GetFirstName"), element
// fields by name and element handle ("ContactManagerImpl.GetElementValue/11"). Set*, Add*, Insert* are recorded.
package com.e1c.stubs;

import android.location.Address;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.ContactManagerImpl")
public class ShadowContactManagerImpl {

    @Implementation
    protected static String GetFirstName(long pContact) {
        return Engine.answerOf("ContactManagerImpl.GetFirstName", null);
    }

    @Implementation
    protected static String GetMiddleName(long pContact) {
        return Engine.answerOf("ContactManagerImpl.GetMiddleName", null);
    }

    @Implementation
    protected static String GetLastName(long pContact) {
        return Engine.answerOf("ContactManagerImpl.GetLastName", null);
    }

    @Implementation
    protected static String GetPhoneticFirstName(long pContact) {
        return Engine.answerOf("ContactManagerImpl.GetPhoneticFirstName", null);
    }

    @Implementation
    protected static String GetPhoneticMiddleName(long pContact) {
        return Engine.answerOf("ContactManagerImpl.GetPhoneticMiddleName", null);
    }

    @Implementation
    protected static String GetPhoneticLastName(long pContact) {
        return Engine.answerOf("ContactManagerImpl.GetPhoneticLastName", null);
    }

    @Implementation
    protected static long GetBirthday(long pContact) {
        return Engine.answerOf("ContactManagerImpl.GetBirthday", Long.MIN_VALUE);
    }

    @Implementation
    protected static String GetNickName(long pContact) {
        return Engine.answerOf("ContactManagerImpl.GetNickName", null);
    }

    @Implementation
    protected static String GetOrganization(long pContact) {
        return Engine.answerOf("ContactManagerImpl.GetOrganization", null);
    }

    @Implementation
    protected static String GetDepartment(long pContact) {
        return Engine.answerOf("ContactManagerImpl.GetDepartment", null);
    }

    @Implementation
    protected static String GetJobTitle(long pContact) {
        return Engine.answerOf("ContactManagerImpl.GetJobTitle", null);
    }

    @Implementation
    protected static String GetNote(long pContact) {
        return Engine.answerOf("ContactManagerImpl.GetNote", null);
    }

    @Implementation
    protected static byte[] GetPhoto(long pContact) {
        return Engine.answerOf("ContactManagerImpl.GetPhoto", null);
    }

    @Implementation
    protected static long[] GetPhoneNumbers(long pContact) {
        return Engine.answerOf("ContactManagerImpl.GetPhoneNumbers", new long[0]);
    }

    @Implementation
    protected static long[] GetEmails(long pContact) {
        return Engine.answerOf("ContactManagerImpl.GetEmails", new long[0]);
    }

    @Implementation
    protected static long[] GetAddresses(long pContact) {
        return Engine.answerOf("ContactManagerImpl.GetAddresses", new long[0]);
    }

    @Implementation
    protected static long[] GetIMs(long pContact) {
        return Engine.answerOf("ContactManagerImpl.GetIMs", new long[0]);
    }

    @Implementation
    protected static long[] GetURLs(long pContact) {
        return Engine.answerOf("ContactManagerImpl.GetURLs", new long[0]);
    }

    @Implementation
    protected static long[] GetRelations(long pContact) {
        return Engine.answerOf("ContactManagerImpl.GetRelations", new long[0]);
    }

    @Implementation
    protected static long[] GetEvents(long pContact) {
        return Engine.answerOf("ContactManagerImpl.GetEvents", new long[0]);
    }

    @Implementation
    protected static String GetPrefix(long pContact) {
        return Engine.answerOf("ContactManagerImpl.GetPrefix", null);
    }

    @Implementation
    protected static String GetSuffix(long pContact) {
        return Engine.answerOf("ContactManagerImpl.GetSuffix", null);
    }

    @Implementation
    protected static int GetElementTypeInteger(long pElement) {
        return Engine.answerOf("ContactManagerImpl.GetElementTypeInteger/" + pElement, 0);
    }

    @Implementation
    protected static int GetImElementTypeInteger(long pElement) {
        return Engine.answerOf("ContactManagerImpl.GetImElementTypeInteger/" + pElement, 0);
    }

    @Implementation
    protected static int GetElementTypeSpec(long pElement) {
        return Engine.answerOf("ContactManagerImpl.GetElementTypeSpec/" + pElement, -1);
    }

    @Implementation
    protected static String GetElementTypeString(long pElement) {
        return Engine.answerOf("ContactManagerImpl.GetElementTypeString/" + pElement, null);
    }

    @Implementation
    protected static String GetImElementTypeString(long pElement) {
        return Engine.answerOf("ContactManagerImpl.GetImElementTypeString/" + pElement, null);
    }

    @Implementation
    protected static String GetElementValue(long pElement) {
        return Engine.answerOf("ContactManagerImpl.GetElementValue/" + pElement, null);
    }

    @Implementation
    protected static Address GetAddressElementValue(long pElement) {
        return Engine.answerOf("ContactManagerImpl.GetAddressElementValue/" + pElement, null);
    }

    @Implementation
    protected static long GetEventElementValue(long pElement) {
        return Engine.answerOf("ContactManagerImpl.GetEventElementValue/" + pElement, Long.MIN_VALUE);
    }

    @Implementation
    protected static boolean isElementStringType(long pElement) {
        return Engine.answerOf("ContactManagerImpl.isElementStringType/" + pElement, false);
    }

    @Implementation
    protected static String GetImElementImType(long pElement) {
        return Engine.answerOf("ContactManagerImpl.GetImElementImType/" + pElement, null);
    }

    @Implementation
    protected static boolean isImElementStringType(long pElement) {
        return Engine.answerOf("ContactManagerImpl.isImElementStringType/" + pElement, false);
    }

    @Implementation
    protected static String GetImElementId(long pElement) {
        return Engine.answerOf("ContactManagerImpl.GetImElementId/" + pElement, null);
    }

    @Implementation
    protected static void InsertAccountToArray(long pMessage, int idx, String idxName, String idxType) {
        Engine.record("ContactManagerImpl.InsertAccountToArray", pMessage, idx, idxName, idxType);
    }

    @Implementation
    protected static void SetAccountData(long pMessage, String idxName, String idxType) {
        Engine.record("ContactManagerImpl.SetAccountData", pMessage, idxName, idxType);
    }

    @Implementation
    protected static void SetLastName(long pContact, String _str, String strType) {
        Engine.record("ContactManagerImpl.SetLastName", pContact, _str, strType);
    }

    @Implementation
    protected static void SetFirstName(long pContact, String _str, String strType) {
        Engine.record("ContactManagerImpl.SetFirstName", pContact, _str, strType);
    }

    @Implementation
    protected static void SetMiddleName(long pContact, String _str, String strType) {
        Engine.record("ContactManagerImpl.SetMiddleName", pContact, _str, strType);
    }

    @Implementation
    protected static void SetPhoneticFirstName(long pContact, String _str, String strType) {
        Engine.record("ContactManagerImpl.SetPhoneticFirstName", pContact, _str, strType);
    }

    @Implementation
    protected static void SetPhoneticMiddleName(long pContact, String _str, String strType) {
        Engine.record("ContactManagerImpl.SetPhoneticMiddleName", pContact, _str, strType);
    }

    @Implementation
    protected static void SetPhoneticLastName(long pContact, String _str, String strType) {
        Engine.record("ContactManagerImpl.SetPhoneticLastName", pContact, _str, strType);
    }

    @Implementation
    protected static void SetBirthday(long pContact, long val, String strType) {
        Engine.record("ContactManagerImpl.SetBirthday", pContact, val, strType);
    }

    @Implementation
    protected static void SetNickName(long pContact, String _str, String strType) {
        Engine.record("ContactManagerImpl.SetNickName", pContact, _str, strType);
    }

    @Implementation
    protected static void SetOrganization(long pContact, String _str, String strType) {
        Engine.record("ContactManagerImpl.SetOrganization", pContact, _str, strType);
    }

    @Implementation
    protected static void SetDepartment(long pContact, String _str, String strType) {
        Engine.record("ContactManagerImpl.SetDepartment", pContact, _str, strType);
    }

    @Implementation
    protected static void SetJobTitle(long pContact, String _str, String strType) {
        Engine.record("ContactManagerImpl.SetJobTitle", pContact, _str, strType);
    }

    @Implementation
    protected static void SetNote(long pContact, String _str, String strType) {
        Engine.record("ContactManagerImpl.SetNote", pContact, _str, strType);
    }

    @Implementation
    protected static void SetPhoto(long pContact, byte[] _str, String strType) {
        Engine.record("ContactManagerImpl.SetPhoto", pContact, _str, strType);
    }

    @Implementation
    protected static void SetContactAccount(long pContact, String _str, String val) {
        Engine.record("ContactManagerImpl.SetContactAccount", pContact, _str, val);
    }

    @Implementation
    protected static void SetSuffix(long pContact, String _str, String strType) {
        Engine.record("ContactManagerImpl.SetSuffix", pContact, _str, strType);
    }

    @Implementation
    protected static void SetPrefix(long pContact, String _str, String strType) {
        Engine.record("ContactManagerImpl.SetPrefix", pContact, _str, strType);
    }

    @Implementation
    protected static void AddPhoneNumberI(long pContact, int type, String _str, String strType) {
        Engine.record("ContactManagerImpl.AddPhoneNumberI", pContact, type, _str, strType);
    }

    @Implementation
    protected static void AddPhoneNumberS(long pContact, String type, String _str, String strType) {
        Engine.record("ContactManagerImpl.AddPhoneNumberS", pContact, type, _str, strType);
    }

    @Implementation
    protected static void AddPhoneNumberSpec(long pContact, int type, String _str, String strType, int pairType) {
        Engine.record("ContactManagerImpl.AddPhoneNumberSpec", pContact, type, _str, strType, pairType);
    }

    @Implementation
    protected static void AddEmailI(long pContact, int type, String _str, String strType) {
        Engine.record("ContactManagerImpl.AddEmailI", pContact, type, _str, strType);
    }

    @Implementation
    protected static void AddEmailS(long pContact, String type, String _str, String strType) {
        Engine.record("ContactManagerImpl.AddEmailS", pContact, type, _str, strType);
    }

    @Implementation
    protected static void AddAddressI(long pContact, int type, Address addr, String strType) {
        Engine.record("ContactManagerImpl.AddAddressI", pContact, type, addr, strType);
    }

    @Implementation
    protected static void AddAddressS(long pContact, String type, Address addr, String strType) {
        Engine.record("ContactManagerImpl.AddAddressS", pContact, type, addr, strType);
    }

    @Implementation
    protected static void AddIMI(long pContact, int type, String im, String content, String strType) {
        Engine.record("ContactManagerImpl.AddIMI", pContact, type, im, content, strType);
    }

    @Implementation
    protected static void AddIMS(long pContact, String type, String im, String content, String strType) {
        Engine.record("ContactManagerImpl.AddIMS", pContact, type, im, content, strType);
    }

    @Implementation
    protected static void AddURLI(long pContact, int type, String _str, String strType) {
        Engine.record("ContactManagerImpl.AddURLI", pContact, type, _str, strType);
    }

    @Implementation
    protected static void AddURLS(long pContact, String type, String _str, String strType) {
        Engine.record("ContactManagerImpl.AddURLS", pContact, type, _str, strType);
    }

    @Implementation
    protected static void AddEvent(long pContact, String type, long val, String strType) {
        Engine.record("ContactManagerImpl.AddEvent", pContact, type, val, strType);
    }

    @Implementation
    protected static void AddRelationI(long pContact, int type, String _str, String strType) {
        Engine.record("ContactManagerImpl.AddRelationI", pContact, type, _str, strType);
    }

    @Implementation
    protected static void AddRelationS(long pContact, String type, String _str, String strType) {
        Engine.record("ContactManagerImpl.AddRelationS", pContact, type, _str, strType);
    }
}
