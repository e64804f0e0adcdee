package syvito.swahiliradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that resizes itself to keep its drawable's aspect ratio, matching width, height or
 * both, optionally capped by a fraction of a named ancestor's size.
 */
public class AspectRatioImageView
	extends ImageView
{
	private final boolean
		matchWidth,
		matchHeight;

	private final int
		parentViewId;

	private final double
		widthRatio,
		heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context,attrs,0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray ta =
			context.obtainStyledAttributes
			(attrs,R.styleable.AspectRatioImageView,defStyle,0);
		// index 0 is a bit mask: 1 = match width, 2 = match height
		matchWidth =
			((ta.getInt(0,0) & 1) == 1);
		matchHeight =
			((ta.getInt(0,0) & 2) == 2);
		// Returns -1 when no ancestor id is given, which turns off the ancestor cap in onMeasure.
		parentViewId = ta.getResourceId(2,-1);
		// Ratios default to 1, and when both stay at 1 the ancestor lookup is skipped even if an
		// id is set.
		widthRatio = ta.getFloat(3,1F);
		heightRatio = ta.getFloat(1,1F);
		ta.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// get parent's dimensions from widthMeasureSpec and heightMeasureSpec
		int
			widthMode = MeasureSpec.getMode(widthMeasureSpec),
			heightMode = MeasureSpec.getMode(heightMeasureSpec),
			widthSize = MeasureSpec.getSize(widthMeasureSpec),
			heightSize = MeasureSpec.getSize(heightMeasureSpec),
			pl = getPaddingLeft(),
			pt = getPaddingTop(),
			pr = getPaddingRight(),
			pb = getPaddingBottom(),
			hPadding = pl + pr,
			vPadding = pt + pb;
		// Space available for the drawable itself, with padding removed; it can go negative when
		// padding exceeds the spec size.
		double
	        desiredWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding,
	        desiredHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
		View parentView;
		double desiredViewWidth, desiredViewHeight;

		// if this view should be scaled relative to a parent view
		// and we have a ratio other than 1.0 for width and/or height reduction
		if ((parentViewId != -1)
				&& ((widthRatio != 1.0) || (heightRatio != 1.0)))
		{
			// Walks up the hierarchy until the first ancestor with the matching id; if none
			// matches, the loop ends at the root and no cap applies.
			parentView = (getParent() instanceof View) ? (View)getParent() : null;
			while (parentView != null)
			{
				if (parentView.getId() == parentViewId)
				{
					ViewGroup.LayoutParams lp = parentView.getLayoutParams();
					if (lp != null)
					{
						// user has explicitly set parentView width so we use it
						desiredViewWidth = (lp.width > 0) ? lp.width : parentView.getMeasuredWidth();
						// Example: an ancestor 400 wide with widthRatio 0.5 and 20 of horizontal
						// padding caps content width at 180.
						desiredViewWidth = (desiredViewWidth * widthRatio) - hPadding;
						// user has explicitly set parentView height so we use it
						desiredViewHeight = (lp.height > 0) ? lp.height : parentView.getMeasuredHeight();
						desiredViewHeight = (desiredViewHeight * heightRatio) - vPadding;
						// if we have a positive width at this point
						if (desiredViewWidth > 0)
						{
							// if actual width is greater, shrink to desired width
							if (desiredWidth > desiredViewWidth)
							{
								desiredWidth = desiredViewWidth;
							}
						}
						// if we have a positive height at this point
						if (desiredViewHeight > 0)
						{
							// if actual height is greater, shrink to desired height
							if (desiredHeight > desiredViewHeight)
							{
								desiredHeight = desiredViewHeight;
							}
						}
					}
					// Stops at the first match even when it has no layout params, so a deeper
					// ancestor with the same id is never used.
					break; // breaks out of while loop
				}
				parentView = (parentView.getParent() instanceof View) ? (View)parentView.getParent() : null;
			}
		}

		Drawable d = getDrawable();

		if (d != null)
		{
			// Fits inside both limits by using the smaller scale. Example: a 100x50 drawable in
			// 300x300 gives scales 3 and 6, so 3 is used and the content becomes 300x150.
			if (matchWidth && matchHeight)
			{
				double
					scaleX,
					scaleY,
					dDesiredWidth = d.getIntrinsicWidth(); // width of the loaded drawable
				double dDesiredHeight = d.getIntrinsicHeight(); // height of the loaded drawable.

				// if loaded drawable is not zero in both width and height
				if ((dDesiredWidth > 0.0) && (dDesiredHeight > 0.0))
				{
					// calculate desired scales to adjust drawable
					scaleX = Math.abs(desiredWidth / dDesiredWidth);
					scaleY = Math.abs(desiredHeight / dDesiredHeight);
					// set both scales to the smallest of the two, preserving ratio for width to height
					scaleX = Math.min(scaleX,scaleY);
					scaleY = scaleX;
					// scale desired width and height by desired scales
					dDesiredWidth *= scaleX;
					dDesiredHeight *= scaleY;

					// 0.5 is added before the int cast to round to the nearest pixel.
					// hPadding is added back on since the width above excludes padding
					// vPadding is added back on since the height above excludes padding
					super.onMeasure
					(
						MeasureSpec.makeMeasureSpec((int)(dDesiredWidth + 0.5) + hPadding,MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int)(dDesiredHeight + 0.5) + vPadding,MeasureSpec.EXACTLY)
					);
				}
				else
				{
					super.onMeasure(widthMeasureSpec,heightMeasureSpec);
				}
			}
			else if (matchWidth)
			{
				// loaded drawable width
				double dDesiredWidth = d.getIntrinsicWidth();
				// if width is non-zero
				if (dDesiredWidth > 0.0)
				{
					// scale desired height to maintain loaded drawable ratio for new width
					dDesiredWidth = (desiredWidth * d.getIntrinsicHeight()) / dDesiredWidth;

					// 0.5 is added before the int cast to round to the nearest pixel.
					// vPadding is added back on since the height above excludes padding
					// widthMeasureSpec is not modified
					super.onMeasure
					(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec((int)(dDesiredWidth + 0.5) + vPadding,MeasureSpec.EXACTLY)
					);
				}
				else
				{
					super.onMeasure(widthMeasureSpec,heightMeasureSpec);
				}
			}
			else if (matchHeight)
			{
				// loaded drawable height
				double dDesiredHeight = d.getIntrinsicHeight();
				// if height is non-zero
				if (dDesiredHeight > 0.0)
				{
					// scale desired width to maintain loaded drawable ratio for new height
					dDesiredHeight = (desiredHeight * d.getIntrinsicWidth()) / dDesiredHeight;

					// 0.5 is added before the int cast to round to the nearest pixel.
					// hPadding is added back on since the width above excludes padding
					// heightMeasureSpec is not modified
					super.onMeasure
					(
						MeasureSpec.makeMeasureSpec((int)(dDesiredHeight + 0.5) + hPadding,MeasureSpec.EXACTLY),
						heightMeasureSpec
					);
				}
				else
				{
					super.onMeasure(widthMeasureSpec,heightMeasureSpec);
				}
			}
			else
			{
				super.onMeasure(widthMeasureSpec,heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec,heightMeasureSpec);
		}
	}
}
