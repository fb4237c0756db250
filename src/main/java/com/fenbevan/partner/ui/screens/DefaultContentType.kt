/*
 * Gives every partner a null content type and ignores the partner itself.
 */
package com.fenbevan.partner.ui.screens

import com.fenbevan.partner.data.model.Partner

object DefaultContentType : (Partner) -> Nothing? {
    override fun invoke(item: Partner): Nothing? = null
}
