package com.tallalio.mobile.legend.ringtones.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Implements a generic view for sliding up or down a view element.  The element will be hidden or closed
 * when {@link android.view.View#GONE} is set on the element's visibility.
 */

public class SlidingPanel extends LinearLayout {
	/**
	 * Animation length in milliseconds. It is overwritten by the styled attribute when one is
	 * given.
	 */
	private int duration = 300;

	private boolean animating = false;

	private Animation fadeAnimation = null;

	public SlidingPanel (Context context, AttributeSet attributes) {
		super (context, attributes);

		TypedArray atts;

		atts = context.obtainStyledAttributes (attributes, R.styleable.SlidingPanel, 0, 0);

		// Index 0 of the SlidingPanel styleable. When the attribute is absent, the 300 ms default
		// is kept.
		duration = atts.getInt (R.styleable.SlidingPanel_animationDuration, 300);

		// The TypedArray must not be read after this call.
		atts.recycle ();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	} // SlidingPanel (context, attrs)

	Animation.AnimationListener animationListener = new Animation.AnimationListener () {
		public void onAnimationEnd (Animation a) {
			// Setting GONE at the end of the animation is what marks the panel as closed.
			setVisibility (GONE);
		} // onAnimationEnd (a)

		public void onAnimationRepeat (Animation a) {
		} // onAnimationRepeat (a)

		public void onAnimationStart (Animation a) {
		} // onAnimationStart (a)
	};	// animationListener

	/**
	 * Represents the current state of the slide panel.
	 */
	static class SavedState extends BaseSavedState {
		/** The visibility of the panel. */
		int visibility;

		private SavedState (Parcel in) {
			super (in);

			// Reads must follow the order writeToParcel uses: parent state first, then visibility.
			visibility = in.readInt ();
		} // SavedState (in)

		@Override public void writeToParcel (Parcel out, int flag) {
			super.writeToParcel (out, flag);

			out.writeInt (visibility);
		} // writeToParcel (out, flag)

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState> () {
			public SavedState createFromParcel (Parcel in) {
				return new SavedState (in);
			}

			public SavedState[] newArray (int size) {
				return new SavedState [size];
			}
		};	// CREATOR
	}	// SavedState
}	// SlidingPanel
