/*
 * Handles a tap on a row of SearchableListDialog's list: it records the position, hands the item
 * at that position to the dialog's callback, and closes the dialog.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

final class ItemClickListener implements AdapterView.OnItemClickListener {
    final SearchableListDialog owner;

    ItemClickListener(SearchableListDialog searchableListDialog) {
        this.owner = searchableListDialog;
    }

    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        this.owner.selectedPosition = position;
        // The item is read from the owner's unwrapped adapter, and the list's wrapper passes
        // positions through unchanged, so the two agree.
        Object item = this.owner.adapter.getItem(position);
        // getItem returns null for a position past the filtered list. In that case no selection is
        // reported, but the dialog still closes.
        if (item != null) {
            this.owner.listener.onSelected(item);
        }
        this.owner.getDialog().dismiss();
    }
}
