/*
 * Lists the signed-in user's mailbox messages as rows that can be tapped or swiped away. onCreate
 * checks login through JalvivioLiaison, requests the messages and adds one MailBoxItemRow per
 * message, or a single text line when there are none or nobody is signed in. Each row handles its
 * own touches: a tap opens MailBoxDetailActivity with the message text, and a rightward drag
 * slides the row off and asks whether to delete it. Confirming deletes the message by id through
 * JalvivioLiaison and removes the row from the shared mRows container; declining slides the row
 * back.
 */
package com.bravara.activity.more;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravara.R;
import com.bravara.activity.NativeBaseActivity;
import com.bravara.activity.more.utils.JalvivioLiaison;

import java.util.List;

public class MailBoxActivity extends NativeBaseActivity {
	
	/**
	 * Container that holds the rows; set in onCreate before messages are requested, and rows
	 * remove themselves from it when deleted.
	 */
	ViewGroup mRows;
	
	/**
	 * Rightward drag distance in touch pixels that triggers the slide-away; for example, down at
	 * x=50 then a move to x=260 gives a delta of 210, which passes.
	 */
	static int SWIPE_AWAY_THRESHHOLD = 200;
	
	class MailBoxItemRow extends LinearLayout {
		
		/**
		 * Message id passed to deleteMessage when the user confirms deletion.
		 */
		long mId;
		String mPreview;
		String mDate;
		
		Animator mAnimator;
		/**
		 * Holds -1 until an ACTION_DOWN records where the drag began.
		 */
		float mInitialX = -1;
		/**
		 * Set once a drag passes 10 pixels, so the ACTION_UP that ends a drag does not also open
		 * the details.
		 */
		boolean mSwiping = false;
		
		Animator.AnimatorListener mListener; 
		
		/**
		 * Leaves id 0 and preview and date null before construct fills the views.
		 */
		public MailBoxItemRow(Context context) {
			super(context);
			construct(context);
		}
		
		public MailBoxItemRow(Context context, long id, String preview, String date) {
			super(context);
			// Fields must be assigned before construct, because construct copies them into the
			// inflated text views.
			mId = id;
			mPreview = preview;
			mDate = date;
			construct(context);
		}
		
		protected void launchDetails() {
			Intent i = new Intent(getContext(), MailBoxDetailActivity.class);
			i.putExtra(MailBoxDetailActivity.MAIL_TEXT, mPreview);
			getContext().startActivity(i);
		}
		
        /**
         * Every handled action returns true, so the row keeps receiving the whole gesture; only a
         * positive (rightward) delta counts, and a leftward drag never swipes.
         */
        public boolean onTouchEvent(MotionEvent evt) {
            boolean result = false;
            if (evt.getAction() == MotionEvent.ACTION_DOWN) {
            		mInitialX = evt.getX();
            		result = true;
            } else if (evt.getAction() == MotionEvent.ACTION_MOVE) {
        			float x = evt.getX();
        			float delta = x - mInitialX;
        			if (delta > 10) mSwiping = true;
        			
        			// user's swiped far enough, so remove it
        			if (delta > SWIPE_AWAY_THRESHHOLD && !mAnimator.isStarted()) {
        				// The isStarted check keeps the stream of move events from restarting the
        				// slide while it is already running.
        				mAnimator.start();
        			}
        			result = true;
            } else if (evt.getAction() == MotionEvent.ACTION_UP) {
        			// A release with no drag past 10 pixels counts as a tap.
        			if (!mSwiping) {
        				launchDetails();
        			}
        			mSwiping = false;
        			result = true;
            } else if (evt.getAction() == MotionEvent.ACTION_CANCEL) {
        			mSwiping = false;
        			result = true;
            }
            return result;
        }
		
		protected void construct(Context context) {
			setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			setOrientation(LinearLayout.VERTICAL);
			LayoutInflater.from(getContext()).inflate(R.layout.more_mail_item_row, this, true);
			
			((TextView)findViewById(R.id.preview)).setText(mPreview);
			((TextView)findViewById(R.id.date)).setText(mDate);
			
			// With only an end value, the animator moves translationX from its current value to
			// 1280, pushing the row off to the right.
			mAnimator = ObjectAnimator.ofFloat(this, "translationX", 1280);
						
			mListener = new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) { }
				@Override
				public void onAnimationRepeat(Animator animation) { }
				@Override
				public void onAnimationCancel(Animator animation) { }
				@Override
				public void onAnimationEnd(Animator animation) {
					// The confirmation appears only after the slide finishes, and the row stays
					// off screen until the user answers.
					new AlertDialog.Builder(getContext())
						.setTitle(getContext().getString(R.string.more_mailbox_delete_title))
						.setMessage(getContext().getString(R.string.more_mailbox_delete_mesg))
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								JalvivioLiaison.the(getContext()).deleteMessage(mId);
								// The row is removed locally right after the delete call, without
								// waiting for any result.
								mRows.removeView(MailBoxItemRow.this);
							}
							
						})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Declining animates translationX back to 0, so the row returns to
								// its place.
								ObjectAnimator.ofFloat(MailBoxItemRow.this, "translationX", 0).start();
							}
							
						})
						.show();
				}
				
			};			
			
			mAnimator.addListener(mListener );
			
			// Registering a listener marks the row clickable; the listener does nothing, because
			// taps are handled in onTouchEvent.
			setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
				}
				
			});
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.more_mail_activity);
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.more_mailbox_title));
		mRows = (ViewGroup) findViewById(R.id.rows);
		// Local alias that the callback uses to add rows.
		final ViewGroup vg = mRows;
		
		if (JalvivioLiaison.the(this).isLoggedIn()) {
			
			JalvivioLiaison.the(this).requestMessages(new JalvivioLiaison.MailboxListener() {

				@Override
				public void onMessagesReceived(List<JalvivioLiaison.MailboxMessage> messages) {
					// An empty list shows the empty-mailbox text instead of rows.
					if (messages.size() == 0)
						setText(getString(R.string.more_mailbox_empty), vg);
					else {
						for(JalvivioLiaison.MailboxMessage m: messages) {
							// The message code becomes the row id used for deletion, and the
							// message text becomes the preview shown and opened.
							vg.addView(new MailBoxItemRow(MailBoxActivity.this, m.code, m.message, m.date));
						}
					}
					
				}
				
			});
		} else {
			setText(getString(R.string.more_mailbox_sign_in), vg);
		}
	}
	
	/**
	 * Appends a plain TextView with the given text to the group; used for the empty and sign-in
	 * notices.
	 */
	public void setText(String text, ViewGroup vg) {
		TextView tv = new TextView(this);
		tv.setText(text);
		vg.addView(tv);
	}
}
