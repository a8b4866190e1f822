/*
 * Provides a full-screen dialog for typing or editing the text of a TextDrawable, with three tabs:
 * keyboard, a paged color picker and a font-style list. The constructor flattens the given
 * FontItem list into FontStyle pairs, and initDialog wires the views, preselects the drawable's
 * current font and color, and opens the keyboard tab. The keyboard height is measured once from
 * the window and root heights and reused to size the color and font panels, so switching tabs
 * keeps the layout steady. A global layout listener watches the root height to tell when the soft
 * keyboard closes; mIgnoreFlag, reset by delayed runnables, masks layout changes the dialog causes
 * itself. Done writes the text, color, typeface and font names back into the drawable and hands it
 * to the callback, and every exit goes through dismiss, which clears shared static state.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui.dialog.add_text;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.HomeScreenActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.NewEditPhotoActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.newUI.CirclePageIndicator;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.newUI.ColorSlidePageFragment;

import kankan.wheel.widget.WheelView;

/**
 * Expects mContext to be an Activity, since initDialog casts it to inflate the font list header.
 */
public class AddTextDialogFragment extends DialogFragment {

	private static final String TAG = "AddTextDialogFragment";

    /**
     * Font family chosen by getFontItemArial when the drawable is new or no family is matched.
     */
    public static final String DEFAULT_FONT_NAME = "Arial";
    /**
     * A style named with this value adds no suffix to a FontStyle name, matching the check in
     * FontStyle.getName.
     */
    public static final String DEFAULT_FONT_STYLE = "-";


	/**
	 * One named variant of a font together with the Typeface loaded for it.
	 */
	public static class StyleItem {
		private String mName;
	    private String mRes;
	    private Typeface mTf;

	    public StyleItem(Context context, String name, String res) {
	        mName = name;
	        mRes = res;
	        // Tries the path as an asset first and then as an absolute file; if both fail, mTf
	        // stays null.
	        try {
	            mTf = Typeface.createFromAsset(context.getAssets(), res);
	        } catch (Exception e) {
	            try {
				mTf = Typeface.createFromFile(mRes);
			} catch (Exception e2) {
				
			}
	        	// Logged whenever the asset load fails, whether or not the file load then worked.
	        	ALog.e("StyleItem", "StyleItem - get font style from sdcard");
	        	

	        }
	    }

	    public String getName() {
	        return mName;
	    }

	    public void setName(String name) {
	        mName = name;
	    }

	    public String getRes() {
	        return mRes;
	    }

	    public void setRes(String res) {
	        mRes = res;
	    }

	    public Typeface getTf() {
	        return mTf;
	    }

	    public void setTf(Typeface tf) {
	        mTf = tf;
	    }
	}

    /**
     * A font family with its style list and an optional productIdentifier, which Done passes to
     * the callback.
     */
    public static class FontItem {
        private String mName;
		private ArrayList<StyleItem> mStyles;
        private String productIdentifier;

		public FontItem(String name) {
            this.mName = name;
            this.mStyles = new ArrayList<StyleItem>();
        }
        /**
         * Keeps the caller's list itself, so addStyle on this item also changes that list.
         */
        public FontItem(String name, ArrayList<StyleItem> styles) {
        	this.mName = name;
        	this.mStyles = styles;
    	}
        public FontItem(String name, ArrayList<StyleItem> styles, String productIdentifier) {
        	this.mName = name;
        	this.mStyles = styles;
        	this.productIdentifier = productIdentifier;
    	}

		public String getName() {
            return mName;
        }
        public void setName(String name) {
            this.mName = name;
        }
        public ArrayList<StyleItem> getStyles() {
            return mStyles;
        }
        public void setStyles(ArrayList<StyleItem> styles) {
            this.mStyles = styles;
        }
        public void addStyle(StyleItem style) {
            this.mStyles.add(style);
        }
        public String getProductIdentifier() {
            return productIdentifier;
        }
        public void setProductIdentifier(String productIdentifier) {
            this.productIdentifier = productIdentifier;
        }
	}
	
	/**
	 * AddTextDialogFragment Interface
	 */
	public interface OnFinishCallback {
		public void onFinished(TextDrawable drawable, String fontname);
	}

	/**
	 * Active bottom tab; null until the first tab is chosen, which lets onBtnShowKeyboardClick run
	 * its full setup the first time.
	 */
	private enum SegmentButton { TEXT, COLOR, FONT }

	/**
	 * Null in the copy the system builds for restoring, which is why that copy never builds a
	 * view.
	 */
	private final Context mContext;
	private AddTextDialogRootRelativeLayout mRlRoot;
	private LinearLayout mLlKeyboardArea;
	private LinearLayout mLlChangeColorArea;
	private LinearLayout mLlChangeFontArea;
	private ListView mLvFontStyle;
	private FontStyleAdapter mFontStyleAdapter;

	private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;
	int numberBreak=0;  

	/**
	 * This is static so that the static setTextColor can reach it. It refers to the input of the
	 * most recently created dialog until that dialog is dismissed.
	 */
	private static EditText sEtInputText; 

