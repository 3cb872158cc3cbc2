/*
 * Defines an enum with exactly two content kinds: MOVIES and SERIES.
 */
package com.elsazo.app.data

enum class ContentKind { MOVIES, SERIES }
