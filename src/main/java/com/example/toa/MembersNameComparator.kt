/*
 * Orders member ids by the display name nameOf resolves from names and fragment, compared in
 * lowercase so "Bob" and "bob" compare equal.
 */
package com.example.toa

class MembersNameComparator(
    private val names: Map<String, String>,
    private val fragment: RoomsFragment
) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val an = nameOf(names, fragment, a).lowercase()
        val bn = nameOf(names, fragment, b).lowercase()
        return compareValues(an, bn)
    }
}
