/*
 * List adapter for the font styles of one font. Each row shows the style name in that style's
 * typeface at 20 sp. The row whose name equals the string given to setFontStyleSelected gets a
 * check icon and a highlighted background. Rows are recycled, and both branches of the selection
 * test restyle them.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui.dialog.add_text;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.veldavik.android.papelook.hellokittycollage.R;

public class FontStyleAdapter extends ArrayAdapter<AddTextDialogFragment.FontStyle> {
    private Context mContext;
    /**
     * This is the same list handed to super, and getItem and getView index into it directly.
     */
    private ArrayList<AddTextDialogFragment.FontStyle> mFontStyles;
    private int mResourceItem;
    /**
     * Null until setFontStyleSelected runs; because matching uses equals on the style name, a null
     * value leaves every row unchecked.
     */
    private String mFontStyleSelected;

    public FontStyleAdapter(Context context, int textViewResourceId,
                           ArrayList<AddTextDialogFragment.FontStyle> fontStyles) {
        super(context, textViewResourceId, fontStyles);
        this.mFontStyles = fontStyles;
        this.mResourceItem = textViewResourceId;
        this.mContext = context;
    }

    @Override
    public AddTextDialogFragment.FontStyle getItem(int position) {
        return mFontStyles.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // Requires the context to be an Activity; any other Context makes this cast throw.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(mResourceItem, parent, false);
        }
        AddTextDialogFragment.FontStyle fontStyle = mFontStyles.get(position);
        TextView title = (TextView) row.findViewById(R.id.tvFontStyleName);
        title.setText(fontStyle.getName());
        title.setTypeface(fontStyle.getStyle().getTf());
        title.setTextSize(20);
        ImageView ivChecked = (ImageView) row.findViewById(R.id.ivChecked);
        // Both branches set the icon and the background, because a recycled row would otherwise
        // keep the check mark of the row it last showed.
        if(fontStyle.getName().equals(mFontStyleSelected)) {
        	ivChecked.setVisibility(View.VISIBLE);
        	row.setBackgroundResource(R.drawable.edit_font_bg_item_selected);
        } else {
        	ivChecked.setVisibility(View.INVISIBLE);
        	row.setBackgroundResource(R.drawable.edit_font_bg_item);
        }
        
        return row;
    }
    
    /**
     * Stores the name only; rows already on screen change once the list redraws, for example after
     * notifyDataSetChanged.
     */
    public void setFontStyleSelected(String styleSelected) {
    	this.mFontStyleSelected = styleSelected;
    }
}