	/**
	 * Set when the keyboard is believed open; the layout listener dismisses the dialog when it
	 * sees the keyboard close while this is true.
	 */
	private boolean mIsShowingKeyboard = false;
	/** flag to ignore the 'on global layout' event */
	private boolean mIgnoreFlag = false;
	/**
	 * Makes onResumeFromActivity run at most once per two seconds; the matching runnable below
	 * clears it.
	 */
	private boolean mIgnoreFlagOnResumeFromActivity = false;
	/**
	 * Posted with a one-second delay after the keyboard is shown or the activity resumes, so
	 * layout changes in that window are not read as the keyboard closing.
	 */
	private final Runnable ignoreFlagMethod = new Runnable() {
        public void run() {
            mIgnoreFlag = false;
        }
    };
    private final Runnable ignoreFlagOnResumeFromActivityMethod = new Runnable() {
        public void run() {
            mIgnoreFlagOnResumeFromActivity = false;
        }
    };


	/** Height Keyboard area*/
	private int mKeyboardHeight;
	/** flag to get height of keyboard */
	private int mPreviousHeight_mRlRoot = 0;


	/**
	 * Read by updateUIOfSegmentButton and the layout listener; only the TEXT state lets the
	 * listener act.
	 */
	private SegmentButton mCurrentSelected;
	/** height of window even if keyboard button pushed */
	private int mPreviousWindowHeight;

	/**
	 * Edited in place on Done and then passed to the callback.
	 */
	private TextDrawable mTextDrawable;
	private View view;

    private ArrayList<FontItem> mFonts;
    /**
     * Flat list in font order, then style order; ListView position p maps to index p - 1 because
     * the header occupies position 0.
     */
    private ArrayList<FontStyle> mFontStyles;
	private ButtonColorOnClickListener mButtonColorOnClickListener;
	private OnFinishCallback mCallback;
    private ViewPager mColorPager;

    /**
     * Pairs a font with one of its styles; getName gives the label shown in the list and the key
     * used to find the current selection.
     */
    public static class FontStyle {
	    private FontItem font;
	    private StyleItem style;
	    public FontStyle(FontItem font, StyleItem style) {
	        this.font = font;
	        this.style = style;
	    }
	    public FontItem getFont() {
	        return font;
	    }
	    public void setFont(FontItem font) {
	        this.font = font;
	    }
	    public StyleItem getStyle() {
	        return style;
	    }
	    public void setStyle(StyleItem style) {
	        this.style = style;
	    }
	    public String getName() {
	    	// Example: font "Arial" with style "-" gives "Arial", and with style "Bold" gives
	    	// "Arial Bold"; initDialog builds the same form from the drawable to match it.
	    	if(style.getName().equals("-")) {
	    		return font.getName();
	    	} else {
	    		return font.getName() + " " + style.getName();
	    	}
	    }
	}
	
	/**
	 * Used by the system to restore the dialog (after a rotation or a process restart). The
	 * restored copy has no text or callback: it makes no view and closes in onCreate.
	 */
	public AddTextDialogFragment() {
		// The empty font list keeps the flattening loop in the main constructor from running.
		this(null, null, new ArrayList<FontItem>(), null);
	}

	/**
	 * Keeps the given list by reference and expands it into mFontStyles; fonts A with styles x and
	 * y and B with style z give A x, A y, B z.
	 */
	public AddTextDialogFragment(Context context, TextDrawable td, ArrayList<FontItem> fonts, OnFinishCallback callback) {
		super();
		ALog.i(TAG, "AddTextDialogFragment");
		mContext = context;
		mTextDrawable = td;
        mFonts = fonts;
		mCallback = callback;


		mFontStyles = new ArrayList<FontStyle>();
        for(FontItem font: mFonts) {
            for(StyleItem style: font.getStyles()) {
                FontStyle fontStyle = new FontStyle(font, style);
                mFontStyles.add(fontStyle);
            }
		}
	}

	/**
	 * Returns no view for the restored copy; otherwise view must be set before initDialog, which
	 * looks every child up on it.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		ALog.i(TAG, "onCreateView");
		if (mCallback == null) {
			return null;
		}

		view = inflater.inflate(R.layout.dialog_add_text, container);
		initDialog(mContext);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ALog.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		 // The translucent, title-less theme lets the layout cover the whole screen over the
		 // editor behind it.
		 setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
		if (mCallback == null) {
			// Its color pages are not restored either: the copy makes no view to hold them.
			savedInstanceState.remove("android:support:fragments");
			// Calls the parent directly, skipping this class's dismiss, which would reach the
			// keyboard service through the null mContext.
			super.dismiss();
		}
	}

	/**
	 * Dismiss AddTextDialogFragment
	*/
	@Override
	public void dismiss() {
		// Clears static state shared with the editor and the color pages so the next dialog starts
		// fresh.
		ALog.i("AddTextDialog", "dismiss");
		NewEditPhotoActivity.sIsShowingTextDialog = false;
		// Must run before sEtInputText is cleared, because hiding the keyboard reads its window
		// token.
		hideSoftKeyboard();
		ColorSlidePageFragment.sColor = null;
		ColorSlidePageFragment.sLastIvChecked = null;
		sEtInputText = null;
		super.dismiss();
	}

