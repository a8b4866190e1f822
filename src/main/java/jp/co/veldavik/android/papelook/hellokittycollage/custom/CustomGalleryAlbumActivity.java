/*
 * Lists every folder that holds external-storage images, with an image count and a thumbnail,
 * sorted by name without regard to case. Tapping a folder opens AndroidCustomGalleryActivity for
 * it, and a RESULT_OK answer from that screen is passed straight back to this activity's caller.
 * onCreate fills three parallel lists, mAlbums, mCount and mThumbPathList, indexed by list
 * position, and AlbumAdapter reads them. Any exception while building them ends the activity with
 * result code 0.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.custom;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;

public class CustomGalleryAlbumActivity extends BaseActivity {
    /**
     * Request code for the folder screen; onActivityResult does not check it.
     */
    private final int GET_IMAGE_REQUEST_CODE = 11;
    private ArrayList<String> mAlbums = new ArrayList<String>();
    private ArrayList<Integer> mCount = new ArrayList<Integer>();
    private ArrayList<String> mThumbPathList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_album_activity);
        ListView lvAlbums = (ListView) findViewById(R.id.lv_album);

        try {
            String[] projection = {MediaStore.Images.ImageColumns.DATA, MediaStore.Images.Media._ID};

            Cursor imageCursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media._ID);

            ArrayList<String> albumAll = new ArrayList<String>();
            ArrayList<Integer> countAll = new ArrayList<Integer>();
            ArrayList<String> thumbPathAll = new ArrayList<String>();
            // If the managed cursor is already closed, the loop is skipped and the list stays
            // empty.
            if (imageCursor.isClosed() == false) {

                for (int i = imageCursor.getCount() - 1; i >= 0; i--) {

                    imageCursor.moveToPosition(i);
                    int dataColumnIndex = imageCursor.getColumnIndex(MediaStore.Images.Media.DATA);

                    String path = imageCursor.getString(dataColumnIndex);

                    String currentAlbum = getAlbumName(path);

                    // On a folder's first sighting, mAlbums and albumAll gain it at the same
                    // index, and countAll starts at 1. The thumbnail is this path, which, because
                    // the walk runs from the highest _ID, is the newest image in the folder.
                    // mCount gets a placeholder for each folder.
                    if (mAlbums.contains(currentAlbum) == false) {
                        mCount.add(0);
                        countAll.add(1);
                        mAlbums.add(currentAlbum);
                        albumAll.add(currentAlbum);
                        thumbPathAll.add(imageCursor.getString(dataColumnIndex));
                    } else {
                        // Before sorting, mAlbums, albumAll and countAll grow in step, so an index
                        // in mAlbums is also valid in countAll.
                        int index = mAlbums.indexOf(currentAlbum);
                        countAll.set(index, countAll.get(index) + 1);
                    }
                }

            }
            // Sorting reorders only mAlbums, so counts and thumbnails are looked up by name
            // through albumAll. Example: folders found as ["b", "A"] with counts [3, 1] give
            // mAlbums ["A", "b"] and mCount [1, 3].
            Collections.sort(mAlbums, String.CASE_INSENSITIVE_ORDER);
            for (String album : mAlbums) {
                mCount.set(mAlbums.indexOf(album), countAll.get(albumAll.indexOf(album)));
                mThumbPathList.add(thumbPathAll.get(albumAll.indexOf(album)));
            }

            AlbumAdapter mAdapter = new AlbumAdapter();
            lvAlbums.setAdapter(mAdapter);
            lvAlbums.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent i = new Intent(CustomGalleryAlbumActivity.this, AndroidCustomGalleryActivity.class);
                    i.putExtra("album_name", mAlbums.get(position));
                    startActivityForResult(i, GET_IMAGE_REQUEST_CODE);
                }
            });
        } catch (Exception e) {
            // Result code 0 is RESULT_CANCELED, so the caller sees a cancel with an empty intent.
            setResult(0, new Intent());
            finish();
            ALog.e("TAG", "ERROR = " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK answer with data is forwarded, and it closes this screen; any other
        // answer leaves the folder list open.
        if (resultCode == RESULT_OK && data != null) {
            Intent result = new Intent();
            result.putStringArrayListExtra("gallery_list_path", data.getStringArrayListExtra("gallery_list_path"));
            setResult(RESULT_OK, result);
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The folder name must be derived by the same rule as in AndroidCustomGalleryActivity, since
     * that screen matches the "album_name" extra with equals.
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

    @Override
    public void onBtnBackClick(View view) {
        finish();
    }

    class ViewHolder {
        TextView tvName;
        ImageView imageview;
    }

    public class AlbumAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public AlbumAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mAlbums.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the folder name.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.gallery_album_item_list, null);
                holder.imageview = (ImageView) convertView.findViewById(R.id.thumbImage);
                holder.tvName = (TextView) convertView.findViewById(R.id.tvAlbumName);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Clears the previous thumbnail so a recycled row does not show another folder's image
            // while the new one loads.
            holder.imageview.setImageBitmap(null);

            ImageLoader.getInstance().displayImage("file://" + mThumbPathList.get(position), holder.imageview);
            holder.tvName.setText(mAlbums.get(position) + " (" + mCount.get(position) + ")");

            return convertView;
        }

    }
}
