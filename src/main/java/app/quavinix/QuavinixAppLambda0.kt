/*
 * Binds a tab click to quavinixTabClick as a no-argument function, capturing the current tab, the
 * target tab and ten MutableState holders for menus, sheets, banners and tab history.
 */
package app.quavinix

import androidx.compose.runtime.MutableState

/**
 * tab and targetTab are fixed for each instance, so a click for a different pair of tabs needs a
 * new instance.
 */
internal class QuavinixAppLambda0(
    private val tab: MainTab,
    private val targetTab: MainTab,
    private val menuOpen: MutableState<*>,
    private val searchOpen: MutableState<*>,
    private val filters: MutableState<*>,
    private val sortMenu: MutableState<*>,
    private val cart: MutableState<*>,
    private val toast: MutableState<*>,
    private val banner: MutableState<*>,
    private val sheetOpen: MutableState<*>,
    private val pendingTab: MutableState<*>,
    private val lastTab: MutableState<*>
) : Function0<Any?> {
    override fun invoke(): Any {
        // The MutableState holders let quavinixTabClick change shared screen state each time this
        // is invoked.
        return quavinixTabClick(tab, targetTab, menuOpen, searchOpen, filters, sortMenu, cart, toast, banner, sheetOpen, pendingTab, lastTab)
    }
}
