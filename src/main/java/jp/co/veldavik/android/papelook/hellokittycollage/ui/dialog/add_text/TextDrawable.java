/*
 * Drawable that renders multi-line text scaled to fill its bounds. All measuring uses mOrigPaint
 * at the fixed DEFAULT_TEXT_SIZE. From the line with the most characters it keeps mWidthText, that
 * line's width, and mDH, its height beyond a reference height. draw derives the real text size
 * from bounds width over mWidthText, so the drawable's bounds, not mTextSize, decide how large the
 * text appears. setText, setTextSize and setFontTf call refresh, which remeasures and replaces the
 * bounds with the measured rectangle.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui.dialog.add_text;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;

public class TextDrawable extends Drawable {
  
  // Fields
  public static Typeface DEFAULT_TYPEFACE = Typeface.DEFAULT;
  
  public static int DEFAULT_TEXT_COLOR = Color.BLACK;
  /**
   * Reference size for mOrigPaint; every width and height in this class is measured at this size
   * and scaled in draw.
   */
  public static float DEFAULT_TEXT_SIZE = 44.0f;

  private String mText = ""; 
  private int mTextColor = Color.BLACK;
  /**
   * draw overwrites this with the size it derives from the bounds, so after a draw it holds the
   * displayed size.
   */
  private float mTextSize = 22.0f;
  private Typeface mFontTf = Typeface.DEFAULT;
  private String mFontName = "Arial";
  private String mFontStyle = "-";
  /**
   * Width of the longest line at the reference size. draw divides by it, and for text with no
   * visible glyphs it stays 0, making the float ratio infinite or NaN.
   */
  private int mWidthText = 0;
  /**
   * draw sets the last line's baseline this many reference units, scaled, above the bottom of the
   * bounds.
   */
  private int mDH = 0;
  /**
   * Static and shared by every instance; only ever set to true here, by the copy constructor.
   */
  public static boolean isOldText = false;
  
  // Objects
  private final Paint mPaint;
  /**
   * Measuring paint: always fake bold at DEFAULT_TEXT_SIZE, and only its typeface changes, through
   * setFontTf.
   */
  private final Paint mOrigPaint;
  /**
   * Stays 0 unless set by the full constructor or setNewVersion; in the full constructor any value
   * other than 1 turns on fake bold for mPaint.
   */
  private int mNewVersion;

  // Constructor
  public TextDrawable() {
    // Initialize
    mPaint = new Paint();
    mPaint.setColor(mTextColor);
    mPaint.setTypeface(mFontTf);
    mPaint.setTextSize(mTextSize);
    mPaint.setAntiAlias(true);
    mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    mPaint.setTextAlign(Paint.Align.LEFT);
    
    mOrigPaint = new Paint();
    mOrigPaint.setTypeface(mFontTf);
    mOrigPaint.setTextSize(DEFAULT_TEXT_SIZE);
    mOrigPaint.setAntiAlias(true);
    mOrigPaint.setFakeBoldText(true);
    mOrigPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    mOrigPaint.setTextAlign(Paint.Align.LEFT);
  }
  
  public TextDrawable(String text, int textColor, float textSize, Typeface tf, String fontName, String fontStyle, int newVersion) {
    // Initialize
    this.mText = text;
    this.mTextColor = textColor;
    this.mTextSize = textSize;
    this.mFontTf = tf;
    this.mFontName = fontName;
    this.mFontStyle = fontStyle;
    
    mPaint = new Paint();
    mPaint.setColor(mTextColor);
    mPaint.setTypeface(mFontTf);
    mPaint.setTextSize(mTextSize);
    mPaint.setAntiAlias(true);
    this.mNewVersion = newVersion;
    if(newVersion != 1) {
    	mPaint.setFakeBoldText(true);
    }
    mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    mPaint.setTextAlign(Paint.Align.LEFT);
    

    mOrigPaint = new Paint();
    mOrigPaint.setTypeface(mFontTf);
    mOrigPaint.setTextSize(DEFAULT_TEXT_SIZE);
    mOrigPaint.setAntiAlias(true);
    mOrigPaint.setFakeBoldText(true);
    mOrigPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    mOrigPaint.setTextAlign(Paint.Align.LEFT);

    Rect b= new Rect();
    String s;
    // The reference height here is the bounds of "1d". refresh and the copy constructor use
    // getSampleHeight instead, which is never taller, so mDH can differ for the same text.
    s ="1d";
    mOrigPaint.getTextBounds(s, 0, s.length(), b);
    int standardHeight= b.height();
    
    // Width and height offset are taken from the longest line
    String[] recs = this.mText.split("\r\n|\r|\n");
    String maxRecs = "";
    for(String str : recs) {
    	if(maxRecs.length() < str.length()) {
    		maxRecs = str;
    	}
    }
    mOrigPaint.getTextBounds(maxRecs, 0, maxRecs.length(), b);
    mWidthText = b.width();
    mDH= b.height() - standardHeight;
  }
  
  public TextDrawable(TextDrawable other) {
    // Initialize
	isOldText = true;
    this.mText = other.getText();
    this.mTextColor = other.getTextColor();
    this.mTextSize = other.getTextSize();
    this.mFontTf = other.getFontTf();
    this.mFontName = other.getFontName();
    this.mFontStyle = other.getFontStyle();
    
    // Unlike the full constructor, mPaint gets no fake bold here, and mNewVersion is not copied,
    // so the copy holds 0.
    mPaint = new Paint();
    mPaint.setColor(mTextColor);
    mPaint.setTypeface(mFontTf);
    mPaint.setTextSize(mTextSize);
    mPaint.setAntiAlias(true);
    mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    mPaint.setTextAlign(Paint.Align.LEFT);
    

    mOrigPaint = new Paint();
    mOrigPaint.setColor(mTextColor);
    mOrigPaint.setTypeface(mFontTf);
    mOrigPaint.setTextSize(DEFAULT_TEXT_SIZE);
    mOrigPaint.setAntiAlias(true);
    mOrigPaint.setFakeBoldText(true);
    mOrigPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    mOrigPaint.setTextAlign(Paint.Align.LEFT);

    // Like refresh, this measures the longest line and takes its reference height from
    // getSampleHeight.
    int standardHeight = getSampleHeight(mText);
    String[] recs = this.mText.split("\r\n|\r|\n");
    String maxRecs = "";
    for(String line : recs) {
    	if(maxRecs.length() < line.length()) {
    		maxRecs = line;
    	}
    }
    Rect b= new Rect();
    mOrigPaint.getTextBounds(maxRecs, 0, maxRecs.length(), b);
    mWidthText = b.width();
    mDH= b.height() - standardHeight;
  }

  @Override
  public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    // Example: bounds 220 px wide and mWidthText 110 give a ratio of 2.0, so text is drawn at 2.0
    // × 44 = 88.
    float scaleRatio = (float)bounds.width()/mWidthText;
    mTextSize= scaleRatio*mOrigPaint.getTextSize();
    mPaint.setTextSize(mTextSize);
    mPaint.setTypeface(mFontTf);
    mPaint.setColor(mTextColor);

    float height = bounds.top + bounds.height() - mDH*scaleRatio;
    
    ALog.i("TextDrawable", "height:" + height);
    
    // Lines are drawn from the last one upwards
    String[] recs = this.mText.split("\r\n|\r|\n");
    // Lines are drawn from the last one upwards, each at the left edge of the bounds.
    for(int i = recs.length - 1; i >= 0; i--) {
    	canvas.drawText(recs[i], bounds.left, height, mPaint);
    	// ascent is negative and descent positive, so the sum is normally negative and the
    	// baseline moves up: ascent −80 and descent 20 give a step of −120.
    	height += 2*(mPaint.ascent() + mPaint.descent());
    }
  }
  
  @Override 
  public int getIntrinsicWidth() { 
      // Measured at the reference size, not the drawn size. Text made only of line breaks splits
      // to an empty array and returns 0.
      String[] recs = this.mText.split("\r\n|\r|\n");
      if(recs.length == 0) {
    	  return 0;
      }
      String maxRecs = recs[0];
      for(String str : recs) {
      	if(maxRecs.length() < str.length()) {
      		maxRecs = str;
      	}
      }

      Rect b= new Rect();

      mOrigPaint.getTextBounds(maxRecs, 0, maxRecs.length(), b);
	  ALog.d("TextDrawable", "getIntrinsicWidth__" + b.width());

      return b.width();
  }
  
  @Override 
  public int getIntrinsicHeight() { 
	  
      getBounds();
      Rect b = new Rect();
 
      // Measures the whole string at once; this result is used only in the single-line case below.
      mOrigPaint.getTextBounds(mText, 0, mText.length(), b);
      
	  ALog.d("TextDrawable", "getIntrinsicHeight__" + b.height());
	  
      String[] recs = this.mText.split("\r\n|\r|\n");

      getBounds();

      String sampleText = "JjgT";
      Rect sampleBounds = new Rect();
      
      int sampleLength = sampleText.length();
      mOrigPaint.getTextBounds(sampleText, 0, sampleLength, sampleBounds);
      
      if (recs.length > 1) {
    	  // Multi-line height is the sample height for each line plus a third of it, scaled by
    	  // mTextSize/44, for each gap. For a sample height of 40, 3 lines and mTextSize 44: 120 +
    	  // 40 × 1 × 2/3 ≈ 146. The result depends on mTextSize, which draw rewrites.
    	  return (int) (sampleBounds.height()*recs.length + sampleBounds.height() * (mTextSize/DEFAULT_TEXT_SIZE) *(recs.length - 1)/3.0f);
      } else {
    	  return b.height();
      }
  }

  @Override
  public void setAlpha(int alpha) {
    mPaint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
    mPaint.setColorFilter(cf);    
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }
  
  public void refresh() {
      String[] recs = this.mText.split("\r\n|\r|\n");
      if(recs.length == 0) {
    	  // Text that is only line breaks leaves the earlier measurements and bounds unchanged.
    	  return;
      }
      String maxRecs = recs[0];
      for(String str : recs) {
      	if(maxRecs.length() < str.length()) {
      		maxRecs = str;
      	}
      }

      int standardHeight = getSampleHeight(mText);
      Rect b= new Rect();
      mOrigPaint.getTextBounds(maxRecs, 0, maxRecs.length(), b);
      mWidthText = b.width();
      mDH= b.height() - standardHeight;
      ALog.i("TextDrawable", "mDH height:" + mDH);
      // getTextBounds returns a rectangle relative to the text origin, so top is normally
      // negative; that rectangle becomes the drawable's bounds as is.
      this.setBounds(b);
  }
  
  // Tallest single character of the text, capped at the height of "1d"
  private int getSampleHeight(String s) {
	    Rect b= new Rect();
	    int max= 0;
	    for(int i=0; i< s.length(); i++) {
	      // Each single char is measured separately; for "ag" the result is the taller of the two
	      // glyph boxes, before the cap below.
	      mOrigPaint.getTextBounds(s.substring(i,i+1), 0, 1, b);
	      int bh= b.height();
	      if(bh > max) {
	          max= bh;
	      }
	    }
	    mOrigPaint.getTextBounds("1d", 0, 2, b);
	    int sh= b.height();
	    if(max > sh) {
	      max= sh;
	    }
	    return max;
	  }
  
  // Setters
  public void setText(String text) {
	this.mText = text;
	refresh();
  }
  
  public void setTextColor(int tc) {
    // Color does not affect measurement, so no refresh is needed.
    this.mTextColor = tc;
    mPaint.setColor(mTextColor);
  }
  
  public void setTextSize(float ts) {
    this.mTextSize = ts;
    // refresh measures with mOrigPaint at DEFAULT_TEXT_SIZE, so ts does not change mWidthText or
    // mDH, and draw later replaces mTextSize from the bounds.
    mPaint.setTextSize(mTextSize);    
    refresh();
  }
  
  public void setFontTf(Typeface ctf) {
    this.mFontTf = ctf;
    mPaint.setTypeface(mFontTf);
    // Both paints take the typeface, so measurements from refresh match what draw renders.
    mOrigPaint.setTypeface(mFontTf);
    refresh();
  }
  
  // Getters
  public String getText() {
    return this.mText;
  }
  
  public int getTextColor() {
    return this.mTextColor;
  }
  
  public float getTextSize() {
    return this.mTextSize;
  }
  
  public Typeface getFontTf() {
    return this.mFontTf;
  }
  
  public String getFontName() {
	  return this.mFontName;
  }
  
  public void setFontName(String fontName) {
	  // Name and style strings are only stored and returned; they play no part in measuring or
	  // drawing.
	  this.mFontName = fontName;
  }
  
  public String getFontStyle() {
	  return this.mFontStyle;
  }
  
  public void setFontStyle(String fontStyle) {
	  this.mFontStyle = fontStyle;
  }

  public int getDH() {
	  return mDH;
  }
  
  public int getNewVersion() {
	  return mNewVersion;
  }
  
  public void setNewVersion(int newVersion) {
	  this.mNewVersion = newVersion;
  }
}
