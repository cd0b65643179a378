/*
 * A shared no-argument callback object whose invoke does nothing at all.
 */
package com.example.toa

internal object MembersListPublicNoteNoOp : () -> Unit {
    override fun invoke() {}
}
