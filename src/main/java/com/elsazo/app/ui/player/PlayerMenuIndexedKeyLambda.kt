package com.elsazo.app.ui.player

class PlayerMenuIndexedKeyLambda(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
  /**
   * An out-of-range index throws; key receives both index and item.
   */
  override fun invoke(index: Int): Any = key(index, items[index])
}
