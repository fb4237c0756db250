/*
 * Holds one pending push target, or null, as observable shared state.
 */
package com.fenbevan.partner

import kotlinx.coroutines.flow.MutableStateFlow

object PushNavigation {

    val pending = MutableStateFlow<PushTarget?>(null);

}
