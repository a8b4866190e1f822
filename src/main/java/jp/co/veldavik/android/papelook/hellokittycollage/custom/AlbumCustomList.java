/*
 * Adapts a list of TableAlbum rows to list rows that show each album's name, its photo count and a
 * preview thumbnail. Every getView call inflates a fresh row and starts its own AsyncTask. That
 * task reads the preview bytes and the file count from the readable database obtained through
 * SessionData, decodes the preview at a reduced sample size and scales it to a quarter of the
 * screen width. onPostExecute then fills in the row on the UI thread. The constructor casts the
 * context to Activity, so the adapter only works with an Activity context.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.custom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableAlbum;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableFile;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

public class AlbumCustomList extends BaseAdapter {
    Context mContext;
    ArrayList<TableAlbum> mItems;
    /**
     * Display size is read once at construction; only the width is used, to size the thumbnails.
     */
    int mScreenW, mScreenH;

    public AlbumCustomList(Context c, ArrayList<TableAlbum> list) {
        super();
        mContext = c;
        mItems = list;
        mScreenW = ((Activity) mContext).getWindowManager().getDefaultDisplay().getWidth();
        mScreenH = ((Activity) mContext).getWindowManager().getDefaultDisplay().getHeight();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
        // convertView is ignored, so each call inflates a new row and starts a new database and
        // decoding task.
        View rowView = inflater.inflate(R.layout.album_screen_list, null);

        final TextView tvAlbumName = (TextView) rowView.findViewById(R.id.tv_AlbumScreen_Name);
        final ImageView ivAlbumPreview = (ImageView) rowView.findViewById(R.id.iv_Album_Preview);
        final TableAlbum album = mItems.get(position);
        new AsyncTask<String, String, String>() {
            byte[] preview = null;
            Bitmap scaleBitmap;
            int numPhotos = 0;

            @Override
            protected String doInBackground(String... params) {
                preview = album.getPreviewBytes(SessionData.getReadableDb());
                numPhotos = TableFile.getNumberOfFileInAlbum(SessionData.getReadableDb(), album.getId());
                // decode bitmap
                Bitmap bitmap = null;
                if (preview != null) {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    // First pass reads only the image bounds, so the sample size can be chosen
                    // without allocating the full bitmap.
                    o.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(preview, 0, preview.length, o);
                    int scaleW = o.outWidth;
                    int scaleH = o.outHeight;
                    int scale = 1;
                    // Halves width, then height, and doubles the sample size only when both halves
                    // stay above 128. Width is tested first, so a break on width leaves height
                    // unhalved. Example: a 1024x768 preview gives width 512 and height 384, so
                    // scale becomes 2. Next, 256 and 192 give scale 4. Then width 128 breaks, and
                    // the image decodes at about 256x192.
                    while (true) { // check width and height
                        scaleW /= 2;
                        if (scaleW <= 128) break;
                        scaleH /= 2;
                        if (scaleH <= 128) break;
                        scale *= 2;
                    }
                    BitmapFactory.Options o2 = new BitmapFactory.Options();
                    o2.inSampleSize = scale;
                    try {
                        bitmap = BitmapFactory.decodeByteArray(preview, 0, preview.length, o2);
                        if (bitmap != null) {
                            // Keeps the aspect ratio at a fixed width of screen/4. Example: a
                            // 256x192 decode on a 720-pixel-wide screen gives newW 180, ratio 0.75
                            // and newH 135.
                            float scaleRatio = (float) bitmap.getHeight() / bitmap.getWidth();
                            float newW = (mScreenW / 4.f);
                            float newH = (scaleRatio * newW);
                            scaleBitmap = Bitmap.createScaledBitmap(bitmap, (int) newW, (int) newH, true);
                        } else {
                            scaleBitmap = null;
                        }
                    } catch (OutOfMemoryError e) {
                        ALog.e("TAG", e.getMessage());
                    }

                }

                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on the UI thread after the background reads; the label is "name (count)".
                tvAlbumName.setText(album.getName() + " (" + Integer.toString(numPhotos) + ")");
                ivAlbumPreview.setImageBitmap(scaleBitmap);
            }
        }.execute();

        return rowView;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
