package com.elsazo.app.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

internal class FavoriteFocusItem(
    private val firstFocus: FocusRequester,
    private val toggleFav: () -> Unit,
    private val isFav: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Here the favourite button itself takes firstFocus. It shows isFav.value and calls
        // toggleFav on click.
        FavButton(Modifier.focusRequester(firstFocus), isFav.value, toggleFav)
    }
}
