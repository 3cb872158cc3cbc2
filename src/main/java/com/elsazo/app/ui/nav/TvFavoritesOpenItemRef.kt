/*
 * Function object that opens an item through openItem with the held controller.
 */
package com.elsazo.app.ui.nav

import androidx.navigation.NavHostController
import com.elsazo.app.data.api.Item

class TvFavoritesOpenItemRef(private val nav: NavHostController) : (Item) -> Unit {
    override fun invoke(it: Item) = openItem(nav, it)
}
