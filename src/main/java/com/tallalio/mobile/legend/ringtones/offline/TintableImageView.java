/*
 * Tints an ImageView's drawable through a ColorStateList that comes from the tintColor attribute
 * at construction or from setTint later. The color for the current drawable state is applied as a
 * color filter with the stored PorterDuff mode, and it is applied again on drawable-state changes
 * when the list is stateful.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Overrides the default {@link android.widget.ImageView ImageView} to allow for on-the-fly color changing of the
 * icon in the view.
 */

public class TintableImageView extends ImageView {
	private ColorStateList tint;

	/**
	 * SRC_IN keeps the drawable's alpha shape and replaces its colors with the tint color.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView (Context context, AttributeSet attributes) {
		super (context, attributes);

		loadAttributes (context, attributes, 0);
	}

	public TintableImageView (Context context, AttributeSet attributes, int defaultStyle) {
		super (context, attributes, defaultStyle);

		loadAttributes (context, attributes, defaultStyle);
	}

	private void applyTint () {
		if (tint != null)
			setColorFilter (tint.getColorForState (getDrawableState (), 0), tintMode);
	}

	private void loadAttributes (Context context, AttributeSet attributes, int defaultStyle) {
		TintTypedArray atts;

		if (context != null)
			try {
				atts = TintTypedArray.obtainStyledAttributes (context, attributes, R.styleable.TintableImageView, defaultStyle, 0);
				// A resource id is resolved through AppCompatResources; without one, the attribute
				// is read directly, which can leave tint null when it is unset.
				final int colorResId = atts.getResourceId (R.styleable.TintableImageView_tintColor, 0);

				tint = (colorResId != 0) ? AppCompatResources.getColorStateList (context, colorResId) : atts.getColorStateList (R.styleable.TintableImageView_tintColor);

				atts.recycle ();

				applyTint ();
			} catch (Resources.NotFoundException ignore) {
			} // if
	} // loadAttributes

	@Override protected void drawableStateChanged () {
		super.drawableStateChanged ();

		// A list that is not stateful has one color, which was already applied, so state changes
		// skip reapplying it.
		if (tint != null && tint.isStateful ())
			applyTint ();
	} // drawableStateChanged

	public final void setTint (ColorStateList tintList, PorterDuff.Mode mode) {
		tint = tintList;
		tintMode = mode;

		// A null list removes any existing filter, including one that came from the XML attribute.
		if (tint != null) {
			super.setColorFilter (tint.getColorForState (getDrawableState (), 0), tintMode);

			invalidate ();
		} else {
			super.clearColorFilter ();
		} // if/else
	} // setTint
}	// TintableImageView
