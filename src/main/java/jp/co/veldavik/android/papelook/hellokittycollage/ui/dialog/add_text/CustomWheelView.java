/*
 * Wheel view that reports value changes to one optional callback but holds back the per-step
 * change events fired while a scroll is in progress. A scrolling listener raises a shared flag on
 * start and clears it on finish, and the changing listener checks that flag. When scrolling ends,
 * one final onChanged carries the current item. Every constructor calls initCustomWheelView, so
 * each instance registers both listeners.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui.dialog.add_text;

import android.content.Context;
import android.util.AttributeSet;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

public class CustomWheelView extends WheelView {
	/**
	 * True between onScrollingStarted and onScrollingFinished; while it is set, item changes are
	 * not forwarded to mCallback.
	 */
	private boolean mIsScrolling = false;
	private CustomWheelViewCallback mCallback;
	
	public interface CustomWheelViewCallback {
		public void onChanged(WheelView wheel, int oldValue, int newValue);
	}
	
	public CustomWheelView(Context context) {
		super(context);
		
		initCustomWheelView(context);
	}
	
	public CustomWheelView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    
	    initCustomWheelView(context);
	}

	public CustomWheelView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    
		initCustomWheelView(context);
	}
	
	/**
	 * Each call adds another pair of listeners, so a second call would make every change reach the
	 * callback twice.
	 */
	public void initCustomWheelView(Context context) {
        // Item change listeners
		addChangingListener(new OnWheelChangedListener() {
			  public void onChanged(WheelView wheel, int oldValue, int newValue) {
				  if(!mIsScrolling) {
					  if(mCallback != null) {
						  mCallback.onChanged(wheel, oldValue, newValue);
					  }
				  }
			  }
			});
        
        addScrollingListener(new OnWheelScrollListener() {
  			@Override
  			public void onScrollingStarted(WheelView wheel) {
				  mIsScrolling = true;
  			}
  			
  			@Override
  			public void onScrollingFinished(WheelView wheel) {
	      		  mIsScrolling = false;
	      		  if(mCallback != null) {
	      			  // oldValue is always 0 here rather than the item shown before the scroll, so
	      			  // after a drag only newValue is meaningful.
	      			  mCallback.onChanged(wheel, 0, getCurrentItem());
	      		  }
  			}
  		});
	}
	
	public CustomWheelViewCallback getCallback() {
		return mCallback;
	}
	public void setCallback(CustomWheelViewCallback mCallback) {
		this.mCallback = mCallback;
	}
}
