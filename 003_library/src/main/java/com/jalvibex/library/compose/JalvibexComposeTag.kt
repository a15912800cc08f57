/*
 * Defines a write-only jalvibexTag semantics property and a Modifier that attaches a string tag to
 * a composable's semantics node.
 */
package com.jalvibex.library.compose

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics

val JalvibexTagKey: SemanticsPropertyKey<String> = SemanticsPropertyKey("JalvibexTag")

/**
 * Write-only like jalvibexSecure, so reading throws. The value is stored under JalvibexTagKey.
 */
var SemanticsPropertyReceiver.jalvibexTag: String
    get() {
        throw IllegalStateException("SemanticsPropertyReceiver.jalvibexTag is write-only")
    }
    set(value) {
        set(JalvibexTagKey, value)
    }

/**
 * Each call adds a semantics modifier with mergeDescendants false, so the tag is stored on this
 * node and child semantics are not merged into it.
 */
fun Modifier.jalvibexTag(tag: String): Modifier = semantics(mergeDescendants = false) { jalvibexTag = tag }
