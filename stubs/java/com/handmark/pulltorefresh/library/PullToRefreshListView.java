// Small replacement for the pull-to-refresh library's PullToRefreshListView: a ListView (with one empty header
// row, so item positions start at 1) whose pull past the end refreshes, showing a spinner below the last row meanwhile.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {
	private ProgressBar mSpinner;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		ListView listView = new ListView(context);
		listView.addHeaderView(new View(context), null, false);
		FrameLayout footer = new FrameLayout(context);
		mSpinner = new ProgressBar(context);
		mSpinner.setVisibility(View.GONE);
		footer.addView(mSpinner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		listView.addFooterView(footer, null, false);
		return listView;
	}

	@Override
	protected void onRefreshing(boolean refreshing) {
		mSpinner.setVisibility(refreshing ? View.VISIBLE : View.GONE);
		if (refreshing) {
			getRefreshableView().setSelection(getRefreshableView().getCount() - 1);
		}
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}
}
