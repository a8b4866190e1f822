/*
 * Intercepts the Back key before the soft keyboard handles it, so that releasing Back closes the
 * add-text dialog registered through setAddTextDialog. Back key-downs, other keys and Back events
 * that arrive with no dispatcher state go on to the normal pre-IME dispatch.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui.dialog.add_text;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;

public class AddTextDialogRootRelativeLayout extends RelativeLayout {
	private AddTextDialogFragment mAddTextDialog;

	public AddTextDialogRootRelativeLayout(Context context) {
		super(context);
	}
	
	public AddTextDialogRootRelativeLayout(Context context,
			AttributeSet attrs) {
	    super(context, attrs);
	}
	
	public AddTextDialogRootRelativeLayout(Context context, AttributeSet attrs,
	        int defStyle) {
	    super(context, attrs, defStyle);
	}

	@Override 
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		ALog.d("CustomRelativeLayout", "dispatchKeyEventPreIme("+event+")");
		
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
		    KeyEvent.DispatcherState state = getKeyDispatcherState();
		    ALog.d("CustomRelativeLayout", "BACKKKK");
		    // Only the key-up is consumed; the matching key-down falls through to super. Returning
		    // true stops the IME and later handlers from also acting on this Back press, even when
		    // no dialog is set or showing.
		    if (state != null && event.getAction() == KeyEvent.ACTION_UP) {
				  if(mAddTextDialog != null && mAddTextDialog.isShowing()) {
					  // A failure while dismissing is logged and swallowed, so the event is still
					  // reported as handled.
					  try {
						  mAddTextDialog.dismiss();
					  } catch(Exception e) {
						  ALog.d("CustomRelativeLayout", "Dismiss AddTextDialog exception");
					  }
				  }
				  
		        return true;
		    }
		}
		
		return super.dispatchKeyEventPreIme(event);
	}
	
	public void setAddTextDialog(AddTextDialogFragment dialog) {
		mAddTextDialog = dialog;
	}
}
