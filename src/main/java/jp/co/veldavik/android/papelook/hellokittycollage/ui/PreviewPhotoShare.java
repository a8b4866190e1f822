package jp.co.veldavik.android.papelook.hellokittycollage.ui;

import java.io.File;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;

/**
 * Shows the JPEG the preview wrote (extra {@link PreviewPhotoActivity#PATH_FILE}) and hands it,
 * with the typed message, to the apps that take image/jpeg.
 */
public class PreviewPhotoShare extends BaseActivity implements OnClickListener {

	private String mPathFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_photo_share);
		mPathFile = getIntent().getStringExtra(PreviewPhotoActivity.PATH_FILE);
		((ImageView) findViewById(R.id.imgView)).setImageBitmap(BitmapFactory.decodeFile(mPathFile));
		findViewById(R.id.rl_btn_other_sns).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType(PreviewPhotoActivity.TYPE_SHARE);
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mPathFile)));
		shareIntent.putExtra(Intent.EXTRA_TEXT, ((EditText) findViewById(R.id.etShareMessage)).getText().toString());
		startActivity(Intent.createChooser(shareIntent, getString(R.string.tvStr_Share)));
	}
}
