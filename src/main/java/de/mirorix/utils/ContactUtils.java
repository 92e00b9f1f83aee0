/*
 * Builds a list of content provider operations, one raw contact followed by data rows that point
 * back to it, and submits them through applyBatch so the contact is written in one go. The data
 * helper fills in the back-reference and MIME type that every row needs. addContact adds optional
 * rows only for values that are present.
 */
package de.mirorix.utils;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Adds contacts to the address book.
 */
public class ContactUtils {

	/**
	 * Inserts a contact with name, organisation, work phone, work fax, email and work address in
	 * one batch. Empty values are left out. Returns when the contact is stored and throws if
	 * storing fails.
	 */
	public static void addContact(Context ctx, String displayName, String phone, String fax, String email,
			String street, String town, String zip) throws RemoteException, OperationApplicationException {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// This insert must stay first, because every data row refers to result 0 of the batch for
		// its raw contact ID. A null account type and name store the contact with no account.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
		ops.add(data(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, displayName).build());
		// The display name also becomes the work organisation, so the contact appears as a
		// company.
		ops.add(data(Organization.CONTENT_ITEM_TYPE).withValue(Organization.COMPANY, displayName)
				.withValue(Organization.TYPE, Organization.TYPE_WORK).build());
		if (!TextUtils.isEmpty(phone)) {
			ops.add(data(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, phone)
					.withValue(Phone.TYPE, Phone.TYPE_WORK).build());
		}
		if (!TextUtils.isEmpty(fax)) {
			ops.add(data(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, fax)
					.withValue(Phone.TYPE, Phone.TYPE_FAX_WORK).build());
		}
		if (!TextUtils.isEmpty(email)) {
			ops.add(data(Email.CONTENT_ITEM_TYPE).withValue(Email.DATA, email)
					.withValue(Email.TYPE, Email.TYPE_WORK).build());
		}
		// One postal row is written when any part is present; the other parts are passed as they
		// are, possibly empty or null.
		if (!TextUtils.isEmpty(street) || !TextUtils.isEmpty(town) || !TextUtils.isEmpty(zip)) {
			ops.add(data(StructuredPostal.CONTENT_ITEM_TYPE).withValue(StructuredPostal.STREET, street)
					.withValue(StructuredPostal.CITY, town).withValue(StructuredPostal.POSTCODE, zip)
					.withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_WORK).build());
		}
		// The batch is applied as a whole; a failure reaches the caller as RemoteException or
		// OperationApplicationException.
		ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}

	/** a data row of the raw contact inserted first in the batch */
	private static ContentProviderOperation.Builder data(String mimeType) {
		// withValueBackReference fills RAW_CONTACT_ID from the result of operation 0, the raw
		// contact insert.
		return ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, mimeType);
	}
}
