/*
 * Supplies spinner and drop-down rows for a list of named, ranked entries and narrows them with a
 * text filter. The constructor keeps the full list and points visibleItems at it. The Filter
 * builds a new sublist, and publishResults swaps it into visibleItems, which getCount, getItem and
 * both view methods read. Each row shows the name with a prefix chosen from the entry's rank. The
 * context must be an Activity, because rows are inflated through its layout inflater.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.mivatec.shootassist.R;

import java.util.ArrayList;

public final class ReticleAdapter extends BaseAdapter implements Filterable {
    /**
     * Layout used by getDropDownView. SearchableListDialog shows its rows through that method, so
     * this layout is what its list displays.
     */
    int dropDownResource;
    int textColor = Color.BLACK;
    private Context context;
    Filter filter;
    private BallisticModel app;
    private ArrayList<NameRankPair> items;
    private int itemLayout;

    /**
     * The subset currently shown. It starts as the same list object as items and is replaced, not
     * edited, by each filter result.
     */
    private ArrayList<NameRankPair> visibleItems;

    public ReticleAdapter(Context context, ArrayList<NameRankPair> items) {
        this.app = BallisticModel.getInstance(null);
        this.context = context;
        this.items = items;
        this.visibleItems = this.items;
        this.itemLayout = R.layout.spinner_item;
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.SpinnerTextColor2, value, true);
        this.textColor = value.data;
        this.filter = new Filter() {
            // Only builds results; the list in use is swapped later in publishResults.
            protected final FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                ArrayList<NameRankPair> filteredItems = new ArrayList();
                int nItems;
                // A null term, which SearchTextWatcher sends for an empty search box, yields every
                // item.
                if (charSequence == null || ReticleAdapter.this.items == null) {
                    // If no filter term specified, assign all items
                    filterResults.values = ReticleAdapter.this.items;
                    nItems = ReticleAdapter.this.items.size();
                } else {
                    // Filter items
                    int nResults = ReticleAdapter.this.items.size();
                    for (int i=0; i < nResults; i++) {
                        NameRankPair item = ReticleAdapter.this.items.get(i);
                        // Only the name is lowercased, so the term must already be lowercase to
                        // match regardless of case; SearchTextWatcher lowercases it. For example,
                        // the term "mil" matches a name "MIL-2".
                        if (item.name.toLowerCase().contains(charSequence.toString())) {
                            filteredItems.add(item);
                        }
                    }
                    filterResults.values = filteredItems;
                    nItems = filteredItems.size();
                }
                filterResults.count = nItems;
                return filterResults;
            }

            protected final void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // If items are retrieved, shows them to user
                ReticleAdapter.this.visibleItems = (ArrayList) filterResults.values;
                // With no matches, observers are told the data is invalid rather than changed.
                // visibleItems is then an empty list, and getCount returns 0.
                if (filterResults.count > 0) {
                    ReticleAdapter.this.notifyDataSetChanged();
                    return;
                }
                // No matches: invalidate the data set
                ReticleAdapter.this.notifyDataSetInvalidated();
            }
        };
    }

    public final int getCount() {
        // Overrides the getCount() to correctly display visible (filtered) items
        return this.visibleItems.size();
    }

    /**
     * Inflates a fresh row on each call and ignores the recycled view. Rank 0 puts "[*]" before
     * the name, rank 1 puts "[+]", and any other rank shows the bare name; for example, rank 1
     * "Dot" shows "[+]Dot".
     */
    public final View getDropDownView(int i, View view, ViewGroup viewGroup) {
        TextView filterTextView = (TextView) ((Activity) this.context).getLayoutInflater().inflate(this.dropDownResource, viewGroup, false)
                .findViewById(R.id.textView);
        filterTextView
                .setText(
                        this.visibleItems.get(i).rank == 0 ?
                                String.format("%s%s", "[*]", this.visibleItems.get(i).name)
                                : this.visibleItems.get(i).rank == 1 ?
                                "[+]" + this.visibleItems.get(i).name
                                : this.visibleItems.get(i).name
        );
        return filterTextView;
    }

    public final Filter getFilter() {
        return this.filter;
    }

    public final Object getItem(int i) {
        // A position past the visible list gives null instead of throwing; ItemClickListener
        // checks for this.
        if (i < this.visibleItems.size()) {
            return this.visibleItems.get(i);
        }
        return null;
    }

    public final long getItemId(int i) {
        // The id is the position within the current filtered list, so an id does not name the same
        // entry after the filter changes.
        return (long) i;
    }

    /**
     * Uses the same prefix rule as getDropDownView, but inflates the spinner_item layout chosen in
     * the constructor.
     */
    public final View getView(int i, View view, ViewGroup viewGroup) {
        TextView filterTextView = (TextView) ((Activity) this.context).getLayoutInflater().inflate(this.itemLayout, viewGroup, false)
                .findViewById(R.id.textView);
        filterTextView
                .setText(
                        this.visibleItems.get(i).rank == 0 ?
                                "[*]"+this.visibleItems.get(i).name
                                :
                        this.visibleItems.get(i).rank == 1 ?
                                "[+]"+this.visibleItems.get(i).name:
                                this.visibleItems.get(i).name
        );
        return filterTextView;
    }
}
