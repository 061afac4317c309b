/*
 * Holds one name, a set of addresses in which duplicates collapse, and a running total that
 * addCount raises.
 */
package org.norsavia.isms2droid

internal class Contact {
    var name: String? = null
    private var count: Int = 0

    val addresses: MutableSet<String> = HashSet()

    fun addAddress(address: String): Boolean {
        addresses.add(address)
        return true
    }

    fun addCount(count: Int): Boolean {
        this.count += count
        return true
    }

    fun getCount(): Int {
        return count
    }
}
