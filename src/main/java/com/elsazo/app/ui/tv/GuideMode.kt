package com.elsazo.app.ui.tv

/** Modo de la guía: categorías o canales. */
private enum class GuideMode { CATEGORIES, CHANNELS }
