/*
 * Binds a list of PaidItemInfo to list rows. Recycled row views are reused through a ViewHolder
 * stored as the view's tag. The row layout is chosen from SessionData.PRODUCT_TYPE when a row is
 * inflated. The expiration and price texts are derived from the item's sell type, and the image is
 * handed to FeaturedActivity's shared image loader with its shared display options. getView
 * tolerates a null list or an out-of-range position, but getCount and getItem require a non-null
 * list.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.buyproduct.customview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities.FeaturedActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

public class PaidItemListViewAdapter extends BaseAdapter {

	/** Member variables */
	Context						mContext;
	private List<PaidItemInfo>	mList;
	
	/**
	 * Caches the five child views found once per inflated row, so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		TextView ownerText;
		TextView productNameText;
		TextView expirationDateText;
		TextView priceText;
		ImageView imageView;
	}

	public PaidItemListViewAdapter(Context context, List<PaidItemInfo> list) {
		super();
		this.mContext = context;
		this.mList = list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// This empty placeholder, with all fields null, is used when the list is null or the
		// position is out of range.
		PaidItemInfo paid = new PaidItemInfo();
		if ( mList != null && mList.size() > position) {
			paid = mList.get(position);
		}
		
		LayoutInflater mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder viewHolder;
		
		if (convertView == null) {
			// The layout is chosen only when a row is first inflated. A recycled row keeps the
			// layout it was created with, even if the product type has changed since.
			if ( SessionData.PRODUCT_TYPE == "font" ) {
				convertView = mInflater.inflate(R.layout.paid_item_info_font, null);
			} else {
				convertView = mInflater.inflate(R.layout.paid_item_info, null);
			}

			viewHolder = new ViewHolder();
			viewHolder.ownerText = (TextView) convertView.findViewById(R.id.ownerText);
			viewHolder.productNameText = (TextView) convertView.findViewById(R.id.productNameText);
			viewHolder.expirationDateText = (TextView) convertView.findViewById(R.id.expirationDateText);
			viewHolder.priceText = (TextView) convertView.findViewById(R.id.priceTextView);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) convertView.getTag();
			// Clears the picture so a recycled row does not keep showing the previous item's
			// image.
			viewHolder.imageView.setImageDrawable(null);
		}
		
		String sell_type = paid.getSellType();
		ALog.i("Adapter",sell_type);

		viewHolder.ownerText.setText(paid.getOwner());
		viewHolder.productNameText.setText(paid.getProductName());
		
		String Expiration_date=mContext.getResources().getString(R.string.expiration_date);
		String forever=mContext.getResources().getString(R.string.forever);
		String days=mContext.getResources().getString(R.string.days);
		// No space is inserted before days. For an expiration date of "30", the text is the label,
		// a space, "30", then days. Sell types other than these four show no expiration
		// text.
		if("free".equals(sell_type) 
				|| "sell".equals(sell_type)) {
			viewHolder.expirationDateText.setText(Expiration_date + " " + paid.getExprirationDate() + days);
		} else if("free_forever".equals(sell_type) 
				|| "sell_forever".equals(sell_type)) {
			viewHolder.expirationDateText.setText(Expiration_date + " " + forever);
		} else {
			viewHolder.expirationDateText.setText("");
		}
		
		// A price is shown only for "sell" and "sell_forever". For those, a null price falls back
		// to the "paid" label. Every other sell type, including null, shows the "free" label.
		if(sell_type != null && (sell_type.equals("sell") || sell_type.equals("sell_forever"))) {
			if(paid.getPrice() != null) {
				viewHolder.priceText.setText(paid.getPrice());
			} else {
				viewHolder.priceText.setText(mContext.getResources().getString(R.string.paid));
			}
		} else {
			viewHolder.priceText.setText(mContext.getResources().getString(R.string.free));
		}

		FeaturedActivity.getImageLoader().displayImage(paid.getImageUrl(), viewHolder.imageView, FeaturedActivity.sOptions);

		return convertView;
	}

	@Override
	public int getCount() {
		// Throws if the list is null, unlike getView.
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position, so it is not stable if the list changes.
		return position;
	}
}
