/*
 * Supplies spinner rows for a list of Ammunition. getView builds a two-line entry: vendor and
 * name, then a smaller line with diameter, weight, ballistic coefficient and drag function.
 * getDropDownView builds a single line. The caller sets selectedIndex and zeroIndex, which are
 * matched against each item's sourceId to colour the chosen entry and to prefix the zeroed one
 * with [0].
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.mivatec.shootassist.R;

import java.util.ArrayList;

public final class ItemListAdapter extends BaseAdapter implements Filterable {
	private Context context;
	private int itemLayoutId;
	private int dropDownLayoutId;
	private ArrayList<Ammunition> items;
	private BallisticModel settings = BallisticModel.getInstance(null);
	
	public int selectedIndex;
	public int zeroIndex;
	int highlightColor = Color.RED;
	
	public ItemListAdapter(Context context, ArrayList<Ammunition> items) {
		this.context = context;
		this.items = items;
		this.itemLayoutId = R.layout.bullet_list_item;
		this.dropDownLayoutId = R.layout.bullet_list_item;
		TypedValue tv = new TypedValue();
		// The highlight colour is the raw value of the theme's SpinnerTextColor2 attribute. The
		// context must be an Activity, because both view methods cast it to inflate rows.
		context.getTheme().resolveAttribute(R.attr.SpinnerTextColor2,
				tv, true);
		highlightColor = tv.data;
	}

	public final Ammunition itemAt(int index) {
		return items.get(index);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Filter getFilter() {
		return null;
	}

	@Override
	public Object getItem(int index) {
		return itemAt(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		// A new row is inflated on every call, and convertView is not reused.
		View view = ((Activity) this.context).getLayoutInflater().inflate(
				this.itemLayoutId, parent, false);
		TextView textView = (TextView) view.findViewById(R.id.textView);

		final Ammunition item = items.get(index);

		// Diameter is stored in millimetres and shown in inches
		String diameterText = Units.paddedFormat.format(
				item.diameter / 25.399999618530273);
		String unitName = Units.massUnitName(context, item.weightUnits);
		SpannableStringBuilder srb = new SpannableStringBuilder();
		
		// Matching is by sourceId rather than list position, so the markers follow the item if the
		// list order changes.
		if( item.sourceId == zeroIndex ){
			srb.append( "[0] " );
		}  
		
		srb.append( String.format( "%s %s\n", item.vendor, item.name) );
		
		int start = srb.length();
		// With drag type 3 the drag function is marked with # inside the parentheses; otherwise
		// the two branches are identical.
		if( item.dragFuncType == 3  ){
			String bulletText = String.format( "%s, %s%s, %s (#%s)",
					diameterText,
					Units.formatMassUnit(item.weight, item.weightUnits),
					unitName,
					Double.toString(item.ballisticCoefficient),
					item.dragFunc);
			srb.append(bulletText);
		}
		else{
			String bulletText = String.format( "%s, %s%s, %s (%s)",
					diameterText,
					Units.formatMassUnit(item.weight, item.weightUnits),
					unitName,
					Double.toString(item.ballisticCoefficient),
					item.dragFunc);	
			srb.append(bulletText);
		}
		
		int finish = srb.length();
		
		// Only the second line, from start to finish, is drawn at 85% size. Flag 33 is
		// Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text added at either edge does not take on the
		// span.
		RelativeSizeSpan rss = new RelativeSizeSpan((float) 0.85);
		srb.setSpan(rss, start, finish, 33);
		
		textView.setText(srb);

		// Highlight the selected item
		if (item.sourceId == selectedIndex) {
			// The colour is set only for the selected item, and the others keep the layout's
			// colour.
			textView.setTextColor(highlightColor);
		} 

		// The TextView itself is returned rather than the inflated root view.
		return textView;
	}

	@Override
	public final View getDropDownView(int position, View convertView,
			ViewGroup parent) {

		View view = ((Activity) this.context).getLayoutInflater().inflate(
				this.dropDownLayoutId, parent, false);
		TextView textView = (TextView) view.findViewById(R.id.textView);

		final Ammunition item = items.get(position);

		String diameterText = Units.paddedFormat.format(
				item.diameter / 25.399999618530273);

		String text = String.format("%s %s ( %s, %s )", item.vendor,
					item.name, diameterText, item.dragFunc);
		
		
		textView.setText(text);
		
		// For the zeroed item the text is set twice, and this second call replaces it with the
		// prefixed version.
		if( item.sourceId == zeroIndex ){
			textView.setText("[0] " + text);
		} 
		
		if (item.sourceId == selectedIndex) {
			textView.setTextColor(highlightColor);
		}

		return textView;
	}

}
