/*
 * Spinner whose touches open a searchable list dialog instead of the usual dropdown: onTouch
 * consumes every event and shows the dialog on ACTION_UP, and the dialog calls back onSelected and
 * onSelectedText. Adapters must be attached with setAdapters, which gives the spinner its display
 * adapter and the dialog its search adapter, while setAdapter does nothing. The last search text
 * is kept here and handed to the dialog each time it opens.
 */
package com.mivatec.shootassist.SearchableSpinner;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import unnamed.SearchableListDialog;

public class SearchableSpinner extends Spinner implements View.OnTouchListener, SearchableListDialog.ItemSelectionCallback {
    public SearchableListDialog searchDialog;
    public SpinnerAdapter adapter;
    private Context context;
    private String searchText = "";
    private SpinnerAdapter searchAdapter;

    public SearchableSpinner(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public SearchableSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    /**
     * Linear scan comparing each item with equals, so items must be non-null; e.g. items A, B, C
     * and o equal to B give 1, and an absent o gives -1.
     */
    public static int indexOf(Adapter a, Object o) {
        int n = a.getCount();
        for (int i = 0; i < n; i++) {
            if (a.getItem(i).equals(o)) return i;
        }
        return -1;
    }

    private void init() {
        searchDialog = SearchableListDialog.newInstance();
        searchDialog.listener = this;
        setOnTouchListener(this);
    }

    public final void setAdapters(SpinnerAdapter adapter, SpinnerAdapter searchAdapter) {
        this.searchAdapter = searchAdapter;
        this.adapter = adapter;
        super.setAdapter(adapter);
        this.searchDialog.adapter = searchAdapter;
    }

    @Override
    public final void onSelected(Object object) {
        // The object comes from the dialog's list but is looked up in the display adapter, so both
        // adapters must hold equal items.
        if (object != null) setSelection(indexOf(adapter, object));
    }

    @Override
    public final void onSelectedText(String text) {
        searchText = text;
    }

    @Override
    public Object getSelectedItem() {
        return super.getSelectedItem();
    }

    @Override
    public int getSelectedItemPosition() {
        return super.getSelectedItemPosition();
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        //noop - don't use!
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While the dialog is attached, touches are swallowed so a second tap cannot show it
        // twice.
        if (searchDialog.isAdded()) return true;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            searchDialog.searchText = searchText;
            searchDialog.selectedPosition = getSelectedItemPosition();
            // Requires the view's context to unwrap to an Activity, whose fragment manager hosts
            // the dialog.
            searchDialog.show(getActivity().getFragmentManager(), "TAG");
        }
        return true;
    }

    // Unwraps the context until the hosting activity is found.
    private Activity getActivity() {
        Context context = this.context;
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
