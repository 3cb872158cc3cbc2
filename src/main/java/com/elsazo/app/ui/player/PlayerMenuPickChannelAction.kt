package com.elsazo.app.ui.player

internal class PlayerMenuPickChannelAction(
    private val onPickChannel: (Int) -> Unit,
    private val item: SpotlightSwitchItem,
) : () -> Unit {
  override fun invoke() {
    // Sends only the item's id to onPickChannel.
    onPickChannel(item.id)
  }
}