	/**
	 * Rebuilds the flat style list in place; the adapter holds that same list object, so
	 * notifyDataSetChanged shows the new fonts. Needs initDialog to have run so the adapter
	 * exists.
	 */
	public void updateFontList(ArrayList<FontItem> fonts){
		ALog.i("addtext", "updateFontList:"+fonts.size()+" || "+ mFonts.size());

		mFonts = fonts;
        // Empties the list while keeping the same object, which is what the adapter still refers
        // to.
        mFontStyles.removeAll(mFontStyles);
        for(FontItem font: mFonts) {
            for(StyleItem style: font.getStyles()) {
                FontStyle fontStyle = new FontStyle(font, style);
                mFontStyles.add(fontStyle);
            }
        }
		mFontStyleAdapter.notifyDataSetChanged();
	}

	/**
	 * Handler activity lifecycle - onResume()
	 */
	public void onResumeFromActivity() {
		// Repeat calls within two seconds of a run are ignored.
		if(mIgnoreFlagOnResumeFromActivity == true){
			return;
		}
		mIgnoreFlagOnResumeFromActivity = true;
		
		ALog.i("onResumeFromActivity", "mCurrentSelected:" + mCurrentSelected);

		
		//save height of activity
		DisplayMetrics dm = new DisplayMetrics();
		if (getDialog() != null) {
			getDialog().getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		}
		// Window height less the status bar, the reference from which setLayoutsHeight derives the
		// keyboard height.
		mPreviousWindowHeight = dm.heightPixels - getStatusBarHeight();
		ALog.e("onResumeFromActivity", "mPreviousWindowHeight: " + mPreviousWindowHeight);

		switch(mCurrentSelected){
		// Color and font tabs are reapplied with the soft keyboard forced hidden, so resuming does
		// not bring it back over the panel.
		case COLOR:
			sEtInputText.setFocusableInTouchMode(false);
			onBtnChangeColorClick(view.findViewById(R.id.btnChangeColor));
			if (getDialog() != null) {
				getDialog().getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
			break;
		case FONT:
			sEtInputText.setFocusableInTouchMode(false);
			onBtnChangeFontClick(view.findViewById(R.id.btnChangeFont));
			if (getDialog() != null) {
				getDialog().getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
			break;
		case TEXT:
			//reset so that onBtnShowKeyboardClick does not return early
			mCurrentSelected = null;
			if(!sEtInputText.getText().toString().equals("")){
				hideSoftKeyboard();
			}
			// Measures the panels first when no keyboard height has been recorded yet.
			if(mKeyboardHeight == 0){
				setLayoutsHeight();
			}

			//because need to trigger onGlobalLayout
			onBtnShowKeyboardClick(view.findViewById(R.id.btnShowKeyboard));
			break;
		default:
			break;
		}
		// The resume guard lasts two seconds, the layout-ignore window one second.
		new Handler().postDelayed(ignoreFlagOnResumeFromActivityMethod, 2000);
        new Handler().postDelayed(ignoreFlagMethod, 1000);

	}
	/**
	 * Handler activity lifecycle - onPause()
	 */
	public void onPauseFromActivity() {
		// Raises the ignore flag so the keyboard closing while the activity is paused does not
		// dismiss the dialog; the delayed runnable posted on resume or on showing the keyboard
		// clears it.
		mIgnoreFlag = true;
	}

	/**
	 * Initialize AddTextDialogFragment
	 */
	private void initDialog(Context context){
		// Order matters: the input field must exist before setTextColor, the adapter before the
		// index search, and the keyboard tab before the height is read.
		ALog.i(TAG, "initDialog");
		// Resize mode makes the root shrink when the keyboard opens, which is what the layout
		// listener measures.
		if (getDialog() != null) {
			getDialog().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}

		mRlRoot = (AddTextDialogRootRelativeLayout)view.findViewById(R.id.rlRoot);
		mLlKeyboardArea = (LinearLayout)view.findViewById(R.id.llKeyboardArea);
		mLlChangeColorArea = (LinearLayout)view.findViewById(R.id.llChangeColorArea);
		mLlChangeFontArea = (LinearLayout)view.findViewById(R.id.llChangeFontArea);
		mLvFontStyle = (ListView) view.findViewById(R.id.lvFontStyle);
        mColorPager = (ViewPager)view.findViewById(R.id.pager_color);

		// The header row sits at list position 0 and opens the host's font purchase or add flow
		// instead of picking a style.
		View add_new = ((Activity) mContext).getLayoutInflater().inflate(R.layout.font_style_list_header_add_new ,null,false);

		add_new.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NewEditPhotoActivity.getInstance().onBtnFontPlusClick();
			}
		});

		if(HomeScreenActivity.sIsNewFont){
			ImageView image = (ImageView) add_new.findViewById(R.id.ivNewFont);
			image.setVisibility(View.VISIBLE);
		}
		// Added before setAdapter, as older ListView versions require headers to be in place
		// before the adapter is set.
		mLvFontStyle.addHeaderView(add_new);

