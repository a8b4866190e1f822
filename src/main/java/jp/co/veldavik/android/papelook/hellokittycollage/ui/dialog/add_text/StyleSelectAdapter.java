/*
 * Wheel adapter that lists style items by name at text size 20. Each row is drawn in that item's
 * own typeface and given a fixed 30-dip height. Indexes outside the array give null from both
 * getItemText and getItem.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui.dialog.add_text;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class StyleSelectAdapter extends ArrayWheelAdapter<AddTextDialogFragment.StyleItem> {
    private Context mContext;
    private AddTextDialogFragment.StyleItem[] items;

    public StyleSelectAdapter(Context context, AddTextDialogFragment.StyleItem[] items) {
    	super(context, items);
    	
        mContext = context;
        // Kept for the bounds checks and typeface lookups below, which read this array instead of
        // the superclass copy.
        this.items = items;
        setTextSize(20);
    }

    @Override
    public CharSequence getItemText(int index) {
        if (index >= 0 && index < items.length) {
        	return items[index].getName();
        }
        // Out-of-range index: getItem checks the range itself, and a text view that does get null
        // shows an empty string.
        return null;
    }
    
    public int getItemsCount() {
        return items.length;
    }
    
    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index >= 0 && index < getItemsCount()) {
            if (convertView == null) {
                // A recycled row is refilled in place; a new row is inflated only when none is
                // passed in.
                convertView = getView(itemResourceId, parent);
            }
            TextView textView = getTextView(convertView, itemTextResourceId);
            if (textView != null) {
                CharSequence text = getItemText(index);
                if (text == null) {
                    text = "";
                }
                textView.setText(text);

                // configureTextView applies only to the library's default text-view row, not to
                // custom row layouts.
                if (itemResourceId == TEXT_VIEW_ITEM_RESOURCE) {
                	configureTextView(textView);
                }
                
                textView.setTypeface(items[index].getTf());
            }
            
            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            // Height is 30 times density, truncated, so density 2.0 gives 60 px and density 1.5
            // gives 45 px.
            convertView.setLayoutParams(new ViewGroup.LayoutParams(
            		ViewGroup.LayoutParams.MATCH_PARENT, (int)(30 * metrics.density)));
            
            return convertView;
        }
        return null;
    }
}
