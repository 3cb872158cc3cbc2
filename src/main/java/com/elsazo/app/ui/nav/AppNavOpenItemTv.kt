/*
 * A TV-side item click handler that passes each item and the controller to openItem.
 */
package com.elsazo.app.ui.nav

import androidx.navigation.NavHostController
import com.elsazo.app.data.api.Item

internal class AppNavOpenItemTv(private val nav: NavHostController) : (Item) -> Unit {
    override fun invoke(item: Item) = openItem(nav, item)
}
