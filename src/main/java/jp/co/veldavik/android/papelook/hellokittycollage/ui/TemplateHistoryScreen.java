package jp.co.veldavik.android.papelook.hellokittycollage.ui;

import java.util.ArrayList;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.view.RoundedImageView;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableTemplateFile;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.NewEditPhotoActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DecodeImageUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

/**
 * History tab of the template screen: the templates used before, newest first, two a row in the
 * template container; a tap opens the editor with that template.
 */
public class TemplateHistoryScreen implements OnClickListener {

	private ArrayList<TableTemplateFile> mTemplates;
	/** The template grid's cell: half the screen less margins, TEMP_ASPECT_RATIO tall. */
	private LinearLayout.LayoutParams mCellParams;

	public void attach() {
		TemplateScreenActivity activity = TemplateScreenActivity.getInstance();
		mTemplates = TableTemplateFile.getAllTemplatesByTime(SessionData.getReadableDb());
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		int width = (int) (dm.widthPixels - 30 * dm.density) / 2;
		int margin = (int) (5 * dm.density);
		mCellParams = new LinearLayout.LayoutParams(width, (int) (width * TemplateScreenActivity.TEMP_ASPECT_RATIO));
		mCellParams.setMargins(margin, margin * 2, margin, margin * 2);

		LinearLayout list = new LinearLayout(activity);
		list.setOrientation(LinearLayout.VERTICAL);
		if (mTemplates.isEmpty()) {
			TextView tvEmpty = new TextView(activity);
			tvEmpty.setText(R.string.not_use_temp);
			list.addView(tvEmpty);
		}
		LayoutInflater inflater = LayoutInflater.from(activity);
		for (int i = 0; i < mTemplates.size(); i += 2) {
			View row = inflater.inflate(R.layout.template_category_row, list, false);
			showTemplate((ImageView) row.findViewById(R.id.imageView1), i);
			showTemplate((ImageView) row.findViewById(R.id.imageView2), i + 1);
			list.addView(row);
		}
		ScrollView scrollView = new ScrollView(activity);
		scrollView.addView(list);
		activity.getContainerLayout().removeAllViews();
		activity.getContainerLayout().addView(scrollView);
	}

	private void showTemplate(ImageView imageView, int index) {
		imageView.setLayoutParams(mCellParams);
		if (index >= mTemplates.size()) {
			imageView.setVisibility(View.INVISIBLE);
			return;
		}
		((RoundedImageView) imageView).setCornerRadius(10);
		imageView.setImageBitmap(DecodeImageUtil.decodeBlobToBitmap(mTemplates.get(index).getPreviewBytes()));
		imageView.setTag(index);
		imageView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		TemplateScreenActivity activity = TemplateScreenActivity.getInstance();
		Intent intent = new Intent(activity, NewEditPhotoActivity.class);
		intent.putExtra(TemplateScreenActivity.USE_TEMPLATE_KEY, true);
		intent.putExtra(TemplateScreenActivity.TEMPLATE_ID_KEY, mTemplates.get((Integer) v.getTag()).getId());
		activity.startActivity(intent);
	}
}
