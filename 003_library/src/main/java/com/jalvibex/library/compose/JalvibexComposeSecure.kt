/*
 * Marks a composable's own semantics node with the JalvibexSecure key; the value is Unit, so only
 * the key's presence carries meaning.
 */
package com.jalvibex.library.compose

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics

val JalvibexSecureKey: SemanticsPropertyKey<Unit> = SemanticsPropertyKey("JalvibexSecure")

var SemanticsPropertyReceiver.jalvibexSecure: Unit
    get() {
        throw IllegalStateException("SemanticsPropertyReceiver.jalvibexSecure is write-only")
    }
    set(value) {
        set(JalvibexSecureKey, value)
    }

/**
 * mergeDescendants is false, so the mark stays on this node without merging child semantics into
 * it.
 */
fun Modifier.jalvibexSecure(): Modifier = semantics(mergeDescendants = false) { jalvibexSecure = Unit }
