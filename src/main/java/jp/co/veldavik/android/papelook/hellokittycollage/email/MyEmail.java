package jp.co.veldavik.android.papelook.hellokittycollage.email;

import android.content.Context;
import android.content.Intent;

/**
 * Opens the user's mail app (through a chooser) with the recipients, subject and text filled in.
 */
public class MyEmail {

	private Context mContext;
	private String[] mTo;
	private String[] mCc;
	private String[] mBcc;
	private String mSubject;
	private String mText;

	public MyEmail(Context context, String[] to, String[] cc, String[] bcc, String subject, String text) {
		mContext = context;
		mTo = to;
		mCc = cc;
		mBcc = bcc;
		mSubject = subject;
		mText = text;
	}

	public void sendMail() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, mTo);
		if (mCc != null) {
			intent.putExtra(Intent.EXTRA_CC, mCc);
		}
		if (mBcc != null) {
			intent.putExtra(Intent.EXTRA_BCC, mBcc);
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
		intent.putExtra(Intent.EXTRA_TEXT, mText);
		mContext.startActivity(Intent.createChooser(intent, null));
	}
}
