/*
 * Wheel adapter that lists fonts by name and renders each row in the typeface of that font's first
 * style. getItem reuses or inflates a row, fills its text through getItemText, applies the
 * typeface and fixes the row height at 30 density-independent pixels. Indexes outside the array
 * give null from both getItemText and getItem.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui.dialog.add_text;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class FontSelectAdapter extends ArrayWheelAdapter<AddTextDialogFragment.FontItem> {
    private Context mContext;
    private AddTextDialogFragment.FontItem[] items;

    public FontSelectAdapter(Context context, AddTextDialogFragment.FontItem[] items) {
    	super(context, items);
    	
        mContext = context;
        // Kept for the bounds checks and typeface lookups below, which read this array instead of
        // the superclass copy.
        this.items = items;
        setTextSize(22);
    }

    @Override
    public CharSequence getItemText(int index) {
        if (index >= 0 && index < items.length) {
        	return items[index].getName();
        }
        // Out-of-range index: getItem checks the range itself, and a text view that does get null
        // falls back to an empty string.
        return null;
    }
    
    public int getItemsCount() {
        return items.length;
    }
    
    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index >= 0 && index < getItemsCount()) {
            if (convertView == null) {
                convertView = getView(itemResourceId, parent);
            }
            TextView textView = getTextView(convertView, itemTextResourceId);
            if (textView != null) {
                CharSequence text = getItemText(index);
                if (text == null) {
                    text = "";
                }
                textView.setText(text);

                // configureTextView is applied only to the library's default text-view row, not to
                // custom row layouts.
                if (itemResourceId == TEXT_VIEW_ITEM_RESOURCE) {
                	configureTextView(textView);
                }
                
                // Requires every FontItem to have at least one style and the first one to be a
                // StyleItem; otherwise this throws.
                textView.setTypeface(((AddTextDialogFragment.StyleItem) items[index].getStyles().get(0)).getTf());
            }
            
            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            // The pixel height is 30 times density, truncated: density 1.5 gives 45 px and density
            // 2.0 gives 60 px.
            convertView.setLayoutParams(new ViewGroup.LayoutParams(
            		ViewGroup.LayoutParams.MATCH_PARENT, (int)(30 * metrics.density)));
            
            return convertView;
        }
        return null;
    }
}