		// Assigned before setTextColor, which returns early while the static field is null.
		sEtInputText = (EditText) view.findViewById(R.id.etInputText);
		sEtInputText.setText(mTextDrawable.getText());
		sEtInputText.setSelection(mTextDrawable.getText().length());
		setTextColor(mTextDrawable.getTextColor());

		mRlRoot.setAddTextDialog(this);
		addOnGlobalLayoutListenerToRlRootIfNeed();
		
		mFontStyleAdapter = new FontStyleAdapter(mContext, R.layout.font_style_list_item, mFontStyles);
		
		String fontStyleName = mTextDrawable.getFontName();
		ALog.i("addtextdialogfragment", "fontStyleName:" + fontStyleName);

        // For an existing text, the match key is the drawable's font name plus its style, unless
        // the style is the default; e.g. "Arial" and "Bold" give "Arial Bold". New text always
        // matches the Arial family.
        if(TextDrawable.isOldText){
            if(!mTextDrawable.getFontStyle().equals(DEFAULT_FONT_STYLE)) {
                fontStyleName += " " + mTextDrawable.getFontStyle();
            }
        }else{
            fontStyleName = getFontItemArial().getName();
        }

		mFontStyleAdapter.setFontStyleSelected(fontStyleName);
		
		mFontStyleAdapter.notifyDataSetChanged();
		mLvFontStyle.setAdapter(mFontStyleAdapter);
		
