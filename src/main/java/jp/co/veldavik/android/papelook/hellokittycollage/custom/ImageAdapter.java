package jp.co.veldavik.android.papelook.hellokittycollage.custom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemProduct;

/**
 * Square cells of the background picker: the asset "background/<name>" when products is null,
 * else each product's bytes. A tap returns the name to the editor and closes the picker; the
 * Context must be that Activity.
 */
public class ImageAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<TableItemProduct> mProducts;
    private String[] mNames;
    private int mGridWidth;

    public ImageAdapter(Context context, ArrayList<TableItemProduct> products, String[] names, int gridWidth) {
        mContext = context;
        mProducts = products;
        mNames = names;
        mGridWidth = gridWidth;
    }

    @Override
    public int getCount() {
        return mNames == null ? 0 : mNames.length;
    }

    @Override
    public Object getItem(int position) {
        return mNames[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        int columns = Math.max(1, ((GridView) parent).getNumColumns());
        int side = Math.max(1, (mGridWidth > 0 ? mGridWidth : parent.getWidth()) / columns);
        if (imageView == null) {
            imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        imageView.setLayoutParams(new AbsListView.LayoutParams(side, side));
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(position, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / side);
            imageView.setImageBitmap(decode(position, options));
        } catch (IOException e) {
            ALog.e("ImageAdapter", "ERROR = " + e.getMessage());
            imageView.setImageBitmap(null);
        }
        final String name = mNames[position];
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("path", name);
                intent.putExtra("is_gallery", false);
                ((Activity) mContext).setResult(Activity.RESULT_OK, intent);
                ((Activity) mContext).finish();
            }
        });
        return imageView;
    }

    private Bitmap decode(int position, BitmapFactory.Options options) throws IOException {
        if (mProducts != null) {
            byte[] bytes = mProducts.get(position).getItemBytes();
            return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        }
        InputStream is = mContext.getAssets().open("background/" + mNames[position]);
        try {
            return BitmapFactory.decodeStream(is, null, options);
        } finally {
            is.close();
        }
    }
}
