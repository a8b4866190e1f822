/*
 * Shows one page of a product grid of stamps or backgrounds and forwards taps to the
 * NewEditPhotoActivity singleton. The two-argument create stores the full product list in a static
 * field shared by every page, and the page number goes into the arguments. onCreate reads the page
 * number, and onCreateView attaches an ImageAdapter that takes this page's slice of that list. The
 * adapter builds and caches one item view per position and loads thumbnails on a background task.
 * The static sLastIvChecked holds the single visible background check mark across pages.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.newUI;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemProduct;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.NewEditPhotoActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.BitmapUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

/**
 * A fragment showing one page of the product grid (stamps or backgrounds).
 */
public class ScreenSlidePageFragment extends Fragment {
    /**
     * The argument key for the page number this fragment represents.
     */
    public static final String ARG_PAGE = "page";

    /**
     * Shared by every instance and set only by the two-argument create; each ImageAdapter slices
     * it by page number.
     */
    private static ArrayList<TableItemProduct> mProducts;

    /**
     * The fragment's page number, which is set to the argument value for
     * {@link #ARG_PAGE}.
     */
    private int mPageNumber;

    /**
     * The check-mark view of the currently selected background, across all pages; a background tap
     * hides it before showing the new one.
     */
    public static ImageView sLastIvChecked;

    /**
     * Factory method for this fragment class. Constructs a new fragment for the
     * given page number.
     */
    public static ScreenSlidePageFragment create(int pageNumber) {
        // Leaves mProducts untouched, so this page slices whatever list the last two-argument call
        // stored; with none stored the grid is empty.
        ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public static ScreenSlidePageFragment create(
            int position, ArrayList<TableItemProduct> products) {
        // Forgets the old check mark before the new list is stored, so a later tap does not hide a
        // view from the previous set of pages.
        sLastIvChecked = null;
        mProducts = products;
        ALog.e("ScreenSlidePageFragment", "mProducts size:" + mProducts.size());
        ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, position);
        fragment.setArguments(args);
        return fragment;
    }

