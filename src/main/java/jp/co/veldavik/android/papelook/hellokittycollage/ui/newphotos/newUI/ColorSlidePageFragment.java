/*
 * Shows one page of a color palette as a grid of swatches and records the user's pick. The
 * four-argument create stores the shared color list, the area height and the initial selection in
 * static fields, so it must run before any page builds its view. Each page's adapter takes its own
 * slice of 15 colors from that list by page number. Tapping a swatch sets the text color in
 * AddTextDialogFragment, updates sColor and moves the single check mark, which is shared through
 * sLastIvChecked across all pages.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.newUI;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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

import java.util.ArrayList;
import java.util.List;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.dialog.add_text.AddTextDialogFragment;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.NewEditPhotoActivity;

public class ColorSlidePageFragment extends Fragment {
    public static final String ARG_PAGE = "page";
    /**
     * Shared by every page and read only when a page builds its adapter, so the last create call's
     * list wins for all pages.
     */
    private static List<String> sColors;
    private static int sAreaHeight;
    private int mPageNumber;
    public static ImageView sLastIvChecked;
    /**
     * Holds the selected color string, which is compared with equals against list entries, so it
     * must be non-null before any cell is drawn.
     */
    public static String sColor;

    public ColorSlidePageFragment() {
    }

    /**
     * Stores only the page number and relies on sColors and sAreaHeight having already been set by
     * an earlier four-argument call.
     */
    public static ColorSlidePageFragment create(int pageNumber) {
        ColorSlidePageFragment fragment = new ColorSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public static ColorSlidePageFragment create(int pageNumber, List<String> colors, int areaHeight, String color) {

        // Sets the initial selection only once, so later pages created with another color keep the
        // user's current pick.
        if (sColor == null) sColor = color;
        sColors = colors;
        sAreaHeight = areaHeight;
        ALog.e("ScreenSlidePageFragment", "colors size:" + sColors.size());

        ColorSlidePageFragment fragment = new ColorSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments Bundle set by create, because getArguments is read here without a
        // null check.
        mPageNumber = getArguments().getInt(ARG_PAGE);
        ALog.e("page", "page: " + mPageNumber);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ALog.e("oncreateview", "abc");
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_color_slide_page, container, false);
        GridView mGvColor = (GridView) rootView.findViewById(R.id.gv_item);
        mGvColor.setAdapter(new ColorAdapter(sColors));
        return rootView;
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    private class ColorAdapter extends BaseAdapter {
        private List<String> mColorList = new ArrayList<>();
        private final int NUMBER_IN_PAGE_COLOR = 15;
        private final int THREE_ROW=11;
        private ArrayList<View> mView;

        public ColorAdapter(List<String> ls) {
            // i is the end index of this page's slice; for example, page 1 gives i = 30 and, with
            // at least 30 colors, takes indices 15 to 29.
            int i = (mPageNumber + 1) * NUMBER_IN_PAGE_COLOR;
            if (ls.size() >= i) {
                mColorList = ls.subList(i - NUMBER_IN_PAGE_COLOR, i);
            }
            else {
                // last page: take the remaining colors and pad with empty cells
                mColorList.addAll(ls.subList(i - NUMBER_IN_PAGE_COLOR, ls.size()));
                // On a short last page this pads only up to 11 cells, not 15. For example, 20
                // colors on page 1 gives 5 real colors plus 6 empty strings.
                if(mColorList.size() < THREE_ROW){
                    for(int k = mColorList.size(); k<THREE_ROW; k++){
                        mColorList.add("");
                    }
                }
            }
            // Caches built cells by position so that later getView calls return the same views and
            // the same check mark instances.
            mView = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return mColorList.size();
        }

        @Override
        public Object getItem(int position) {
            return mColorList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Because cells are stored with add(position, ...), positions must first be requested
            // in order 0, 1, 2 and so on.
            if(mView.size() > position) {
                return mView.get(position);
            }
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View grid;
            grid = inflater.inflate(R.layout.grid_color_items, null);
            final ImageView colorImage = (ImageView)((RelativeLayout)grid).getChildAt(0);
            final ImageView ivChecked = (ImageView) grid.findViewById(R.id.ivChecked);
            ALog.i("sColor", ""+sColor);
            if(sColor.equals(mColorList.get(position))){
                ivChecked.setVisibility(View.VISIBLE);
                sLastIvChecked = ivChecked;
            }else{
                ivChecked.setVisibility(View.INVISIBLE);
            }
            DisplayMetrics dm = new DisplayMetrics();
            NewEditPhotoActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Fits five columns into the screen width minus 50 dp. For example, 1080 px at density
            // 3 gives (1080 - 150) / 5 = 186 px.
            int size = (int) (((float) dm.widthPixels - 50.0f * dm.density) / 5.0f);
            final int paddingSlide = 3;
            final int sizeOfPadding = (int)(paddingSlide * dm.density);

            // keep three rows of cells (with margins) inside the available area height
            if(size > (sAreaHeight - 7 * sizeOfPadding) / 3 - 2 * sizeOfPadding){
                size = (sAreaHeight - 7 * sizeOfPadding) / 3 - 2 * sizeOfPadding;
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
            params.topMargin = sizeOfPadding;
            params.rightMargin = sizeOfPadding;
            params.leftMargin = sizeOfPadding;
            params.bottomMargin = sizeOfPadding;
            colorImage.setLayoutParams(params);
            colorImage.setScaleType(ImageView.ScaleType.FIT_XY);
            // Padding cells keep their size but get no drawable or click listener, and they are
            // not cached.
            if (mColorList.get(position).isEmpty()) return grid;

            // The resource is cast to GradientDrawable below, so it must keep being a shape
            // drawable.
            colorImage.setImageResource(R.drawable.btn_button_color_pos_15);

            ((GradientDrawable) colorImage.getDrawable()).setColor(Color.parseColor((((String)
                    mColorList.get(position)))));
            ALog.i("ColorSlide", "color : "+ mColorList.get(position));
            // Gives white a 2 px black outline so that it stays visible, and clears the stroke for
            // every other color.
            if(mColorList.get(position).equals("#FFFFFF")){
                ALog.i("ColorSlide", "color : white"+ mColorList.get(position));
                int strokeWidth = 2;
                int strokeColor = Color.BLACK;
                ((GradientDrawable) colorImage.getDrawable()).setStroke(strokeWidth,
                        strokeColor);
            }else{
                ((GradientDrawable) colorImage.getDrawable()).setStroke(0,
                        Color.WHITE);
            }
            colorImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Applies the color first, then hides the previous check mark, which may sit
                    // on another page since the field is static, and shows this one.
                    AddTextDialogFragment.setTextColor(Color.parseColor(mColorList.get(position)));
                    sColor = mColorList.get(position);
                    ALog.i("sColor", "again:" + sColor +" || " + mColorList.get(position));
                    if(sLastIvChecked != null)
                        sLastIvChecked.setVisibility(View.INVISIBLE);
                    ivChecked.setVisibility(View.VISIBLE);
                    sLastIvChecked = ivChecked;
                }

            });
            mView.add(position, grid);

            return grid;
        }
    }
}
