/*
 * Shows a grid of the external-storage images that sit in one folder, named by the "album_name"
 * intent extra, and lets the user tick some of them. onCreate queries MediaStore, and a background
 * task walks the cursor from last to first, keeping each path whose parent folder name matches.
 * Only afterwards does it attach ImageAdapter. mPathList and mThumbSelection are parallel lists
 * indexed by grid position. numberPhoto counts the ticks and is capped by
 * Define.NUMBER_IMAGE_ADD_ONCE, or by 1 when NewEditPhotoActivity.mIsTemplatePhotoPress is set.
 * onBtnSelectClick returns the ticked paths under "gallery_list_path" with RESULT_OK.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.StaleDataException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.config.Define;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.NewEditPhotoActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DialogUtil;

public class AndroidCustomGalleryActivity extends BaseActivity {

    /**
     * One flag per entry of mPathList at the same index; both lists are appended together, so
     * their sizes stay equal.
     */
    private final ArrayList<Boolean> mThumbSelection = new ArrayList<Boolean>();
    private final ArrayList<String> mPathList = new ArrayList<String>();
    private ImageAdapter imageAdapter;
    private TextView mTvCountImage;

    /**
     * Number of currently ticked thumbnails, mirrored into mTvCountImage after every tap.
     */
    private int numberPhoto = 0;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gallerymain);

        //if open template, hide the image count
        if (NewEditPhotoActivity.mIsTemplatePhotoPress) {
            ((RelativeLayout) findViewById(R.id.rlCountImage)).setVisibility(View.INVISIBLE);
        }

        mTvCountImage = (TextView) findViewById(R.id.tvCountImage);
        mTvCountImage.setText(numberPhoto + "");
        final String albumName = getIntent().getStringExtra("album_name");
        final GridView imagegrid = (GridView) findViewById(R.id.PhoneImageGrid);
        String[] projection = {
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.Media._ID
        };
        // managedQuery ties the cursor to the activity, which may close it; for that reason the
        // background loop checks isClosed and catches StaleDataException.
        final Cursor imageCursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media._ID);

        new AsyncTask<Void, Bitmap, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Walks from the highest position of the _ID-ascending cursor, so the newest
                    // images come first in the grid.
                    for (int i = imageCursor.getCount() - 1; i >= 0; i--) {
                        if (imageCursor.isClosed()) {
                            break;
                        }
                        imageCursor.moveToPosition(i);
                        int dataColumnIndex = imageCursor.getColumnIndex(MediaStore.Images.Media.DATA);

                        String path = imageCursor.getString(dataColumnIndex);
                        String currentAlbum = getAlbumName(path);
                        // Folder names are compared exactly, case included, against the extra
                        // built by the same folder-name rule on the album screen.
                        if (currentAlbum.equals(albumName)) {
                            mPathList.add(path);
                            mThumbSelection.add(false);

                        }
                    }
                } catch (StaleDataException e) {
                    e.printStackTrace();
                }
                return null;
            }

            protected void onPostExecute(Void result) {
                // The adapter is created only after the loop ends, so the grid never reads the
                // lists while the background thread is still filling them.
                imageAdapter = new ImageAdapter();
                imagegrid.setAdapter(imageAdapter);
            }
        }.execute();

    }

    @Override
    protected void onPause() {
        ALog.i("onPause", "gallery");
        super.onPause();
    }

    @Override
    protected void onStop() {
        ALog.i("onStop", "gallery");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        ALog.i("onDestroy", "gallery");
        super.onDestroy();
    }

    /**
     * Returns the name of the directory that directly contains the file. Example:
     * "/sdcard/DCIM/a.jpg" gives "DCIM". A path with no slash, or with only one, such as "/a.jpg"
     * or "dir/a.jpg", gives "Default".
     */
    private String getAlbumName(String path) {
        String result = "Default";
        if (path.contains("/")) {
            String cut = path.substring(0, path.lastIndexOf("/"));
            if (cut.contains("/")) {
                result = cut.substring(cut.lastIndexOf("/") + 1);
            }
        }
        return result;
    }

    public class ImageAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        public ImageAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return mPathList.size();
        }

        public Object getItem(int position) {
            return mPathList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Three square cells per row after 4 pixels of spacing; on a 1080-pixel-wide screen
            // each cell is 358 pixels.
            final int itemWidth = (int) ((metrics.widthPixels - 4) / 3);

            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.galleryitem, null);
                holder.imageview = (ImageView) convertView.findViewById(R.id.thumbImage);
                convertView.setTag(holder);
                // Layout params are set only on first inflation; recycled views keep the size they
                // were given then.
                holder.imageview.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, itemWidth));

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The view id carries the grid position, so the click handler finds its index with
            // getId; a recycled view gets its new position here.
            holder.imageview.setId(position);

            holder.imageview.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ImageView imageView = (ImageView) v;
                    int id = v.getId();

                    // Unticking removes the border overlay and frees one slot of the limit.
                    if (mThumbSelection.get(id)) {
                        imageView.setImageResource(android.R.color.transparent);
                        mThumbSelection.set(id, false);
                        numberPhoto--;

                    } else {
                        int limite = Define.NUMBER_IMAGE_ADD_ONCE;
                        //when open by template, select = 1
                        if (NewEditPhotoActivity.mIsTemplatePhotoPress) {
                            limite = 1;
                        }
                        // At the limit a further tick is refused. The warning dialog appears only
                        // outside template mode, so in template mode, with a limit of 1, tapping a
                        // second image does nothing.
                        if (numberPhoto == (limite)) {
                            if (!NewEditPhotoActivity.mIsTemplatePhotoPress) {
                                DialogUtil.showDialog(
                                        AndroidCustomGalleryActivity.this,
                                        getString(R.string.title_larger_than),
                                        getString(R.string.larger_than),
                                        new DialogUtil.DialogOnClickListener() {
                                            @Override
                                            public void onOKButtonOnClick() {

                                            }
                                        });
                            }

                        } else {
                            imageView.setImageResource(R.drawable.shape_border);
                            mThumbSelection.set(id, true);
                            numberPhoto++;
                        }
                    }
                    mTvCountImage.setText(numberPhoto + "");
                }
            });

            // Clears the background so a recycled cell does not show the previous image until the
            // new load completes.
            holder.imageview.setBackgroundDrawable(null);
            String local = "file://";
            String path = local + mPathList.get(position);
            final ViewHolder h = holder;

            // The loaded bitmap becomes the view's background, while the foreground image stays
            // the selection overlay, either the border or transparent.
            ImageLoader.getInstance().displayImage(path, holder.imageview, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String arg0, View arg1) {

                }

                @Override
                public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {

                }

                @Override
                public void onLoadingCancelled(String arg0, View arg1) {

                }

                @SuppressLint("NewApi")
                @SuppressWarnings("deprecation")
                @Override
                public void onLoadingComplete(String path, View arg1, Bitmap buff) {
                    try {
                        // Re-reads the selection for the captured position, because it may have
                        // changed while the image was loading.
                        if (mThumbSelection.get(position)) {
                            h.imageview.setImageResource(R.drawable.shape_border);
                        } else {
                            h.imageview.setImageResource(android.R.color.transparent);
                        }

                        // square center crop of the loaded image
                        Bitmap mScaleBitmap = null;
                        // Cropping to the shorter side gives a square; for example, a 300x400
                        // bitmap becomes 300x300.
                        if (buff.getHeight() > buff.getWidth()) {
                            mScaleBitmap = ThumbnailUtils.extractThumbnail(buff, buff.getWidth(), buff.getWidth());
                        } else {
                            mScaleBitmap = ThumbnailUtils.extractThumbnail(buff, buff.getHeight(), buff.getHeight());
                        }

                        // setBackground exists only from API 16, so older devices use
                        // setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            h.imageview.setBackgroundDrawable(new BitmapDrawable(getResources(), mScaleBitmap));
                        } else {
                            h.imageview.setBackground(new BitmapDrawable(getResources(), mScaleBitmap));
                        }

                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }


            });

            // Guards against a position beyond the selection list before reading its flag.
            if (mThumbSelection.size() > position) {
                if (mThumbSelection.get(position)) {
                    holder.imageview.setImageResource(R.drawable.shape_border);
                } else {
                    holder.imageview.setImageResource(android.R.color.transparent);
                }
            }

            return convertView;
        }

    }

    /**
     * Caches the cell's ImageView in the recycled view's tag, so findViewById runs only on first
     * inflation.
     */
    class ViewHolder {
        ImageView imageview;
    }

    @Override
    public void onBtnBackClick(View view) {
        finish();
    }

    public void onBtnSelectClick(View view) {
        // Collects the ticked paths in grid order, which is newest first.
        int totalCount = mThumbSelection.size();
        int checkedCount = 0;
        String path = "";
        ArrayList<String> mListPath = new ArrayList<String>();
        for (int i = 0; i < totalCount; i++) {
            // check if this pos checked or not
            if (mThumbSelection.get(i)) {
                checkedCount++;
                path += mPathList.get(i) + "|";
                mListPath.add(mPathList.get(i));
            }
        }

        // With nothing ticked the screen stays open and only a toast is shown.
        if (checkedCount == 0) {
            Toast.makeText(getApplicationContext(), "Please select at least one image", Toast.LENGTH_LONG).show();
        } else {
            Intent result = new Intent();
            result.putStringArrayListExtra("gallery_list_path", mListPath);
            setResult(RESULT_OK, result);
            finish();
        }
    }
}