    public ScreenSlidePageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments set by a create method; with the bare constructor getArguments()
        // returns null and this line throws.
        mPageNumber = getArguments().getInt(ARG_PAGE);
        ALog.e("page", "page: " + mPageNumber);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ALog.e("oncreateview", "abc");
        // Inflate the page layout containing the product grid.
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_item_slide_page, container, false);

        GridView gridview = ((GridView) rootView.findViewById(R.id.gv_item));
        gridview.setAdapter(new ImageAdapter(mProducts));

        return rootView;
    }

    @Override
    public void onDestroyView() {
        View root = getView();
        // Clears the shared check mark only when its parent is one of this page's cached item
        // views, so a mark shown on another live page survives.
        if (sLastIvChecked != null && root != null) {
            GridView gridview = (GridView) root.findViewById(R.id.gv_item);
            ImageAdapter adapter = (ImageAdapter) gridview.getAdapter();
            if (adapter != null && adapter.mView != null
                    && adapter.mView.contains(sLastIvChecked.getParent()))
                sLastIvChecked = null;
        }
        super.onDestroyView();
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    private class ImageAdapter extends BaseAdapter {

        /**
         * Items per page for stamps and for backgrounds; the background count also turns a
         * page-local position back into an index into the full list.
         */
        public static final int NUMBER_IN_PAGE_STAMP = 8;
        private final int NUMBER_IN_PAGE_BACKGROUND = 4;
        private List<TableItemProduct> mItemProductList;
        private ArrayList<View> mView;

        public ImageAdapter(ArrayList<TableItemProduct> products) {

            if (products == null)
                return;
            // Picks this page's window of the list, for example background page 2 with 4 per page:
            // last is 12, giving subList(8, 12), or subList(8, 10) when only 10 products exist.
            int NUMBER_OF_PAGE = SessionData.PRODUCT_TYPE == "background" ? NUMBER_IN_PAGE_BACKGROUND
                    : NUMBER_IN_PAGE_STAMP;
            int last = (mPageNumber + 1) * NUMBER_OF_PAGE;
            if (products.size() >= last)
                mItemProductList = products.subList(last - NUMBER_OF_PAGE, last);
            else {
                mItemProductList = products.subList(last - NUMBER_OF_PAGE,
                        products.size());

            }

            mView = new ArrayList<>();
        }

        public int getCount() {
            return mItemProductList == null ? 0 : mItemProductList.size();
        }

        public Object getItem(int position) {
            return mItemProductList == null ? null : mItemProductList
                    .get(position);

        }

        public long getItemId(int position) {
            return 0;
        }

        // create a new ImageView for each item referenced by the Adapter
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            // Ignores convertView and returns the view built earlier for this position, so each
            // item keeps its check mark and loaded image across scrolling.
            if (mView.size() > position)
                return mView.get(position);

            RelativeLayout view = (RelativeLayout) ((LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.grid_bg_items, null);
            // the first child of the item layout is the image view
            final ImageView imageView = (ImageView) view.getChildAt(0);
            final ImageView ivChecked = (ImageView) view
                    .findViewById(R.id.ivChecked);
            // A background item starts checked when the prefixed product id equals the activity's
            // current background path, and that view becomes the shared check mark.
            if (SessionData.PRODUCT_TYPE == "background") {
                if (mItemProductList.get(position) != null)
                    if (("__ITEMDOWNLOADEDPREFIX"
                            + mItemProductList.get(position).getId())
                            .equals(NewEditPhotoActivity.getInstance().getBackgroundPath())) {
                        ivChecked.setVisibility(View.VISIBLE);
                        sLastIvChecked = ivChecked;
                    } else
                        ivChecked.setVisibility(View.INVISIBLE);
            }


            DisplayMetrics dm = new DisplayMetrics();
            NewEditPhotoActivity.getInstance().getWindowManager().getDefaultDisplay()
                    .getMetrics(dm);

            // Fits four cells with 15dp gaps into the screen width, for example 1080 px at density
            // 3 gives (1080 - 180) / 4 = 225 px, with a padding of 15 px.
            int size = (int) ((dm.widthPixels - 15 * 4 * dm.density) / 4);
            int padding = (int) (5 * dm.density);

            ALog.e("slide",
                    "ivsize:" + size + "||"
                            + getResources().getDimension(R.dimen.stamp_pager_height)
                            / 2);
            // Caps the stamp cell so that two rows with padding fit in the pager height.
            if (size > getResources().getDimension(R.dimen.stamp_pager_height)
                    / 2 - 2 * padding) {
                size = (int) (getResources().getDimension(R.dimen.stamp_pager_height) / 2) - 2 * padding;
            }
            RelativeLayout.LayoutParams params;
            if (SessionData.PRODUCT_TYPE == "background") {
                // Background cells ignore the capped size and are square quarters of the width
                // minus ten paddings, for example (1080 - 150) / 4 = 232 px.
                int width = (((int) dm.widthPixels) - 10 * padding) / 4;
                params = new RelativeLayout.LayoutParams(width, width);
                params.topMargin = 2 * padding;
                params.rightMargin = padding;
                params.leftMargin = padding;
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            } else {
                params = new RelativeLayout.LayoutParams(size, size);
                imageView.setPadding(padding, padding, padding, padding);
            }

            imageView.setLayoutParams(params);
            imageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A stamp tap passes only the product. A background tap moves the check mark
                    // and passes the absolute index, for example position 1 on page 2 gives 1 + 2
                    // * 4 = 9.
                    if (SessionData.PRODUCT_TYPE == "stamp") {
                        NewEditPhotoActivity.getInstance().itemProductOnClick(
                                mItemProductList.get(position));

                    } else {
                        ALog.i("sLastIvChecked", "" + sLastIvChecked);
                        if (sLastIvChecked != null)
                            sLastIvChecked.setVisibility(View.INVISIBLE);
                        ivChecked.setVisibility(View.VISIBLE);
                        sLastIvChecked = ivChecked;

                        NewEditPhotoActivity.getInstance().backgroundProductOnClick(
                                position + mPageNumber
                                        * NUMBER_IN_PAGE_BACKGROUND,
                                mItemProductList.get(position));
                    }
                }
            });

            // On the first background page, slot 0 shows a bundled drawable instead of an image
            // loaded from the database.
            if (position == 0 && mPageNumber == 0 && SessionData.PRODUCT_TYPE == "background")
                imageView.setImageResource(R.drawable.edit_bg_none_2x);
            else
                new LoadImage(new WeakReference<>(imageView), position)
                        .execute();
            
            // Stored at its position so the cache check above returns this same view next time.
            mView.add(position, view);

            return view;
        }

        /**
         * Decodes one thumbnail off the main thread and holds the target view only weakly, so a
         * discarded view can still be collected while the task runs.
         */
        private class LoadImage extends AsyncTask<Void, Void, Bitmap> {
            WeakReference<ImageView> wrImageView;
            int position;

            private LoadImage(WeakReference<ImageView> imageView, int pos) {
                wrImageView = imageView;
                position = pos;
            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bmp = null;
                try {
                    TableItemProduct model = mItemProductList.get(position);
                    byte[] photo = TableItemProduct.getBytesOfItemById(
                            SessionData.getDb(), model.getId());
                    // Stamps are scaled at full colour depth. Backgrounds are decoded as RGB_565
                    // and then cropped to a square of the bitmap's width, taken from its top-left
                    // corner. Any exception is logged and leaves a null result.
                    if (SessionData.PRODUCT_TYPE == "stamp") {
                        bmp = BitmapUtil.resizePreviewByte(photo);
                    } else {
                        bmp = BitmapUtil.resizePreviewByteBitmap565(photo);
                        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
                                bmp.getWidth());
                    }

                } catch (Exception ex) {
                    ALog.e("TAG", "ERROR = " + ex.getMessage());
                }
                return bmp;
            }

            protected void onPostExecute(Bitmap bmp) {

                // Sets the bitmap only if the view is still alive; a null bitmap clears the image.
                ImageView iv = wrImageView.get();
                if (iv != null) {
                    iv.setImageBitmap(bmp);
                }
                super.onPostExecute(bmp);
            }
        }

    }
}
