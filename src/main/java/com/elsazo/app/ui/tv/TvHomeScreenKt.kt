package com.elsazo.app.ui.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import com.elsazo.app.ui.home.HomeViewModel

// Focus and scale state accessors used by MenuTile, and the restart wrappers that
// re-invoke the screen's composables on recomposition.

private fun menuTileFocused(focused: MutableState<Boolean>): Boolean = focused.value

/**
 * Writing value invalidates every scope that read it, so each focus change recomposes those
 * readers.
 */
private fun menuTileSetFocused(focused: MutableState<Boolean>, value: Boolean) { focused.value = value }

/**
 * When called during composition, this read subscribes the calling scope, so each scale change
 * recomposes it.
 */
private fun menuTileScale(scale: State<Float>): Float = scale.value

@Composable
private fun carouselLabelBody(text: String) {
    CarouselLabel(text)
}

@Composable
private fun homeContentBody(
    vm: HomeViewModel,
    onOpenSection: (Section) -> Unit,
    onLogout: () -> Unit,
) {
    HomeContent(vm, onOpenSection, onLogout)
}

@Composable
private fun homeLayoutFiveBody(
    tiles: List<Section>,
    welcomeMsg: String,
    vence: String,
    firstFocus: FocusRequester,
    onOpenSection: (Section) -> Unit,
    onLogout: () -> Unit,
) {
    // welcomeMsg and vence are both String and passed by position, as in the other four layout
    // wrappers; a reordered layout signature would swap them without a compile error.
    HomeLayoutFive(tiles, welcomeMsg, vence, firstFocus, onOpenSection, onLogout)
}

@Composable
private fun homeLayoutFourBody(
    tiles: List<Section>,
    welcomeMsg: String,
    vence: String,
    firstFocus: FocusRequester,
    onOpenSection: (Section) -> Unit,
    onLogout: () -> Unit,
) {
    HomeLayoutFour(tiles, welcomeMsg, vence, firstFocus, onOpenSection, onLogout)
}

@Composable
private fun homeLayoutOneBody(
    tiles: List<Section>,
    welcomeMsg: String,
    vence: String,
    firstFocus: FocusRequester,
    onOpenSection: (Section) -> Unit,
    onLogout: () -> Unit,
) {
    HomeLayoutOne(tiles, welcomeMsg, vence, firstFocus, onOpenSection, onLogout)
}

@Composable
private fun homeLayoutThreeBody(
    tiles: List<Section>,
    welcomeMsg: String,
    vence: String,
    firstFocus: FocusRequester,
    onOpenSection: (Section) -> Unit,
    onLogout: () -> Unit,
) {
    HomeLayoutThree(tiles, welcomeMsg, vence, firstFocus, onOpenSection, onLogout)
}

@Composable
private fun homeLayoutTwoBody(
    tiles: List<Section>,
    welcomeMsg: String,
    vence: String,
    firstFocus: FocusRequester,
    onOpenSection: (Section) -> Unit,
    onLogout: () -> Unit,
) {
    HomeLayoutTwo(tiles, welcomeMsg, vence, firstFocus, onOpenSection, onLogout)
}

@Composable
private fun menuTileBody(
    label: String,
    icon: ImageVector,
    live: Boolean,
    pin: Boolean,
    big: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // live, pin and big are all Boolean and positional, so a reordered MenuTile signature would
    // still compile with the flags mixed up.
    MenuTile(label, icon, live, pin, big, modifier, onClick)
}

@Composable
private fun sideItemBody(
    label: String,
    icon: ImageVector,
    live: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    SideItem(label, icon, live, modifier, onClick)
}

@Composable
private fun tileCarouselBody(
    tiles: List<Section>,
    firstFocus: FocusRequester,
    onOpenSection: (Section) -> Unit,
    onLogout: () -> Unit,
    big: Boolean,
) {
    TileCarousel(tiles, firstFocus, onOpenSection, onLogout, big)
}

@Composable
private fun tvHomeScreenBody(
    onOpenSection: (Section) -> Unit,
    onLogout: () -> Unit,
    vm: HomeViewModel,
) {
    // TvHomeScreen takes vm last while HomeContent takes it first; keep each call in its callee's
    // order.
    TvHomeScreen(onOpenSection, onLogout, vm)
}
