package com.jalvibex.library.contracts.extensions

/**
 * Marker interface for the Ktor 2 network capture extension.
 */
interface Ktor2Capture : Extension
