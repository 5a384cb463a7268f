/*
 * Adapts a span function that takes an index and an item into the grid's span lambda, looking up
 * the item by index in the list.
 */
package az.uda.cloud

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class GalleryItemSpan<T>(
    private val span: LazyGridItemSpanScope.(Int, T) -> GridItemSpan,
    private val items: List<T>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return this.span(scope, index, this.items[index])
    }
}
