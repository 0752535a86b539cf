/*
 * Adapts a key function over index and show into a key lookup by list index.
 */
package com.lorrolor.radio.ui

import com.lorrolor.networking.models.Show

class ShowItemKey(
        private val key: (Int, Show) -> Any,
        private val items: List<Show>
    ) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
