package com.jalvibex.library.contracts.extensions

/**
 * Marker contract; JalvibexOkHttp reports this interface as its extension type.
 */
interface OkHttpCapture : Extension
