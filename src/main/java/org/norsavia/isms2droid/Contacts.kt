/*
 * Merges entries by name: addContact takes any match out through getContact, adds the address and
 * count, and appends it again, so a repeated name keeps one entry.
 */
package org.norsavia.isms2droid

internal class Contacts : ArrayList<Contact?>() {

    fun addContact(name: String, number: String, count: Int): Boolean {
        val c = getContact(name)
        if (c != null && c.name == null)
            c.name = name
        c?.addAddress(number)
        c?.addCount(count)
        add(c)
        return true
    }

    /**
     * A found contact is removed from the list, so a caller has to add it back.
     */
    fun getContact(name: String): Contact? {
        var found = false
        var pos = 0
        var ret: Contact? = Contact()
        loop@ for (i in 0..size - 1) {
            if (get(i)?.name == name) {
                found = true
                pos = i
                break@loop
            }
        }

        if (found) {
            ret = get(pos)
            removeAt(pos)
        }
        return ret
    }
}
