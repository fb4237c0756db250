/*
 * Holds one page of service centers, with the total and the limit and offset.
 */
package com.fenbevan.partner.data.model

data class ServiceCenterListResponse(
    val total: Int,
    val limit: Int,
    val offset: Int,
    val items: List<ServiceCenter>
)
