// Small replacement for the android-wheel library's ArrayWheelAdapter: makes the rows of a WheelView from an array,
// one text row per element (a TextView made in code unless itemResourceId names a layout).
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ArrayWheelAdapter<T> {
	/** itemResourceId meaning "a plain TextView made in code". */
	public static final int TEXT_VIEW_ITEM_RESOURCE = -1;

	/** Row layout, or TEXT_VIEW_ITEM_RESOURCE. */
	protected int itemResourceId = TEXT_VIEW_ITEM_RESOURCE;
	/** Id of the TextView inside the row layout; 0 when the row itself is the TextView. */
	protected int itemTextResourceId = 0;

	private final Context mContext;
	private final T[] mItems;
	private int mTextSize = 24;

	public ArrayWheelAdapter(Context context, T[] items) {
		mContext = context;
		mItems = items;
	}

	/** Text size of rows made in code, in sp. */
	public void setTextSize(int textSize) {
		mTextSize = textSize;
	}

	public CharSequence getItemText(int index) {
		if (index >= 0 && index < mItems.length) {
			return String.valueOf(mItems[index]);
		}
		return null;
	}

	public int getItemsCount() {
		return mItems.length;
	}

	/** The row for an index, or null when the index is out of range. */
	public View getItem(int index, View convertView, ViewGroup parent) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		if (convertView == null) {
			convertView = getView(itemResourceId, parent);
		}
		TextView textView = getTextView(convertView, itemTextResourceId);
		if (textView != null) {
			CharSequence text = getItemText(index);
			textView.setText(text == null ? "" : text);
			if (itemResourceId == TEXT_VIEW_ITEM_RESOURCE) {
				configureTextView(textView);
			}
		}
		return convertView;
	}

	/** Styles a row made in code: one centred line in the set size. */
	protected void configureTextView(TextView view) {
		view.setTextColor(Color.BLACK);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(mTextSize);
		view.setLines(1);
	}

	protected View getView(int resource, ViewGroup parent) {
		if (resource == TEXT_VIEW_ITEM_RESOURCE) {
			return new TextView(mContext);
		}
		return LayoutInflater.from(mContext).inflate(resource, parent, false);
	}

	protected TextView getTextView(View view, int textResource) {
		if (textResource == 0) {
			return view instanceof TextView ? (TextView) view : null;
		}
		return (TextView) view.findViewById(textResource);
	}
}
