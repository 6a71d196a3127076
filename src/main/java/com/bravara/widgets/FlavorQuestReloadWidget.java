/*
 * A frame layout showing a reload label and button; a tap anywhere on it asks the registered
 * ReloadListener to reload unless a load is running. startLoading spins the button and blocks
 * further requests until stopLoading clears the animation and the flag.
 */
package com.bravara.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bravara.R;

import java.text.DateFormat;
import java.util.Date;

public class FlavorQuestReloadWidget extends FrameLayout {
	/**
	 * Set only by startLoading and stopLoading; while true, clicks are ignored.
	 */
	protected boolean mIsLoading = false;
	protected TextView mReloadText;
	protected View mReloadButton;
	protected ReloadListener mReloadListener;
	
	public interface ReloadListener {
		public void onReloadRequested(FlavorQuestReloadWidget v);
	}
	
	public FlavorQuestReloadWidget(Context context) {
		super(context);
		initialize(context);
	}
	
	public FlavorQuestReloadWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}
	
	/**
	 * Both constructors call this; the inflated layout must contain reload_text and reload_button.
	 */
	protected void initialize(Context context) {
		LayoutInflater.from(context).inflate(R.layout.flavorquest_reload_widget, this);
		mReloadText = (TextView) findViewById(R.id.reload_text);
		mReloadButton = findViewById(R.id.reload_button);
		
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!mIsLoading && mReloadListener != null) {
					mReloadListener.onReloadRequested(FlavorQuestReloadWidget.this);
				}
			}
		});
	}
	
	public void startLoading() {
		mReloadButton.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate));
		mIsLoading = true;
	}

	public void stopLoading() {
		mReloadButton.clearAnimation();
		mIsLoading = false;
	}
	
	public boolean isReloading() {
		return mIsLoading;
	}
	
	/**
	 * Shows only the time of day in the default locale's short format, for example "AS OF 3:05
	 * PM"; the date part is dropped.
	 */
	public void updateTime(Date d) {
		mReloadText.setText("AS OF " + DateFormat.getTimeInstance(DateFormat.SHORT).format(d));
	}
	
	public void setReloadText(String text) {
		mReloadText.setText(text);
	}
	
	public void setReloadListener(ReloadListener l) {
		mReloadListener = l;
	}
}
