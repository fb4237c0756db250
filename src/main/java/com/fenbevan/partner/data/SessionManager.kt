/*
 * Process-wide holder for a nullable partner login, readable and writable from anywhere.
 */
package com.fenbevan.partner.data

object SessionManager {
    /**
     * Starts as null in each new process; nothing here persists it.
     */
    var currentPartnerLogin: String? = null
}