		mLvFontStyle.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				// Subtracts one for the header row to reach the flat style index.
				updateInputArea(mFontStyles.get(position-1).getStyle().getTf());
				mFontStyleAdapter.setFontStyleSelected(mFontStyles.get(position-1).getName());
				mFontStyleAdapter.notifyDataSetChanged();	
			}
			
		});


		// Converts the matching flat index to a list position; e.g. a match at index 2 gives
		// position 3 to check and scrolls to position 2, one row above it. With no match index
		// stays 0.
		int index = 0;
        for(FontStyle fStyle: mFontStyles) {
        	if(fStyle.getName().equals(fontStyleName)) {
        		index = mFontStyles.indexOf(fStyle);
        		index++; //because of header
        		break;
        	}
        }
		
		ALog.i("addtextdialogfragment", "index:"+index);
		mLvFontStyle.setSelection(index -1);
		mLvFontStyle.setItemChecked(index, true);

		//show keyboard
		onBtnShowKeyboardClick(view.findViewById(R.id.btnShowKeyboard));
		registOnClickListener();
		initColorPager();
		
		sEtInputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action behaves like the Done button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                	ALog.e("editor", "keyboard OK");
                	onBtnDoneClick(view.findViewById(R.id.btnDone));
                    return true;
                }
                return false;
            }
        });

        //register listener: user touch BackSpace or insert new character
        sEtInputText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				setLayoutsHeight();
				if (getDialog() != null) {
					getDialog().getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				}
				// Hides the keyboard-height spacer once the user types, since the real keyboard
				// now fills that space.
				mLlKeyboardArea.setVisibility(View.GONE);
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		//init mPreviousWindowHeight
		DisplayMetrics dm = new DisplayMetrics();
		if (getDialog() != null) {
			getDialog().getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		}
		mPreviousWindowHeight = dm.heightPixels - getStatusBarHeight();
		ALog.e("AddTextDialog", "mPreviousWindowHeight: " + mPreviousWindowHeight);

        //init handler on clicks
        initOnClickForLayouts();

        //initialize for font style view
        if(TextDrawable.isOldText){
            updateInputArea(mTextDrawable.getFontTf());
        }else {
            updateInputArea(getFontItemArial() ,0);
        }
	}

	/**
	 * Only on API 16 and later; the listener is built once and reused if this is called again.
	 */
	private void addOnGlobalLayoutListenerToRlRootIfNeed() {
		if(Build.VERSION.SDK_INT >= 16){
			
			//instanciate gloabl layout listener
			if(mOnGlobalLayoutListener == null){
				mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						ALog.d("MAEDA", "MAEDA AddTextDialog onGlobalLayout mIsShowingKeyboard = " + mIsShowingKeyboard);
						// Acts only on the keyboard tab and outside the ignore window, so tab
						// switches and the keyboard's own opening do not count.
						if(mCurrentSelected == SegmentButton.TEXT
								&& mIgnoreFlag == false){
							
							// Gap between the window's root and this layout; e.g. 1920 - 1100 =
							// 820 marks the keyboard open, and a later 1920 - 1900 = 20 marks it
							// closed.
							int heightDiff = mRlRoot.getRootView().getHeight() - mRlRoot.getHeight();
				            if (mIsShowingKeyboard && heightDiff < 100) {
				            	// The keyboard closing on the text tab, for example by the back
				            	// key, closes the whole dialog without saving.
				            	dismiss();
								mIsShowingKeyboard = false;
				            } else if (!mIsShowingKeyboard && heightDiff > 100) {
				            	mIsShowingKeyboard = true;
				            }
				            ALog.d("MAEDA", "MAEDA heightDiff = " + heightDiff + " mIsShowingKeyboard = " + mIsShowingKeyboard);
						}
					}
				};
			}
			
			//add gloabl layout listener
			mRlRoot.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
		}
	}

	/**
	 * Stores the root's current height so setLayoutsHeight can prefer it over the live height once
	 * the two differ.
	 */
	public void reloadPreviousHeight_mRlRoot() {
		mPreviousHeight_mRlRoot = mRlRoot.getHeight();
	}
	
	/**
	 * Taps on the empty background dismiss without saving; the bottom area, button bar and input
	 * field get empty listeners, which makes them clickable so their taps stop there instead of
	 * reaching the root.
	 */
	private void initOnClickForLayouts() {
		// OnClickListeners
		// - Root: onClick to dismiss this dialog
		View.OnClickListener onClickBackground = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					dismiss();
				} catch (Exception e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}
		};
		
		// - System buttons: Consume onClick
		View.OnClickListener clickConsumer = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		};
		
			mRlRoot.setOnClickListener(onClickBackground);
		// Set onClickListeners to each buttons
		view.findViewById(R.id.flBottomArea).setOnClickListener(clickConsumer);
		view.findViewById(R.id.llButtonArea).setOnClickListener(clickConsumer);
		view.findViewById(R.id.etInputText).setOnClickListener(clickConsumer);
	}
	
	private void initChangeFontListView() {
		FontItem arialFontItem = getFontItemArial();

		updateSelectFontWheelView(mFonts);
		updateSelectStyleWheelView(arialFontItem);

        if(TextDrawable.isOldText){
            mTextDrawable.setFontName(mTextDrawable.getFontName());
        }else{
            mTextDrawable.setFontName(arialFontItem.getName());
        }

		String currentFontName = mTextDrawable.getFontName();
		String currentFontStyleName = mTextDrawable.getFontStyle();
		
		int indexFont = 0;
		int indexStyle = -1;

		for (int i = 0; i < mFonts.size(); i++) {
			if (mFonts.get(i).getName().equals(currentFontName)) {
				indexFont = i;
				for (int j = 0; j < mFonts.get(i).getStyles().size(); j++) {
					if (mFonts.get(i).getStyles().get(j).getName().equals(currentFontStyleName)) {
						indexStyle = j;
						break;
					}
				}
				if (indexStyle >= 0) {
					break;
				}
			}
		}

		ALog.e("initChangeFontListView", "font name :" + currentFontName + " Style:" + currentFontStyleName + " StyleIndex:" + indexStyle);
		if (indexStyle < 0) {
			indexStyle = 0;
		}

		CustomWheelView fontWheel = (CustomWheelView)view.findViewById(R.id.wvChangeFont);
		CustomWheelView styleWheel = (CustomWheelView)view.findViewById(R.id.wvChangeFontStyle);
		fontWheel.setCurrentItem(indexFont);
		styleWheel.setCurrentItem(indexStyle);

		if(indexStyle == 0){
			updateSelectStyleWheelView(mFonts.get(indexFont));
		}

	}
    
	/**
	 * Pages live in the child fragment manager so they belong to this dialog; the starting color
	 * is the drawable's for existing text, black otherwise.
	 */
	private void initColorPager(){

		ColorSlidePagerAdapter adapter;
        if(TextDrawable.isOldText){
            adapter = new ColorSlidePagerAdapter(getChildFragmentManager(), Arrays.asList
                    (mContext.getResources().getStringArray(R.array.color_list)), mTextDrawable.getTextColor());
        }else{
            adapter = new ColorSlidePagerAdapter(getChildFragmentManager(), Arrays.asList
                    (mContext.getResources().getStringArray(R.array.color_list)), Color.BLACK);
        }

        mColorPager.setAdapter(adapter);
                
        CirclePageIndicator indicator = (CirclePageIndicator)view.findViewById(R.id.indicator);
        indicator.invalidate();
        // Binds the dot indicator to the pager, starting on page 0.
        indicator.setViewPager(mColorPager,0);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
        
	}

	private class ColorSlidePagerAdapter extends FragmentStatePagerAdapter {
		private List<String> colors;
        private int currentColor;

		public ColorSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

        public ColorSlidePagerAdapter(final FragmentManager fm, final List<String> colors, final int currentColor) {
            super(fm);
            this.colors = colors;
            this.currentColor = currentColor;
			getItem(0);
        }

		@Override
		public Fragment getItem(int position) {
            // Keeps only the RGB part; e.g. 0xFF123456 becomes "#123456".
            String hexColor = String.format("#%06X",(0xFFFFFF & currentColor));
            // Each page gets the full color list with its own index and reads mKeyboardHeight when
            // it is created.
            return ColorSlidePageFragment.create(position, colors,mKeyboardHeight, hexColor);
		}

		@Override
		public int getCount() {
			// 15 colors per page
			int pages = (colors.size() + 14) / 15;
			return pages;
		}
	}

	/**
	 * Looks the platform status bar dimension up by name and returns 0 when it is not defined.
	 */
	public int getStatusBarHeight() {
	    int result = 0;
	    int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
	    if (resourceId > 0) {
	        result = mContext.getResources().getDimensionPixelSize(resourceId);
	    } 
	    return result;
	}

	/**
	 * Falls back to the first font when none is named Arial, so mFonts must not be empty.
	 */
	private FontItem getFontItemArial() {
		FontItem ret = mFonts.get(0);
		for(int i = 0; i<mFonts.size(); i++) {
			if(mFonts.get(i).getName().equals(DEFAULT_FONT_NAME)) {
				ret = mFonts.get(i);
				break;
			}
		}
		return ret;
	}
	
	private void updateSelectFontWheelView(final ArrayList<FontItem> fonts) {
		CustomWheelView fontWheel = (CustomWheelView) view.findViewById(R.id.wvChangeFont);
		String[] strings = new String[fonts.size()];
		
		for(int i = 0; i < strings.length; i++) {
			strings[i] = fonts.get(i).getName();
		}
		
		FontItem[] items_arg = new FontItem[fonts.size()];
		for(int j=0; j<fonts.size(); j++) {
			items_arg[j] = fonts.get(j);
		}
		FontSelectAdapter adapter = new FontSelectAdapter(mContext, items_arg);
		
		fontWheel.setViewAdapter(adapter);
		fontWheel.setCallback(new CustomWheelView.CustomWheelViewCallback() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateSelectStyleWheelView(fonts.get(newValue));
				updateInputArea(fonts.get(newValue), 0);
			}
		});
	}
	
	private void updateSelectStyleWheelView(final FontItem fontItem) {
		CustomWheelView styleWheel = (CustomWheelView) view.findViewById(R.id.wvChangeFontStyle);
		ArrayList<StyleItem> styles = fontItem.getStyles();
		String[] strings = new String[styles.size()];
		for(int i = 0; i < strings.length; i++) {
			strings[i] = styles.get(i).getName();
		}
		StyleItem[] items_arg = new StyleItem[styles.size()];
		for(int j=0; j<items_arg.length; j++) {
			items_arg[j] = styles.get(j);
		}
		ALog.e("updateSelectStyleWheelView", "styleList:"+styles.size() + " item:"+items_arg.length);
		StyleSelectAdapter adapter = new StyleSelectAdapter(mContext, items_arg);
		styleWheel.setViewAdapter(adapter);
		styleWheel.setCallback(new CustomWheelView.CustomWheelViewCallback() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				
				updateInputArea(fontItem, newValue);
			}
		});
		styleWheel.setCurrentItem(0);
	}

	/**
	 * The font needs a style at style_index; the callers shown pass 0 or a wheel position.
	 */
	private void updateInputArea(FontItem font, int style_index) {
		sEtInputText.setTypeface(font.getStyles().get(style_index).getTf());
	}
	
	private void updateInputArea(Typeface typeFace) {
		sEtInputText.setTypeface(typeFace);
	}

	private void registOnClickListenerForColorsButton() {
		for (int i = 0; i < mLlChangeColorArea.getChildCount(); i++) {
			LinearLayout ll = (LinearLayout)mLlChangeColorArea.getChildAt(i);
			for (int j = 0; j < ll.getChildCount(); j++) {
				ImageButton ib = (ImageButton)ll.getChildAt(j);
				if (mButtonColorOnClickListener == null) {
					mButtonColorOnClickListener = new ButtonColorOnClickListener();
				}
				ib.setOnClickListener(mButtonColorOnClickListener);
			}
		}
	}
	
    private class ButtonColorOnClickListener implements View.OnClickListener {
    	@SuppressLint("NewApi")
		@Override
        public void onClick(View v) {
    		ImageButton ib = (ImageButton)v;
    		Drawable d = ib.getDrawable();
    		Bitmap bm = drawableToBitmap(d);
    		int x = bm.getWidth() / 2;
    		int y = bm.getHeight() / 2;
    		int c = bm.getPixel(x, y);
    		
        	ALog.d("AddTextDialog", "Color: " + c);
        	setTextColor(c);
        }
    }
	
	/**
	 * Runs its body only while no height is stored, so the first measurement sticks; e.g. window
	 * 1800 and root 1000 give 800, while an unchanged root of 1800 gives 0 and falls back to the
	 * minimum.
	 */
	private void setLayoutsHeight() {

		//set height
		if(mKeyboardHeight == 0) {
			int minHeight = mContext.getResources().getDimensionPixelSize(R.dimen.keyboard_min_height);
			
			// Prefers the root height recorded by reloadPreviousHeight_mRlRoot when it differs
			// from the current one.
			if (mPreviousHeight_mRlRoot != 0 && mPreviousHeight_mRlRoot != mRlRoot.getHeight()) {
				mKeyboardHeight = Math.max(minHeight, mPreviousWindowHeight - mPreviousHeight_mRlRoot);
			} else {
				mKeyboardHeight = Math.max(minHeight, mPreviousWindowHeight - mRlRoot.getHeight());
			}
			ALog.e("AddTextDialog", "KeyboardMinHeight: " + minHeight + "KeyboardHeight:" + mKeyboardHeight);
			ALog.e("AddTextDialog", "mPreviousWindowHeight: " + mPreviousWindowHeight + "Root height" + mRlRoot.getHeight() + " mPreviousHeight_mRlRoot = " + mPreviousHeight_mRlRoot);

	
			//change color area
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT,
							mKeyboardHeight);
			mLlChangeColorArea.setLayoutParams(params);
			
			//change font area
			params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					mKeyboardHeight);
			mLvFontStyle.setLayoutParams(params);
						
	
			//keyboard area
			params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					mKeyboardHeight);
			mLlKeyboardArea.setLayoutParams(params);

			// Switches to pan mode with the keyboard kept visible, so later panels no longer make
			// the root resize.
			if (getDialog() != null) {
				getDialog().getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}

		}
	}

	/**
	 * Routes the three tab buttons and Done to their handlers.
	 */
	private void registOnClickListener() {
		Button btnShowKeyboard = (Button) view.findViewById(R.id.btnShowKeyboard);
		Button btnChangeColor = (Button) view.findViewById(R.id.btnChangeColor);
		Button btnChangeFont = (Button) view.findViewById(R.id.btnChangeFont);
		Button btnDone = (Button) view.findViewById(R.id.btnDone);

		btnShowKeyboard.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBtnShowKeyboardClick(v);
			}
		});
		btnChangeColor.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBtnChangeColorClick(v);
			}
		});
		btnChangeFont.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBtnChangeFontClick(v);
			}
		});
		btnDone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBtnDoneClick(v);
			}
		});
	}
	
	/**
	 * Raises the ignore flag for one second so height changes while the keyboard opens are not
	 * read as it closing.
	 */
	public void showSoftKeyboard() {
		ALog.i("AddTextDialog", "showSoftKeyboard");
		mIgnoreFlag = true;

		//show keyboard
		InputMethodManager inputMethodManager = (InputMethodManager)mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(sEtInputText, 0);
        mIsShowingKeyboard = true;
        
        new Handler().postDelayed(ignoreFlagMethod, 1000);
	}

	/**
	 * Clearing mIsShowingKeyboard stops the layout listener from treating the coming height change
	 * as the user closing the keyboard.
	 */
	private void hideSoftKeyboard() {
		ALog.i("AddTextDialog", "hideSoftKeyboard");
		if (getDialog() != null) {
			getDialog().getWindow().setSoftInputMode(
    				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
    				| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		InputMethodManager inputMethodManager = (InputMethodManager)mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(sEtInputText.getWindowToken(), 0);
        mIsShowingKeyboard = false;
	}

	/**
	 * Returns the backing bitmap of a BitmapDrawable; any other drawable is drawn into a new
	 * bitmap of its intrinsic size, or 50 px on a side when that size is unknown.
	 */
	public Bitmap drawableToBitmap(Drawable drawable) {
	    if (drawable instanceof BitmapDrawable) {
	        return ((BitmapDrawable) drawable).getBitmap();
	    }

	    int width = drawable.getIntrinsicWidth();
	    width = width > 0 ? width : 50;
	    int height = drawable.getIntrinsicHeight();
	    height = height > 0 ? height : 50;

	    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	    drawable.draw(canvas);

	    return bitmap;
	}
	
	/**
	 * The chosen tab gets the highlight background and black text; the other two lose the
	 * background and get white text.
	 */
	private void updateUIOfSegmentButton() {
		Button btnShowKeyboard = (Button) view.findViewById(R.id.btnShowKeyboard);
		Button btnChangeColor = (Button) view.findViewById(R.id.btnChangeColor);
		Button btnChangeFont = (Button) view.findViewById(R.id.btnChangeFont);
		
		switch(mCurrentSelected) {
		case COLOR:
			btnShowKeyboard.setBackgroundResource(0);
			btnChangeColor.setBackgroundResource(R.drawable.edit_font_tab_select);
			btnChangeFont.setBackgroundResource(0);
			btnShowKeyboard.setTextColor(0xFFFFFFFF);
			btnChangeColor.setTextColor(0xFF000000);
			btnChangeFont.setTextColor(0xFFFFFFFF);
			break;
		case TEXT:
			btnShowKeyboard.setBackgroundResource(R.drawable.edit_font_tab_select);
			btnChangeColor.setBackgroundResource(0);
			btnChangeFont.setBackgroundResource(0);
			btnShowKeyboard.setTextColor(0xFF000000);
			btnChangeColor.setTextColor(0xFFFFFFFF);
			btnChangeFont.setTextColor(0xFFFFFFFF);
			break;
		case FONT:
			btnShowKeyboard.setBackgroundResource(0);
			btnChangeColor.setBackgroundResource(0);
			btnChangeFont.setBackgroundResource(R.drawable.edit_font_tab_select);
			btnShowKeyboard.setTextColor(0xFFFFFFFF);
			btnChangeColor.setTextColor(0xFFFFFFFF);
			btnChangeFont.setTextColor(0xFF000000);
			break;
		}
	}
	
    /**
     * Does nothing when no dialog is open; setting the hint color as well makes an empty field
     * preview the chosen color.
     */
    public static void setTextColor(int c) {
        if (sEtInputText == null) {
            return;
        }
        sEtInputText.setTextColor(c);
        sEtInputText.setHintTextColor(c);
    }

	/**
	 * Focus is restored on every call; the panel switch and keyboard opening run only when the tab
	 * actually changes.
	 */
	private void onBtnShowKeyboardClick(View v) {
		ALog.d("AddTextDialog", "onBtnShowKeyboardClick");
		sEtInputText.setFocusableInTouchMode(true);
		sEtInputText.setFocusable(true);
		sEtInputText.requestFocus();
		if (mCurrentSelected == SegmentButton.TEXT) {
			return;
		}
		mCurrentSelected = SegmentButton.TEXT;
		updateUIOfSegmentButton();
		
		mLlKeyboardArea.setVisibility(View.VISIBLE);
		mLlChangeColorArea.setVisibility(View.GONE);
		mLlChangeFontArea.setVisibility(View.GONE);
		mLvFontStyle.setVisibility(View.GONE);
		
		showSoftKeyboard();
	}

	/**
	 * Hides the keyboard before taking away focus, and measures the panels on first use so the
	 * color area matches the keyboard's height.
	 */
	private void onBtnChangeColorClick(View v) {
		ALog.d("AddTextDialog", "onBtnChangeColorClick");
		hideSoftKeyboard();
		sEtInputText.setFocusable(false);
		sEtInputText.setFocusableInTouchMode(false);
		mCurrentSelected = SegmentButton.COLOR;
		updateUIOfSegmentButton();
		if(mKeyboardHeight == 0){
			setLayoutsHeight();
		}
		mLlKeyboardArea.setVisibility(View.GONE);
		mLlChangeColorArea.setVisibility(View.VISIBLE);
		mLlChangeFontArea.setVisibility(View.GONE);
		mLvFontStyle.setVisibility(View.GONE);
	}

	/**
	 * Shows the font list at the measured height in place of the keyboard and color panels.
	 */
	private void onBtnChangeFontClick(View v) {
		ALog.d("AddTextDialog", "onBtnChangeFontClick");
		hideSoftKeyboard();
		sEtInputText.setFocusable(false);
		sEtInputText.setFocusableInTouchMode(false);
		mCurrentSelected = SegmentButton.FONT;
		updateUIOfSegmentButton();

		if(mKeyboardHeight == 0){
			setLayoutsHeight();
		}
		mLlKeyboardArea.setVisibility(View.GONE);
		mLlChangeColorArea.setVisibility(View.GONE);
		mLvFontStyle.setVisibility(View.VISIBLE);
	}

	private void onBtnDoneClick(View v) {
        // Empty text saves nothing and just closes the dialog.
        if(sEtInputText.length() > 0){
		ALog.d("AddTextDialog", "onBtnDoneClick");
		
		String text = sEtInputText.getText().toString();
		ALog.e("","text: " + text);

		Boolean showErrorDialog = false;
		// Text with line breaks where every line is empty or only spaces is flagged and not saved;
		// e.g. "\n \n" splits into "" and " ", both blank, while "a\n" keeps its line "a".
		if (text.indexOf("\r\n") > -1 || text.indexOf("\r") > -1 || text.indexOf("\n") > -1) {
			showErrorDialog = true;
			String[] text_array = text.split("\r\n|\r|\n");
			for(String line : text_array){
				if(line.replace(" ", "").length() > 0){
					showErrorDialog = false;
				}
			}
		}

		if(!showErrorDialog){
			int color = sEtInputText.getCurrentTextColor();
			
			Typeface tf = sEtInputText.getTypeface();

			FontStyle mSelectedFontInfo =  null;
			// Converts the checked list position to a flat index; position 0 or no checked row
			// falls back to the first entry.
			if(mLvFontStyle.getCheckedItemPosition() > 0){
				 mSelectedFontInfo = mFontStyles.get(mLvFontStyle.getCheckedItemPosition() -1);
			}else{
				 mSelectedFontInfo = mFontStyles.get(0);
			}


			FontItem fontItem  = mSelectedFontInfo.getFont();
			StyleItem styleItem = mSelectedFontInfo.getStyle();
		
			//set mTextDrawable
			mTextDrawable.setText(text);
			mTextDrawable.setTextColor(color);
			mTextDrawable.setFontTf(tf);
			
			mTextDrawable.setFontName(fontItem.getName());
			mTextDrawable.setFontStyle(styleItem.getName());

			if(mCallback != null){
				// The second argument is the font's productIdentifier, null for fonts built
				// without one.
				mCallback.onFinished(mTextDrawable, fontItem.getProductIdentifier());
			}
		}
        }
		
		// Runs on every path, including empty or blank text.
		try {
			dismiss();
		} catch (Exception e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());

		}
	}

	/**
	 * False whenever no Dialog object exists yet.
	 */
	public boolean isShowing() {
		if (getDialog() != null) {
			return getDialog().isShowing();
		} else {
			return false;
		}
	}
	
}
