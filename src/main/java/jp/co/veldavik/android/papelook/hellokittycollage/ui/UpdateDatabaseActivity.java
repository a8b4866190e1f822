/*
 * Shows a looping sprite animation while the update task started from loadSprite runs and reports
 * progress into a percent label. loadSprite cuts a horizontal sprite sheet into square frames and
 * adds each one to an AnimationDrawable for DURATION ms. It starts the animation only after
 * posting to the image view. A self-rescheduling check on mHandler then restarts the animation
 * whenever it reaches its last frame, and onDestroy clears these pending checks.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.update.UpdateDatabase;

/**
 * Show Update Database screen
 */
public class UpdateDatabaseActivity extends Activity {
    private ImageView mIvIndicator;

    /**
     * Shared so that onDestroy can cancel every pending check that checkIfAnimationDone posts.
     */
    private final Handler mHandler = new Handler();

    /**
     * Milliseconds per frame, also used as the polling interval in checkIfAnimationDone.
     */
    private final static int DURATION = 50;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_database);
        mIvIndicator = (ImageView) findViewById(R.id.ivIndicator);
        loadSprite();
    }

    @Override
    protected void onDestroy() {
        // Without this, the polling Runnable would keep reposting itself after the activity is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * load sprite image from drawable folder
     * 
     */
    public void loadSprite() {
        Bitmap spriteSheet = BitmapFactory.decodeResource(getResources(), R.drawable.sprite_sheet);
        ALog.i("UpdateDatabaseActivity", "loadSprite: height-width:" + spriteSheet.getHeight()
                + "-" + spriteSheet.getWidth());

        // Frames are taken as squares whose side is the sheet height, and integer division drops
        // any partial frame at the end; for example, a 600x100 sheet gives 6 frames, and frame i
        // starts at x = i*100.
        int framesNum = spriteSheet.getWidth() / spriteSheet.getHeight();
        final AnimationDrawable anim = new AnimationDrawable();

        for (int i = 0; i < framesNum; i++) {
            Bitmap frameBmp = Bitmap.createBitmap(spriteSheet, i * spriteSheet.getHeight(), 0,
                    spriteSheet.getHeight(), spriteSheet.getHeight());
            Drawable frame = new BitmapDrawable(getResources(), frameBmp);

            anim.addFrame(frame, DURATION);
        }

        ALog.i("UpdateDatabaseActivity", "loadSprite:" + framesNum);

        mIvIndicator.setImageDrawable(anim);

        TextView tvPercent = (TextView) findViewById(R.id.tvPercent);
        // Update DB
        UpdateDatabase updateDatabase = new UpdateDatabase(this, this, tvPercent);
        // The update task is started before the animation and is given this activity twice plus
        // the percent label.
        updateDatabase.execute();

        // Posting delays the start until the message queue runs after onCreate, when the view is
        // attached to its window.
        mIvIndicator.post(new Runnable() {
            public void run() {
                anim.start();
                checkIfAnimationDone(anim);
            }
        });
    }

    /**
     * animation
     */
    private void runAnim(final AnimationDrawable animDrawable) {
        animDrawable.start();

        // calculate the total duration for the animation
        // frame duration * (number of frames + 1)
        int timeBetweenChecks = DURATION * (animDrawable.getNumberOfFrames() + 1);
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                animDrawable.stop();

                runAnim(animDrawable);
            }
        }, timeBetweenChecks);
    }

    /**
     * Every DURATION ms, the check compares the current frame with the last one (index 5 for a
     * 6-frame sheet); on a match, stop followed by start restarts the animation from the first
     * frame. Both branches reschedule the check, so it runs until onDestroy removes it.
     */
    private void checkIfAnimationDone(final AnimationDrawable animDrawable) {
        int timeBetweenChecks = DURATION;
        Handler h = mHandler;
        h.postDelayed(new Runnable() {
            public void run() {
                if (animDrawable.getCurrent() == animDrawable.getFrame(animDrawable
                        .getNumberOfFrames() - 1)) {
                    animDrawable.stop();
                    animDrawable.start();
                    checkIfAnimationDone(animDrawable);

                } else {
                    checkIfAnimationDone(animDrawable);
                }

            }
        }, timeBetweenChecks);
    }
}
