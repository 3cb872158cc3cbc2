package com.elsazo.app.ui.player

class PlayerMenuIndexedContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
  /**
   * Every item gets a null content type; the index is still bounds-checked.
   */
  override fun invoke(index: Int): Any? {
    items[index]
    return null
  }
}
