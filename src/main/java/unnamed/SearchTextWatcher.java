/*
 * Runs the owner's adapter filter on each edit of the search box and stores the text for the
 * dialog to report later.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Filterable;

final class SearchTextWatcher implements TextWatcher {
    final SearchableListDialog owner;

    SearchTextWatcher(SearchableListDialog searchableListDialog) {
        this.owner = searchableListDialog;
    }

    public final void afterTextChanged(Editable editable) {
    }

    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    /**
     * The adapter must implement Filterable. A non-empty term is lowercased to suit
     * ReticleAdapter's matching, while an empty box sends null, which brings back every item.
     */
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        owner.searchText = charSequence.toString();
        if (charSequence.length() > 0) {
            ((Filterable) owner.adapter).getFilter().filter(charSequence.toString().toLowerCase(), new FilterRefreshListener(this));
        } else {
            ((Filterable) owner.adapter).getFilter().filter(null, new FilterClearListener(this));
        }
    }
}
