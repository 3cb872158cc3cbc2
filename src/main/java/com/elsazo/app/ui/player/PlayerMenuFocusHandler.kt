package com.elsazo.app.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class PlayerMenuFocusHandler(
    private val focused: MutableState<Boolean>,
    private val interactuo: MutableState<Int>,
) : (FocusState) -> Unit {
  override fun invoke(focusState: androidx.compose.ui.focus.FocusState) {
    focused.value = focusState.isFocused
    // Only focus gains count; losing focus changes focused but not interactuo.
    if (focusState.isFocused) interactuo.value += 1
  }
}
