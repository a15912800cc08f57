package com.jalvibex.library.contracts.extensions

/**
 * The type that `JalvibexKtor3` reports through `type`.
 */
interface Ktor3Capture : Extension {
}
