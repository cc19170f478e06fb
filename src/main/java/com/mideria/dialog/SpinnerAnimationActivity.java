package com.mideria.dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.mideria.mcm.BaseWorkflowActivity;

import java.util.ArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Provides animation on a chosen ImageView by rotating
 * the contained image.
 */

public abstract class SpinnerAnimationActivity extends BaseWorkflowActivity {

    /**
     * Runs on the executor thread and posts each frame change to the UI thread.
     */
    private class RotationTask implements Runnable {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // Animations have to be run on the UI thread, so delegate to the UI thread for this operation
                    imageToRotate.startAnimation(rotationFrames.get(frameIndex));
                    // frameIndex cycles through 0 to 7 and is only touched on the UI thread. For
                    // example, frame 7 turns 315 to 360 degrees, then frame 0 starts again.
                    frameIndex = (frameIndex == 7) ? 0 : frameIndex + 1;
                }
            });
        }

    }

    private ImageView imageToRotate = null;
    private ScheduledFuture<?> spinnerTask;
    private ScheduledThreadPoolExecutor executor;

    private ArrayList<Animation> rotationFrames;
    private int frameIndex = 0;

    /**
     * Set the imageView to be rotated. The subclass has to pass its imageView, otherwise an error will be logged to LogCat and the SpinnerAnimationActivity will have no effect
     * @param theImage The ImageView to be rotated
     */
    protected void setImageToRotate(ImageView theImage) {
        this.imageToRotate = theImage;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The way in which a spinner animation is produced is to quickly show several copies of the wheel with a set angular motion applied
        executor = new ScheduledThreadPoolExecutor(2);


        // Pre-populate an array of the different rotation frames to be shown sequentially
        rotationFrames = new ArrayList<Animation>();
        for(int frame=0; frame<8; frame ++) {
            // Each frame turns 45 degrees about the image centre. Fill-after holds the end angle,
            // so eight frames make one full turn.
            RotateAnimation animFrame = new RotateAnimation(frame * 45, (frame + 1) * 45, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animFrame.setFillAfter(true);
            rotationFrames.add(animFrame);
        }
    }


    @Override
    protected void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
    @Override
    protected void onPause() {

        if (spinnerTask != null) {
            // The task is cancelled on pause and replaced on resume, so only one rotation task
            // runs at a time.
            spinnerTask.cancel(true);
        }
        super.onPause();
    }

    /**
     * Publish the animation on the UI thread
     */
    @Override
    protected void onResume() {

        super.onResume();

        if (imageToRotate != null) {
            // A frame starts every 200 ms, so one full turn takes 8 × 200 = 1600 ms.
            spinnerTask = executor.scheduleAtFixedRate(new RotationTask(), 200, 200, TimeUnit.MILLISECONDS);
        } else {
            // The subclass must call setImageToRotate before onResume, for example in onCreate.
            Log.e("com.mideria.mcm", "SpinnerAnimationActivity - ImageView to rotate not set");
        }
    }

}
