package jp.co.veldavik.android.papelook.hellokittycollage.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Message dialogs with an OK button (and Cancel for confirmations).
 */
public class DialogUtil {

	public interface DialogOnClickListener {
		void onOKButtonOnClick();
	}

	public interface ConfirmDialogOnClickListener {
		void onOKButtonOnClick();

		void onCancelButtonOnClick();
	}

	/** Returns an OK dialog that is not shown yet. */
	public static Dialog showDialog(Context context, int titleResId, int messageResId) {
		return new AlertDialog.Builder(context).setTitle(titleResId).setMessage(messageResId)
				.setPositiveButton(android.R.string.ok, null).create();
	}

	/** Shows an OK dialog and returns it; OK calls the listener. */
	public static Dialog showDialog(Context context, String title, String message, final DialogOnClickListener listener) {
		Dialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onOKButtonOnClick();
					}
				}).create();
		dialog.show();
		return dialog;
	}

	/** Shows a dialog whose one button, with the given text, calls the listener. */
	public static void showDialogOkClick(Context context, int titleResId, int messageResId, int buttonResId,
			DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context).setTitle(titleResId).setMessage(messageResId)
				.setPositiveButton(buttonResId, listener).show();
	}

	/** Returns an OK/Cancel dialog that is not shown yet. */
	public static Dialog showConfirmDialog(Context context, String title, String message,
			final ConfirmDialogOnClickListener listener) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onOKButtonOnClick();
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancelButtonOnClick();
					}
				}).create();
	}

	/** Shows a short message; works with any context, also the application context. */
	public static void alert(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
