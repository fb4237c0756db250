/*
 * Wraps SubscriptionAdminRequest records in a single items list.
 */
package com.fenbevan.partner.data.model

data class SubscriptionAdminList(val items: List<SubscriptionAdminRequest>)
