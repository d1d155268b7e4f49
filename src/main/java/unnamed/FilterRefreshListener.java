/*
 * Completion callback for the search-term filter call in SearchTextWatcher; it holds the watcher
 * and does nothing when filtering finishes.
 */
package unnamed;

import android.widget.Filter;

final class FilterRefreshListener implements Filter.FilterListener {
    final SearchTextWatcher watcher;

    FilterRefreshListener(SearchTextWatcher searchTextWatcher) {
        this.watcher = searchTextWatcher;
    }

    public final void onFilterComplete(int i) {
    }
}
