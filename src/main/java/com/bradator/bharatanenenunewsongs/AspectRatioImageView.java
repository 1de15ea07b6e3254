/*
 * Measures an ImageView so that its drawable keeps its intrinsic aspect ratio, with an optional
 * size cap taken from an ancestor view. The constructor decodes the adjust bit flags, the ancestor
 * id and the two ratios from styled attributes once. onMeasure takes the content size from the
 * incoming specs, may shrink it to a fraction of the ancestor, and then passes EXACTLY specs
 * scaled from the drawable's intrinsic size to ImageView's own measuring. It falls back to the
 * plain specs when there is no drawable, the needed intrinsic size is not positive, or no adjust
 * bit is set.
 */
package com.bradator.bharatanenenunewsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself to keep its drawable's aspect ratio, optionally
 * bounded by a fraction of the size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean adjustHeight;
	private final boolean adjustWidth;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs,
		final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		final int features = a.getInt(R.styleable.AspectRatioImageView_adjust, 0);

		// Bit 1 lets height follow width and bit 2 lets width follow height, so a flag value of 3
		// sets both and switches to fit-inside scaling.
		this.adjustHeight = (features & 1) == 1;
		this.adjustWidth = (features & 2) == 2;
		// The default of -1 means no ancestor cap, and onMeasure then skips the walk up the view
		// tree.
		this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		// Both ratios default to 1.0, and the ancestor walk runs only when at least one of them
		// differs from 1.0.
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthPadding = getPaddingLeft() + getPaddingRight();
		final int heightPadding = getPaddingTop() + getPaddingBottom();

		// Only the spec size is used, never its mode, and padding is taken off so the math works
		// on the content area.
		double reqWidth = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
		double reqHeight = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;

		if (parentId != -1 && (widthRatio != 1.0D || heightRatio != 1.0D)) {
			ViewGroup.LayoutParams lp;
			double parentWidth;
			double parentHeight;
			// The walk ends at the window's top view, whose parent is not a View.
			for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
				final View parentView = (View) parent;
				if (parentView.getId() == parentId) {
					lp = parentView.getLayoutParams();
					if (lp != null) {
						// A positive explicit layout size wins over the measured size, so
						// MATCH_PARENT and WRAP_CONTENT fall back to getMeasuredWidth(); for
						// example lp.width 400 and widthRatio 0.5 give 200, minus the horizontal
						// padding.
						parentWidth = lp.width > 0 ? lp.width * widthRatio : parentView.getMeasuredWidth() * widthRatio;
						parentWidth -= widthPadding;
						parentHeight = lp.height > 0 ? lp.height * heightRatio : parentView.getMeasuredHeight() * heightRatio;
						parentHeight -= heightPadding;
						// The cap can only shrink the request, and a non-positive limit (such as
						// an ancestor not yet measured) is ignored.
						if (parentHeight > 0 && reqHeight > parentHeight) reqHeight = parentHeight;
						if (parentWidth > 0 && reqWidth > parentWidth) reqWidth = parentWidth;
					}
					// The walk stops at the first ancestor with the matching id, even if that
					// ancestor has no layout params.
					break;
				}
			}
		}

		Drawable drawable = getDrawable();
		if (drawable == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else if (adjustHeight && adjustWidth) {
			double intrinsicWidth = drawable.getIntrinsicWidth();
			double intrinsicHeight = drawable.getIntrinsicHeight();
			if (intrinsicWidth > 0 && intrinsicHeight > 0) {
				// The smaller scale wins so the image fits both bounds; for example, a 300x300
				// request and a 100x50 intrinsic size give scales 3 and 6, so 3 is used and the
				// result is 300x150 plus padding.
				double ratio = Math.min(Math.abs(reqWidth / intrinsicWidth), Math.abs(reqHeight / intrinsicHeight));
				// Adding 0.5 before the int cast rounds non-negative sizes to the nearest pixel.
				int newWidth = (int) ((ratio * intrinsicWidth) + 0.5D) + widthPadding;
				int newHeight = (int) ((ratio * intrinsicHeight) + 0.5D) + heightPadding;
				super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else if (adjustHeight) {
			double intrinsicWidth = drawable.getIntrinsicWidth();
			double intrinsicHeight = drawable.getIntrinsicHeight();
			if (intrinsicWidth > 0) {
				// Height follows width: a reqWidth of 300 with a 100x50 drawable gives 150 plus
				// padding, while the original width spec is passed on unchanged.
				int newHeight = (int) (((reqWidth * intrinsicHeight) / intrinsicWidth) + 0.5D)
					+ heightPadding;
				super.onMeasure(widthMeasureSpec, MeasureSpec
					.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else if (adjustWidth) {
			double intrinsicWidth = drawable.getIntrinsicWidth();
			double intrinsicHeight = drawable.getIntrinsicHeight();
			if (intrinsicHeight > 0) {
				// This mirrors the height case: a reqHeight of 150 with a 100x50 drawable gives a
				// width of 300 plus padding.
				int newWidth = (int) (((reqHeight * intrinsicWidth) / intrinsicHeight) + 0.5D)
					+ widthPadding;
				super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth,
					MeasureSpec.EXACTLY), heightMeasureSpec);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
