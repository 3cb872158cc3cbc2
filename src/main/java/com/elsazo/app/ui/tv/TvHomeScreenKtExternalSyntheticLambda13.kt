package com.elsazo.app.ui.tv

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester

/**
 * Holds the captured arguments and passes them to tvHomeScreenLambda13 on each invoke.
 */
class TvHomeScreenKtExternalSyntheticLambda13(
    @JvmField val list: List<*>,
    @JvmField val focusRequester: FocusRequester,
    @JvmField val callback: Function1<*, *>,
    @JvmField val action: Function0<*>,
    @JvmField val flag: Boolean,
    @JvmField val changed: Int,
    @JvmField val defaultFlags: Int,
) : Function2<Any?, Any?, Any?> {

    /**
     * The arguments must be a Composer and an Int. Any other type throws ClassCastException.
     */
    override fun invoke(composer: Any?, changedArg: Any?): Any? =
        tvHomeScreenLambda13(list, focusRequester, callback, action, flag, changed, defaultFlags, composer as Composer, changedArg as Int)
}
