package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mivatec.shootassist.R;

import java.util.ArrayList;

/**
 * Lists RankedName entries (bullet bases) by their label, in the given row layout and, for a
 * spinner, in dropDownLayoutId. The list is held by reference, so owners refill it in place and
 * call notifyDataSetChanged.
 */
public final class RankedNameAdapter extends BaseAdapter
{
    private Context context;
    private ArrayList<RankedName> items;
    private int itemLayoutId;
    public int dropDownLayoutId;

    public RankedNameAdapter(Context context, int itemLayoutId, ArrayList<RankedName> items)
    {
        this.context = context;
        this.itemLayoutId = itemLayoutId;
        this.dropDownLayoutId = itemLayoutId;
        this.items = items;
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
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        return inflateRow(itemLayoutId, position, parent);
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        return inflateRow(dropDownLayoutId, position, parent);
    }

    // The context must be an Activity, as in the other adapters of this package.
    private View inflateRow(int layoutId, int position, ViewGroup parent)
    {
        View view = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
        TextView textView = view.findViewById(R.id.textView);
        textView.setText(items.get(position).label);
        return view;
    }
}
