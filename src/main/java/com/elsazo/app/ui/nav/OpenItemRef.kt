/*
 * Wraps a NavHostController as an (Item) -> Unit function that forwards each item to openItem.
 */
package com.elsazo.app.ui.nav

import androidx.navigation.NavHostController
import com.elsazo.app.data.api.Item

class OpenItemRef(private val nav: NavHostController) : (Item) -> Unit {
    override fun invoke(it: Item) = openItem(nav, it)
}
