package jp.co.veldavik.android.papelook.hellokittycollage.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;

/**
 * Home menu: legal notice, terms, privacy policy (web page) and the copyright line. The notice and
 * the terms open as pages of this screen, chosen by the extra PAGE.
 */
public class HomeMenuActivity extends BaseActivity implements OnItemClickListener {

	public static final String PAGE = "page";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int page = getIntent().getIntExtra(PAGE, R.layout.activity_home_menu);
		setContentView(page);
		if (page != R.layout.activity_home_menu) {
			return;
		}
		ListView lvHomeMenu = (ListView) findViewById(R.id.lvHomeMenu);
		lvHomeMenu.setAdapter(new ArrayAdapter<String>(this, R.layout.home_menu_item_list, new String[] {
				getString(R.string.home_menu_law), getString(R.string.term_title),
				getString(R.string.home_menu_privacy_policy), getString(R.string.copyright) }));
		lvHomeMenu.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (position) {
		case 0:
			startActivity(new Intent(this, HomeMenuActivity.class).putExtra(PAGE, R.layout.activity_home_menu_law));
			break;
		case 1:
			startActivity(new Intent(this, HomeMenuActivity.class).putExtra(PAGE, R.layout.activity_home_menu_term));
			break;
		case 2:
			startActivity(new Intent(this, WebViewActivity.class).putExtra(WebViewActivity.WebViewExtraKey.URL,
					getString(R.string.home_menu_privacy_policy_url)));
			break;
		default:
			// The copyright row is the notice itself.
			break;
		}
	}
}
