/*
 * Keeps one entry per contact name: addContact takes any existing entry out through getContact,
 * merges the new address and count into it, and appends it again.
 */
package org.norsavia.isms2droid;

import java.util.ArrayList;

public class SmsContacts extends ArrayList<SmsContact> {
	private static final long serialVersionUID = 1L;

	public Boolean addContact(String contactName, String contactAddress, Integer contactCount) {
		// Removes the matching entry, so adding "A" to [A, B] leaves [B, A] with A's data
		// extended.
		SmsContact tmpContact = getContact(contactName);

		if (tmpContact.getName().length() == 0)
			tmpContact.setName(contactName);

		tmpContact.addAddress(contactAddress);

		tmpContact.addCount(contactCount);

		add(tmpContact);

		return true;
	}

	public SmsContact getContact(String contactName) {
		boolean success = false;

		SmsContact tmpContact = new SmsContact();

		int i;

		for (i = 0; i < size(); i++) {
			if (get(i).getName().equals(contactName)) {
				success = true;
				break;
			}
		}

		// Only the first name match is taken out; a miss returns a fresh SmsContact and leaves the
		// list unchanged.
		if (success) {
			tmpContact = get(i);
			remove(i);
		}

		return tmpContact;
	}

}
