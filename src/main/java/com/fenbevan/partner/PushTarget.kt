/*
 * Immutable value pairing a type string with an optional date string.
 */
package com.fenbevan.partner

data class PushTarget(val type: String, val date: String?)
