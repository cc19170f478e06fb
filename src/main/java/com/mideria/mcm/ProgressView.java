/*
 * ImageView that plays the progress_anim animation in fixed steps. Frame count and duration come
 * from XML attributes, 8 frames and 1000 ms by default. The animation starts whenever the view is
 * made visible and is cleared otherwise.
 */
package com.mideria.mcm;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;

public class ProgressView extends ImageView 
{
	private Animation animation;
	
	public ProgressView(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		setAnimation(attributeSet);
	}
	
	private void setAnimation(AttributeSet attributeSet) 
	{
		TypedArray attributes = getContext().obtainStyledAttributes(attributeSet, R.styleable.ProgressView);
		
		int frames = attributes.getInt(R.styleable.ProgressView_progressFrames, 8);
		int duration = attributes.getInt(R.styleable.ProgressView_progressDuration, 1000);

		// The typed array is recycled only after both values are read.
		attributes.recycle();
		
		configureAnimation(frames, duration);		
	}

	public void configureAnimation(final int frames, int duration) {

		Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.progress_anim);
		
		animation.setDuration(duration);
	    
	    // Step the rotation through a fixed number of frames.
	    animation.setInterpolator(new Interpolator() {
	        @Override
	        public float getInterpolation(float input) 
	        {
	            // Snaps progress to frame steps: with 8 frames, an input of 0.3 gives floor(2.4)/8
	            // = 0.25. Each step holds for one eighth of the duration, and 1.0 is reached only
	            // at the very end.
	            return (float)Math.floor(frames*input) / frames;
	        }
	    });
	    
	    this.animation = animation;
	}
	
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if(visibility == View.VISIBLE)
        {
        	startAnimation(animation);
        }
        else
        {
        	clearAnimation();
        }
    }

}
