/*
 * Provides an ImageView that, while being measured, sizes itself to keep its drawable's
 * proportions along the axes chosen by the aspectMatch bit flags. The size can optionally be
 * capped by a fraction of a chosen ancestor's size. The constructor reads the XML attributes once
 * into final fields. onMeasure first caps the available content size by that ancestor, then
 * rewrites one or both measure specs as EXACTLY and passes them to ImageView's onMeasure. With no
 * drawable, no match axis, or a nonpositive intrinsic size on the needed axis, the original specs
 * are passed through unchanged.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
* Extended version of an android ImageView that has the ability to be resized, keeping
* the aspect ratio of its drawable, along one or both of its axes.
**/
public class AspectRatioImageView extends ImageView {

    /**
     * Set from bit 0 of aspectMatch; the height is then derived from the width.
     */
    private final boolean matchWidth;
    /**
     * Set from bit 1 of aspectMatch; the width is then derived from the height.
     */
    private final boolean matchHeight;
    /**
     * Fraction of the ancestor's size used as a cap; defaults to 1.0, and the cap is skipped when
     * both ratios are 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;
    /**
     * -1 means no ancestor cap is configured.
     */
    private final int ratioParentId;

    /**
     * Constructor for the AspectRatioImage view.
     * @param context Application Context.
     * @param attrs Set of custom XML attributes from R.styleable.AspectRatioImageView.
     */
    public AspectRatioImageView (Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }

    /**
     * Constructor for the AspectRatioImageView.
     * @param context Application Context.
     * @param attrs Set of custom XML attributes from R.styleable.AspectRatioImageView.
     * @param defStyle Default style attribute.
     */
    public AspectRatioImageView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Example: aspectMatch 3 sets both flags, 1 sets only width, 2 only height, and the
        // default 0 sets neither, which falls through to plain ImageView measuring.
        matchWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
        matchHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
        ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The TypedArray must be recycled after its values are copied into the fields.
        a.recycle();
    }

    /**
     * Overriden onMeasure method that calculates the correct aspect ratio to override other
     * specified dimensions, if needed.
     * @param widthMeasureSpec Measure specification for width imposed by parent layout.
     * @param heightMeasureSpec Measure specification for height imposed by parent layout.
     */
    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        int modeW = MeasureSpec.getMode(widthMeasureSpec);
        int modeH = MeasureSpec.getMode(heightMeasureSpec);

        int specSizeW = MeasureSpec.getSize(widthMeasureSpec);
        int specSizeH = MeasureSpec.getSize(heightMeasureSpec);

        int paddingH = getPaddingLeft() + getPaddingRight();
        int paddingV = getPaddingTop() + getPaddingBottom();

        // Content sizes exclude padding; padding is added back whenever a new spec is built.
        double widthSpecs = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
        double heightSpecs = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

        double maxWidth = -1;
        double maxHeight = -1;

        // A ratioParent id alone has no effect; at least one ratio must differ from 1.0 for the
        // ancestor search to run.
        if( ratioParentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0) ) {
            // Limit the size by the scaled size of the ancestor whose id is ratioParentId
            ViewParent curParent = this.getParent();
            // Walks up the hierarchy and stops at the first ancestor with a matching id; if none
            // matches, maxWidth and maxHeight stay -1 and nothing is capped.
            while( curParent != null ) {
                View parentView = (View) curParent;
                if( parentView.getId() == ratioParentId ) {
                    ViewGroup.LayoutParams parentLayoutParams = parentView.getLayoutParams();
                    if( parentLayoutParams != null ) {
                        // A positive layout width is a fixed size; otherwise the measured width is
                        // used. Example: a measured width of 400, widthRatio 0.5 and padding 20
                        // give a cap of 180.
                        maxWidth = (parentLayoutParams.width > 0 ? parentLayoutParams.width : parentView.getMeasuredWidth()) * widthRatio - paddingH;
                        maxHeight = (parentLayoutParams.height > 0 ? parentLayoutParams.height : parentView.getMeasuredHeight()) * heightRatio - paddingV;
                        // The cap only shrinks the available size, never enlarges it, and a
                        // nonpositive cap is ignored.
                        if (maxWidth > 0 && widthSpecs > maxWidth) {
                            widthSpecs = maxWidth;
                        }
                        if (maxHeight > 0 && heightSpecs > maxHeight) {
                            heightSpecs = maxHeight;
                        }
                    }
                    break;
                }
                curParent = parentView.getParent();
            }
        }

        Drawable drawable = getDrawable();
        if( drawable != null ) {
            if( matchWidth && matchHeight ) {
                double iw = drawable.getIntrinsicWidth();
                double ih = drawable.getIntrinsicHeight();
                if( iw > 0 && ih > 0 ) {
                    // The smaller scale fits both axes. Example: content 300x200 with a 100x50
                    // drawable gives scales 3 and 4, so 3 is used and the result is 300x150. abs
                    // keeps the scale nonnegative if padding exceeds the spec size.
                    double ratio = Math.min(Math.abs(widthSpecs / iw), Math.abs(heightSpecs / ih));
                    double scaledW = iw * ratio;
                    double scaledH = ih * ratio;

                    // Adding 0.5 before the int cast rounds a positive size to the nearest pixel;
                    // the padding is then added back.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (scaledW + 0.5) + paddingH, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (scaledH + 0.5) + paddingV, MeasureSpec.EXACTLY);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                        return;
                }
            } else if (matchWidth) {
                double iw = drawable.getIntrinsicWidth();
                double ih = drawable.getIntrinsicHeight();

                if (iw > 0) {
                    // Example: width 300 with a 100x50 drawable gives height 150; the width spec
                    // is left as the parent supplied it.
                    heightSpecs = widthSpecs * ih / iw;
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (heightSpecs + 0.5) + paddingV, MeasureSpec.EXACTLY);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else if (matchHeight) {
                double iw = drawable.getIntrinsicWidth();
                double ih = drawable.getIntrinsicHeight();

                if (ih > 0) {
                    // Mirror of the width case. Example: height 150 with a 100x50 drawable gives
                    // width 300, and the height spec is kept.
                    widthSpecs = heightSpecs * iw / ih;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec( (int)(widthSpecs + 0.5) + paddingH, MeasureSpec.EXACTLY );
                } else {
                    super.onMeasure( widthMeasureSpec, heightMeasureSpec );
                    return;
                }
            } else {
                super.onMeasure( widthMeasureSpec, heightMeasureSpec );
                return;
            }
        } else {
            super.onMeasure( widthMeasureSpec, heightMeasureSpec );
            return;
        }

        // Reached only after at least one spec was rewritten as EXACTLY, so ImageView measures to
        // the forced size.
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
    }
}
