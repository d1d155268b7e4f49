/*
 * Spinner adapter over a list of NameIndexPair items that shows each name with a marker chosen by
 * the item's index field. The closed spinner uses the fixed item layout, and the open list uses
 * dropDownLayoutId, which the caller must set before the list opens. Both kinds of view are
 * inflated anew on every call through the context cast to Activity, so the context must be an
 * Activity.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.mivatec.shootassist.R;

import java.util.ArrayList;

public final class PrefixedSpinnerAdapter extends BaseAdapter implements Filterable
{
    int textColor = Color.BLACK;
    private Context context;
    /**
     * Stored by reference, so changes the caller makes to this list change the count and contents
     * the adapter reports.
     */
    private ArrayList<NameIndexPair> items;
    public int dropDownLayoutId;
    private int itemLayoutId;
    private BallisticModel appSettings = BallisticModel.getInstance(null);;

    public PrefixedSpinnerAdapter(Context context, ArrayList<NameIndexPair> items)
    {
        this.context = context;
        this.items = items;
        this.itemLayoutId = R.layout.spinner_item;

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // Resolves the theme attribute to its final value, following references because of the
        // true flag, and keeps its data in textColor.
        theme.resolveAttribute(R.attr.SpinnerTextColor2, typedValue, true);
        textColor = typedValue.data;
    }

    @Override
    public final int getCount()
    {
        return items.size();
    }

    @Override
    public final Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position)
    {
        // The position doubles as the id, so ids follow positions rather than staying with items
        // when the list changes.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View view = inflater.inflate(itemLayoutId, parent, false);
        TextView textView = view.findViewById(R.id.textView);
        NameIndexPair item = items.get(position);
        // Index 0, 1 and 3 get the prefixes "[*]", "[+]" and "[#]"; index 2 and any other value
        // show the bare name.
        if (item.index == 0)
        {
            textView.setText("[*]" + items.get(position).name);
        }
        else if (item.index == 1)
        {
            textView.setText("[+]" + items.get(position).name);
        }
        else if (item.index == 3)
        {
            textView.setText("[#]" + items.get(position).name);
        }
        else
        {
            textView.setText(items.get(position).name);
        }
        return textView;
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        // dropDownLayoutId starts at 0, which names no layout, so it must be assigned before any
        // drop-down view is built.
        View dropDownView = inflater.inflate(dropDownLayoutId, parent, false);
        TextView textView = dropDownView.findViewById(R.id.textView);
        NameIndexPair item = items.get(position);
        if (item.index == 0)
        {
            textView.setText("[*]" + items.get(position).name);
        }
        else if (item.index == 1)
        {
            textView.setText("[+]" + items.get(position).name);
        }
        else if (item.index == 3)
        {
            textView.setText("[#]" + items.get(position).name);
        }
        else
        {
            textView.setText(items.get(position).name);
        }
        return textView;
    }

    @Override
    public final Filter getFilter()
    {
        return null;
    }

}
