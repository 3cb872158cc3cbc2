package com.elsazo.app.ui.tv

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Holds one item's label, icon, focus, selection and enabled state, plus its action. These are
 * passed to tvHomeScreenLambda15 on every invoke.
 */
class TvHomeScreenKtExternalSyntheticLambda15(
    @JvmField val label: String,
    @JvmField val icon: ImageVector,
    @JvmField val isFocused: Boolean,
    @JvmField val isSelected: Boolean,
    @JvmField val isEnabled: Boolean,
    @JvmField val modifier: Modifier,
    @JvmField val action: Function0<*>,
    @JvmField val changed: Int,
    @JvmField val defaultFlags: Int,
) : Function2<Any?, Any?, Any?> {

    /**
     * The arguments must be a Composer and an Int. Any other type throws ClassCastException.
     */
    override fun invoke(composer: Any?, changedArg: Any?): Any? =
        tvHomeScreenLambda15(label, icon, isFocused, isSelected, isEnabled, modifier, action, changed, defaultFlags, composer as Composer, changedArg as Int)
}
