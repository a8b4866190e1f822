package jp.co.veldavik.android.papelook.hellokittycollage.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorlatix.multitouch.controller.ImageItem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.config.Define;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.AndroidCustomGalleryActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.CustomGalleryAlbumActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.view.PhotoView;
import jp.co.veldavik.android.papelook.hellokittycollage.newcropimage.CropImageActivity2;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.NewEditPhotoActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPickTest {

	private static void photoButton(NewEditPhotoActivity editor) {
		((ViewGroup) editor.findViewById(R.id.llMenuLayout)).getChildAt(0).performClick();
	}

	@Test
	public void galleryMultiSelectAddsTwoPhotos() throws Exception {
		Photos.returningUser();
		String a = Photos.take("Camera", "a.png");
		String b = Photos.take("Camera", "b.png");
		Photos.take("Screenshots", "c.png");
		NewEditPhotoActivity editor = Photos.blankEditor();

		photoButton(editor);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1); // albums
		IntentForResult toAlbums = Photos.startedForResult(editor, CustomGalleryAlbumActivity.class);
		Activity albums = Start.start(toAlbums.intent);
		ListView lv = albums.findViewById(R.id.lv_album);
		Start.waitFor(() -> lv.getChildCount() == 2);
		assertEquals("Camera (2)", ((TextView) lv.getChildAt(0).findViewById(R.id.tvAlbumName)).getText().toString());
		lv.performItemClick(lv.getChildAt(0), 0, 0);

		IntentForResult toGrid = Photos.startedForResult(albums, AndroidCustomGalleryActivity.class);
		Activity grid = Start.start(toGrid.intent);
		GridView gv = grid.findViewById(R.id.PhoneImageGrid);
		Start.waitFor(() -> gv.getChildCount() == 2);
		gv.getChildAt(0).findViewById(0).performClick();
		gv.getChildAt(1).findViewById(1).performClick();
		Start.tap(grid.getWindow().getDecorView(), grid.getString(R.string.gallery_btn_select));
		shadowOf(albums).receiveResult(toGrid.intent, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
		assertEquals(List.of(b, a), shadowOf(albums).getResultIntent().getStringArrayListExtra("gallery_list_path"));
		shadowOf(editor).receiveResult(toAlbums.intent, shadowOf(albums).getResultCode(), shadowOf(albums).getResultIntent());

		PhotoView photoView = editor.findViewById(R.id.photoView);
		Start.waitFor(() -> photoView.getNumberPhoto() == 2);
	}

	@Test
	public void theEleventhPhotoIsRefusedWithTheLimitMessage() throws Exception {
		Photos.returningUser();
		ArrayList<String> paths = new ArrayList<String>();
		for (int i = 0; i < 11; i++) {
			paths.add(Photos.take("Camera", i + ".png"));
		}
		NewEditPhotoActivity editor = Photos.blankEditor();
		PhotoView photoView = editor.findViewById(R.id.photoView);
		photoButton(editor);
		Photos.pickFromAlbums(editor, paths.subList(0, 9));
		Start.waitFor(() -> photoView.getNumberPhoto() == 9);

		photoButton(editor);
		Photos.pickFromAlbums(editor, paths.subList(9, 11));
		String limit = editor.getString(R.string.larger_than_max, Define.NUMBER_IMAGE_ADD_MAX);
		Start.waitFor(() -> limit.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertEquals(10, photoView.getNumberPhoto());
	}

	@Test
	public void clippingAPhotoFreehandKeepsWhatTheOutlineHolds() throws Exception {
		Photos.returningUser();
		NewEditPhotoActivity editor = Photos.blankEditor();
		PhotoView photoView = editor.findViewById(R.id.photoView);
		photoButton(editor);
		Photos.pickFromAlbums(editor, List.of(Photos.take("Camera", "a.png")));
		Start.waitFor(() -> photoView.getNumberPhoto() == 1);
		ImageItem photo = (ImageItem) photoView.getmImages().get(0);

		// tap the photo, then the edit bar's clip button
		photoView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, photo.getCenterX(), photo.getCenterY(), 0));
		photoView.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, photo.getCenterX(), photo.getCenterY(), 0));
		View clipButton = editor.findViewById(R.id.bar_crop);
		Start.waitFor(() -> clipButton.isShown());
		clipButton.performClick();
		IntentForResult toClip = Photos.startedForResult(editor, CropImageActivity2.class);
		Activity clip = Start.start(toClip.intent);
		View painter = clip.findViewById(R.id.sourceImageView);
		Start.waitFor(() -> painter.getWidth() > 0);
		// a finger draws a right triangle over the photo: its corner at top left
		painter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
		painter.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 120, 20, 0));
		painter.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 20, 100, 0));
		painter.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 20, 100, 0));
		clip.findViewById(R.id.doneButton).performClick();
		Start.waitFor(() -> clip.isFinishing());
		shadowOf(editor).receiveResult(toClip.intent, shadowOf(clip).getResultCode(), shadowOf(clip).getResultIntent());

		Start.waitFor(() -> photoView.getmImages().get(0) != photo);
		Bitmap clipped = ((BitmapDrawable) ((ImageItem) photoView.getmImages().get(0)).getmDrawable()).getBitmap();
		assertEquals(Color.BLUE, clipped.getPixel(clipped.getWidth() / 4, clipped.getHeight() / 8));
		assertEquals(Color.TRANSPARENT, clipped.getPixel(clipped.getWidth() - 1, clipped.getHeight() - 1));
	}
}
