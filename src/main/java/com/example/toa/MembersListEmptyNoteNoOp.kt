/*
 * Supplies a no-argument callback object whose invoke does nothing.
 */
package com.example.toa

internal object MembersListEmptyNoteNoOp : () -> Unit {
    override fun invoke() {}
}
