/*
 * Holds one contact's name, a set of distinct addresses and a running message count; each mutator
 * returns true.
 */
package org.norsavia.isms2droid;

import java.util.HashSet;
import java.util.Set;

// Keeps track of a contact's name, addresses and message count.

public class SmsContact {
	private String name = new String();
	private Set<String> addresses = new HashSet<>();
	private Integer count = 0;
	
	/**
	 * Adding an address already in the set leaves the set unchanged, and true is returned either
	 * way.
	 */
	public Boolean addAddress (String address) {
		if (! addresses.contains(address)) {
			addresses.add(address);
		}
		return true;
    }

    public Boolean addCount (Integer cnt) {
    	count = count + cnt;
    	return true;
    }

    /**
     * Returns the live set, so changes made by the caller change this contact.
     */
    public Set<String> getAddresses () {
		return addresses;
	}

    public Integer getCount() {
		return count;
	}

    public String getName() {
		return name;
	}

    public Boolean setName(String newName) {
		this.name = newName;
		return true;
	}
}
