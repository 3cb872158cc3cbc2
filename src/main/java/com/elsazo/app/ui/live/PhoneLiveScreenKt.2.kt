package com.elsazo.app.ui.live

import androidx.compose.runtime.MutableState
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.api.Channel

private fun readFavourite(isFav: MutableState<Boolean>): Boolean = isFav.value
private fun writeFavourite(isFav: MutableState<Boolean>, value: Boolean) { isFav.value = value }

/**
 * Ajoute (ou retire si déjà favori) la chaîne des favoris, met à jour l'état
 * puis notifie le parent via [onFavChanged].
 */
private fun toggleFavourite(
    channel: Channel,
    onFavChanged: () -> Unit,
    isFav: MutableState<Boolean>,
) {
    // isFav takes the value returned by toggle rather than negating its own current value.
    val nowFav = ServiceLocator.favorites.toggle(channel.id)
    writeFavourite(isFav, nowFav)
    // The parent is notified only after isFav holds that value.
    onFavChanged()
}
