package com.jalvibex.library.contracts.extensions

/**
 * Cronet network capture extension.
 */
interface CronetCapture : Extension
