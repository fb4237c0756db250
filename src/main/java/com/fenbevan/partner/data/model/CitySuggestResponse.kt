/*
 * Wraps the city suggestions returned as a plain list of strings.
 */
package com.fenbevan.partner.data.model

data class CitySuggestResponse(
    val suggestions: List<String>,
)
