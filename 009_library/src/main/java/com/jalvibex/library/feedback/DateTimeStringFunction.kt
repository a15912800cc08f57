package com.jalvibex.library.feedback

/**
 * Function type for formatting timestamps into date/time strings.
 */
typealias DateTimeStringFunction = (Long) -> String

/**
 * Reference to the default date/time formatter.
 */
internal val defaultDateTimeFormatter: DateTimeStringFunction = MessageComposables::getDateTimeString
