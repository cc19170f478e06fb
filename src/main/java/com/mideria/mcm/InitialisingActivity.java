/*
 * Startup spinner screen: it passes its image to the parent class to rotate, hides the action bar
 * and reports "Initialising" to accessibility services.
 */
package com.mideria.mcm;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;

import com.mideria.dialog.SpinnerAnimationActivity;

public class InitialisingActivity extends SpinnerAnimationActivity {
	
	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
	    event.getText().add("Initialising");
	    // Returning true marks the event as fully populated with this one text.
	    return true;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_initialising);
		
		setImageToRotate((ImageView)findViewById(R.id.imageToRotate));
		getActionBar().hide();
	}
	
	@Override
	public View onCreateView (View parent, String name, Context context, AttributeSet attrs){		
		return super.onCreateView(parent, name, context, attrs);
	}
	
	
}
