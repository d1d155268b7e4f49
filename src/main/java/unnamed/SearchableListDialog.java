/*
 * A dialog fragment that lists a caller-supplied SpinnerAdapter under a search box. The caller
 * sets adapter and listener before the dialog is built. onCreateDialog wires SearchTextWatcher to
 * filter the adapter and ItemClickListener to report a tap through listener.onSelected and close
 * the dialog. When paused, it reports the typed text through onSelectedText and dismisses itself.
 * Only the listener and the selected position are saved in the bundle across recreation.
 */
package unnamed;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

import com.mivatec.shootassist.R;

import java.io.Serializable;

public final class SearchableListDialog extends DialogFragment {
    /**
     * Must be set before onCreateDialog, and it is not saved in the bundle. Filtering through
     * SearchTextWatcher also requires it to be Filterable.
     */
    public SpinnerAdapter adapter;
    public ItemSelectionCallback listener;
    /**
     * Row the list scrolls to when built; ItemClickListener updates it, and it is saved across
     * recreation.
     */
    public int selectedPosition = 0;
    /**
     * Last text typed, written by SearchTextWatcher, reported in onPause, and put back into the
     * box when the dialog is rebuilt.
     */
    public String searchText = "";
    Dialog dialog;
    View rootView;
    private ListView listView;
    private EditText searchEdit;

