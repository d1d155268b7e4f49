/*
 * Completion callback for the clearing filter call in SearchTextWatcher; it holds the watcher and
 * does nothing when filtering finishes.
 */
package unnamed;

import android.widget.Filter;

final class FilterClearListener implements Filter.FilterListener {
    final SearchTextWatcher watcher;

    FilterClearListener(SearchTextWatcher searchTextWatcher) {
        this.watcher = searchTextWatcher;
    }

    public final void onFilterComplete(int i) {
    }
}
