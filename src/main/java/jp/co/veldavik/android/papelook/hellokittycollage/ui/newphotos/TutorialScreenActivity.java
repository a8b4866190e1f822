/*
 * Shows the tutorial either as the older static layout or, when the intent carries FROM_HOME set
 * to true, as a web page loaded from a string resource. In the web version, the back and forward
 * buttons are hidden while a page loads and shown afterwards only where the WebView's history
 * allows that move.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;

public class TutorialScreenActivity extends BaseActivity {

	/**
	 * Intent extra key; when it is absent or false, the old static layout is used.
	 */
	public static final String FROM_HOME = "from_home";
	/**
	 * Assigned only on the FROM_HOME path.
	 */
	private WebView mWvTips;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!getIntent().getBooleanExtra(FROM_HOME, false)) {
			setContentView(R.layout.tutorial_layout_old);
		} else {
			setContentView(R.layout.tutorial_layout);
			final ImageButton btnWebBack = (ImageButton) findViewById(R.id.btn_web_back);
			final ImageButton btnWebForward = (ImageButton) findViewById(R.id.btn_web_forward);
			
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
	                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			
			mWvTips = (WebView) findViewById(R.id.wv_tips);
			mWvTips.loadUrl(getResources().getString(R.string.url_tips));
			mWvTips.getSettings().setJavaScriptEnabled(true);
			mWvTips.getSettings().setBuiltInZoomControls(true);
			mWvTips.getSettings().setSupportZoom(true);
			mWvTips.getSettings().setUseWideViewPort(true);
			mWvTips.getSettings().setLoadWithOverviewMode(true);
			mWvTips.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					mWvTips.loadUrl(url);
					return true;
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// Both buttons stay hidden while a page loads, until onPageFinished can check
					// the history.
					btnWebBack.setVisibility(View.INVISIBLE);
					btnWebForward.setVisibility(View.INVISIBLE);
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					if (mWvTips.canGoBack()) {
						btnWebBack.setVisibility(View.VISIBLE);
					} else {
						btnWebBack.setVisibility(View.INVISIBLE);
					}

					if (mWvTips.canGoForward()) {
						btnWebForward.setVisibility(View.VISIBLE);
					} else {
						btnWebForward.setVisibility(View.INVISIBLE);
					}
					super.onPageFinished(view, url);
				}
			});
		}
	}

	@Override
	public void finish() {
		// Replaces the default exit with the two slide animation resources named here.
		super.finishWithoutAnimation();
		overridePendingTransition(R.anim.slice_in_left, R.anim.slice_out_right);
	}

	public void onClickTutorialClose(View v) {
		finish();
	}

	public void onBtnWebBackClick(View v) {
		mWvTips.goBack();
	}

	public void onBtnWebForwardClick(View v) {
		mWvTips.goForward();
	}
}
