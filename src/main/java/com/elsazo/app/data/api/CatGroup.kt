/*
 * Pairs a catalog group name with its item count.
 */
package com.elsazo.app.data.api

data class CatGroup(
    val name: String = "",
    val count: Int = 0
)
