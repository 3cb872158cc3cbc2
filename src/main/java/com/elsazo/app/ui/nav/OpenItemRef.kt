package com.elsazo.app.ui.nav

import androidx.navigation.NavHostController
import com.elsazo.app.data.api.Item

// Item click handler bound to the given nav controller.
private class OpenItemRef(private val nav: NavHostController) : (Item) -> Unit {
    /**
     * Forwards every clicked item to openItem with the bound controller.
     */
    override fun invoke(p0: Item) {
        openItem(nav, p0)
    }
}
