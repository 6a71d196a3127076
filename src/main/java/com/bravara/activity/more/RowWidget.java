/*
 * A row in the More menu that shows an icon and a title and opens a target activity. On release of
 * a touch, it starts a 750 ms animation that grows a filled circle ("ink") from the touch point
 * while fading it out, and it launches the target class when the animation ends. The animators
 * drive the radius and inkAlpha properties through their getters and setters, and dispatchDraw
 * paints the background, then the circle, then the children.
 */
package com.bravara.activity.more;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravara.R;

class RowWidget extends LinearLayout {
	
	protected String mTitle;
	/**
	 * A value of -1 means no icon is set on the image view.
	 */
	protected int mIconDrawable;
	
	protected View.OnClickListener mListener;

	protected int mBGColor;
	protected int mHighlightColor;
	protected Paint mInkPaint;

	protected float mInkCenterX;
	protected float mInkCenterY;
	protected float mInkRadius;
	protected int mInkAlpha;
	/**
	 * Last ink animation; a new tap starts only when this is null or no longer running.
	 */
	protected AnimatorSet mInkAnimations;
	
	protected Class mTargetClass;
	
	public RowWidget(Context context, int icon, String title, Class targetClass) {
		super(context);
		construct(context, icon, title, targetClass);
	}
	
	protected void construct(Context context, int icon, String title, Class targetClass) {
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setOrientation(LinearLayout.VERTICAL);
		
		mTitle = title;
		mIconDrawable = icon;
		
		LayoutInflater.from(getContext()).inflate(R.layout.more_row_widget, this, true);
		TextView tv = (TextView)findViewById(R.id.title);
		if (tv != null)
			tv.setText(mTitle);
		
		ImageView icn = (ImageView)findViewById(R.id.icon);
		// The null checks allow a layout without these views, and -1 skips the icon.
		if (icn != null && mIconDrawable != -1)
			icn.setImageResource(mIconDrawable);
		
		mBGColor = getResources().getColor(R.color.more_primary); 
		mHighlightColor = getResources().getColor(R.color.more_highlight);
		
		mInkPaint = new android.graphics.Paint();
		mInkPaint.setStyle(Paint.Style.FILL);
		mInkPaint.setColor(mHighlightColor);
		mInkPaint.setStrokeWidth(10.0f);
		
		// Full opacity until the first animation changes it.
		mInkAlpha = 0xFF;
		
		mTargetClass = targetClass;
	}
	
	/**
	 * ACTION_DOWN is consumed so that the matching ACTION_UP reaches this view; move events return
	 * false.
	 */
	public boolean onTouchEvent(MotionEvent evt) {
        boolean result = false;
        if (evt.getAction() == MotionEvent.ACTION_DOWN) {
        	
        	result = true;
        } else if (evt.getAction() == MotionEvent.ACTION_UP && (mInkAnimations == null || !mInkAnimations.isStarted())) {
			mInkCenterX = evt.getX();
			mInkCenterY = evt.getY();
			mInkRadius = 42;
			result = true;
			int inkAnimDuration = 750;
			// ObjectAnimator finds setRadius and setInkAlpha by these property names; over 750 ms,
			// the radius grows from 0 to 1280 while the alpha falls from 255 to 0.
			ObjectAnimator radiusAnimator = ObjectAnimator.ofFloat(this, "radius", 0, 1280).setDuration(inkAnimDuration);
			ObjectAnimator alphaAnimator = ObjectAnimator.ofInt(this, "inkAlpha", 255, 0).setDuration(inkAnimDuration);
			
			AnimatorSet animations = new AnimatorSet();
			mInkAnimations = animations;
			animations.playTogether(radiusAnimator, alphaAnimator);
			animations.start();
			
			animations.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationCancel(Animator animation) { }
				@Override
				public void onAnimationEnd(Animator animation) {
					// Launches the target only after the ink finishes, so each accepted tap opens
					// it once.
					Intent i = new Intent(getContext(), mTargetClass);
					getContext().startActivity(i);
				}
				@Override
				public void onAnimationRepeat(Animator animation) { }
				@Override
				public void onAnimationStart(Animator animation) { }
			});
        }
        return result;
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The animator only stores the alpha in the field, so it is applied to the paint on every
		// draw.
		mInkPaint.setAlpha(mInkAlpha);
		canvas.drawColor(mBGColor);
		canvas.drawCircle(mInkCenterX, mInkCenterY, mInkRadius, mInkPaint);
		// Children are drawn last, so the ink stays behind the icon and title.
		super.dispatchDraw(canvas);
	}
	
	// PROPERTIES FOR ANIMATING/////////////////////////
	public float getRadius() { 
		return mInkRadius;
	}; 
	
	/**
	 * invalidate only schedules a redraw, and that redraw reads the new radius set just below.
	 */
	public void setRadius(float val) {
		invalidate();
		mInkRadius = val;
	};
	
	public int getInkAlpha() { 
		invalidate();
		return mInkAlpha;
	}; 
	
	public void setInkAlpha(int val) {
		// This setter does not invalidate; the radius setter, which runs in the same animation
		// set, triggers the redraw.
		mInkAlpha = val;
	};
}
