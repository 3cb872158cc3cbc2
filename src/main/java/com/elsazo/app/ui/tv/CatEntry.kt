package com.elsazo.app.ui.tv

/**
 * As a data class, equality compares all four fields, including a null group.
 */
private data class CatEntry(val name: String, val count: Int, val group: String?, val isAll: Boolean)
