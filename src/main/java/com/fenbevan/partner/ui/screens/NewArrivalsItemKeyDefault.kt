/*
 * A function object that returns null for every item passed to it.
 */
package com.fenbevan.partner.ui.screens

object NewArrivalsItemKeyDefault : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