    /**
     * Attaches an empty arguments bundle; adapter and listener must then be assigned on the
     * returned fragment before it is shown.
     */
    public static SearchableListDialog newInstance() {
        SearchableListDialog fragment = new SearchableListDialog();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        int selectedItemPos;
        // On recreation, the listener and position come back from the keys written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            this.listener = (ItemSelectionCallback) savedInstanceState.getSerializable("item");
            selectedItemPos = (Integer) savedInstanceState.getSerializable("itemPos");
            this.selectedPosition = selectedItemPos;
        }
        this.rootView = inflater.inflate(R.layout.searchable_list_dialog, null);
        View root = this.rootView;
        this.searchEdit = root.findViewById(R.id.search);
        // The watcher is attached only after setText, so putting the saved text back does not
        // itself run the filter; selectAll lets the first keystroke replace that text.
        this.searchEdit.setText(this.searchText);
        EditText editText = this.searchEdit;
        editText.selectAll();
        EditText editText2 = this.searchEdit;
        editText2.addTextChangedListener(new SearchTextWatcher(this));
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.searchEdit.getWindowToken(), 0);
        this.listView = root.findViewById(R.id.listItems);
        // ListView needs a ListAdapter, so the SpinnerAdapter is wrapped, and rows then come from
        // the adapter's getDropDownView.
        this.listView.setAdapter(new SpinnerListAdapterWrapper(this.adapter));
        this.listView.setTextFilterEnabled(true);
        this.listView.setOnItemClickListener(new ItemClickListener(this));
        this.listView.setSelection(this.selectedPosition);
        this.dialog = new Dialog(getActivity(), R.style.CustomDialog);
        this.dialog.setContentView(this.rootView);
        // A transparent colour inset by 10 px on each side gives the window a see-through margin
        // around its content.
        ColorDrawable colorDrawable = new ColorDrawable(0);
        InsetDrawable insetDrawable = new InsetDrawable(colorDrawable, 10, 10, 10, 10);
        this.dialog.getWindow().setBackgroundDrawable(insetDrawable);
        this.dialog.setCanceledOnTouchOutside(true);
        return this.dialog;
    }

    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Soft input mode 2 is SOFT_INPUT_STATE_HIDDEN, which keeps the keyboard closed when the
        // window appears; getDialog already returns the dialog because onCreateDialog runs before
        // onCreateView.
        getDialog().getWindow().setSoftInputMode(2);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Any pause reports the current search text and closes the dialog, and listener must not be
     * null at that point.
     */
    public final void onPause() {
        super.onPause();
        this.listener.onSelectedText(this.searchText);
        dismiss();
    }

    public final void onSaveInstanceState(Bundle outState) {
        // The listener is stored as a Serializable, which ItemSelectionCallback extends, so
        // implementations must be serializable. The position is boxed to an Integer, which matches
        // the cast on restore.
        outState.putSerializable("item", this.listener);
        outState.putSerializable("itemPos", this.selectedPosition);
        super.onSaveInstanceState(outState);
    }

    /**
     * onSelected receives the tapped item, and onSelectedText receives the search text when the
     * dialog pauses.
     */
    public interface ItemSelectionCallback<T> extends Serializable {
        void onSelected(T item);
        void onSelectedText(String s);
    }

    /**
     * Adapts a SpinnerAdapter to ListAdapter. Each call tolerates a null wrapped adapter, giving
     * count 0, null views and id -1. The ListAdapter-only queries report every item as enabled
     * unless the wrapped adapter is itself a ListAdapter.
     */
    static final class SpinnerListAdapterWrapper implements ListAdapter, SpinnerAdapter {
        private SpinnerAdapter wrapped;
        private ListAdapter wrappedList;

        public SpinnerListAdapterWrapper(SpinnerAdapter spinnerAdapter) {
            this.wrapped = spinnerAdapter;
            if (spinnerAdapter instanceof ListAdapter) {
                this.wrappedList = (ListAdapter) spinnerAdapter;
            }

        }

        public final boolean areAllItemsEnabled() {
            ListAdapter listAdapter = this.wrappedList;
            return listAdapter != null ? listAdapter.areAllItemsEnabled() : true;
        }

        public final int getCount() {
            SpinnerAdapter spinnerAdapter = this.wrapped;
            return spinnerAdapter == null ? 0 : spinnerAdapter.getCount();
        }

        public final View getDropDownView(int position, View convertView, ViewGroup parent) {
            SpinnerAdapter spinnerAdapter = this.wrapped;
            return spinnerAdapter == null ? null : spinnerAdapter.getDropDownView(position, convertView, parent);
        }

        public final Object getItem(int position) {
            SpinnerAdapter spinnerAdapter = this.wrapped;
            return spinnerAdapter == null ? null : spinnerAdapter.getItem(position);
        }

        public final long getItemId(int position) {
            SpinnerAdapter spinnerAdapter = this.wrapped;
            return spinnerAdapter == null ? -1L : spinnerAdapter.getItemId(position);
        }

        public final int getItemViewType(int position) {
            return 0;
        }

        /**
         * List rows use the drop-down view, so a spinner adapter shows the same rows here as in
         * its drop-down.
         */
        public final View getView(int position, View convertView, ViewGroup parent) {
            return this.getDropDownView(position, convertView, parent);
        }

        /**
         * A single view type matches getItemViewType returning 0, so the list may recycle any row
         * for any position.
         */
        public final int getViewTypeCount() {
            return 1;
        }

        public final boolean hasStableIds() {
            SpinnerAdapter spinnerAdapter = this.wrapped;
            return spinnerAdapter != null && spinnerAdapter.hasStableIds();
        }

        public final boolean isEmpty() {
            return this.getCount() == 0;
        }

        public final boolean isEnabled(int position) {
            ListAdapter listAdapter = this.wrappedList;
            return listAdapter != null ? listAdapter.isEnabled(position) : true;
        }

        /**
         * Forwarding observers lets the notifications the wrapped adapter sends after each filter
         * pass refresh the ListView directly.
         */
        public final void registerDataSetObserver(DataSetObserver observer) {
            SpinnerAdapter spinnerAdapter = this.wrapped;
            if(spinnerAdapter != null) {
                spinnerAdapter.registerDataSetObserver(observer);
            }

        }

        public final void unregisterDataSetObserver(DataSetObserver observer) {
            SpinnerAdapter spinnerAdapter = this.wrapped;
            if(spinnerAdapter != null) {
                spinnerAdapter.unregisterDataSetObserver(observer);
            }

        }
    }
}
