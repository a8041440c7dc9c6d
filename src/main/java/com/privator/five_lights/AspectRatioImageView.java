package com.privator.five_lights;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that keeps the aspect ratio of its drawable.
 * Depending on the scale flags it sizes itself from the available width
 * (flag 1), from the available height (flag 2) or from both (flags 1 and 2).
 * With no flag set, it measures like a plain ImageView.
 * The available size may be further limited to a ratio of the size of an
 * ancestor view with a given ID.
 * The above only works with images that have an intrinsic size.
 */

public class AspectRatioImageView extends ImageView {
  /**
   * Set once in the constructor; the view must be created again to change how it scales.
   */
  private final boolean scaleByWidth;
  private final boolean scaleByHeight;
  private final int ratioParentId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  } // constructor.

  public AspectRatioImageView(final Context context, final AttributeSet attrs,
      final int defStyle)  {
    super(context, attrs, defStyle);

    // Determine how we are scaling this ImageView.
    final TypedArray a = context.obtainStyledAttributes(attrs, 
      R.styleable.AspectRatioImageView, defStyle, 0);
    // aspectScale holds bit flags: value 1 scales by width, 2 by height, 3 by both; other bits are
    // ignored.
    scaleByWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 1) == 1;
    scaleByHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 2) == 2;
    // -1 means no limiting ancestor, and onMeasure then skips the ancestor search.
    ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
    // Both ratios default to 1.0, and when both are 1.0 the ancestor is not looked up even if an
    // ID is set.
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    a.recycle();
  } // constructor.

  /**
   * Measure the size of this ImageView so that it maintains its aspect ratio
   * based on its content's size and based on whether it should scale by width
   * and/or height.
   */
  @Override
  protected void onMeasure(final int widthMeasureSpec, 
          final int heightMeasureSpec) {
    final int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
    final int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);

    // Total horizontal and vertical padding.
    final int paddingX = getPaddingLeft() + getPaddingRight();
    final int paddingY = getPaddingTop() + getPaddingBottom();
    // Space for content inside the padding; it is negative when the padding exceeds the spec size.
    double maxWidthForMeasureSpec = MeasureSpec.getSize(widthMeasureSpec)
      - paddingX;
    double maxHeightForMeasureSpec = MeasureSpec.getSize(heightMeasureSpec)
      - paddingY;
    // If we need to base our width and/or height on some other view, do that.
    if ((ratioParentId != -1) &&
            ((widthRatio != 1.0) || (heightRatio != 1.0))) {
      // Walks up from the direct parent and stops at the nearest ancestor with the ID; if none
      // matches, the spec sizes stand.
      View ratioParent = (View)getParent();
      while (ratioParent != null) {
        if (ratioParent.getId() == ratioParentId) {
          // This is the ancestor view whose size limits ours.
          final ViewGroup.LayoutParams params = ratioParent.getLayoutParams();
          if (params != null) {
            double parentMaxWidth;
            // Example: layout width 400, ratio 0.5 and padding 20 give a limit of 400 * 0.5 - 20 =
            // 180. MATCH_PARENT and WRAP_CONTENT are not positive, so the ancestor's last measured
            // size is used instead.
            if (params.width > 0)
              // The parent view's width is explicitly set in the layout.
              parentMaxWidth = (params.width * widthRatio) - paddingX;
            else
              // The parent view width is set to WRAP_CONTENT or MATCH_PARENT.
              parentMaxWidth = (ratioParent.getMeasuredWidth() * widthRatio)
                - paddingX;
            double parentMaxHeight;
            if (params.height > 0)
              parentMaxHeight = (params.height * heightRatio) - paddingY;
            else
              parentMaxHeight = (ratioParent.getMeasuredHeight() * heightRatio)
                - paddingY;
            // An ancestor limit only lowers the available size, and only when the limit is
            // positive.
            if ((parentMaxWidth > 0) &&
                    (maxWidthForMeasureSpec > parentMaxWidth))
              maxWidthForMeasureSpec = parentMaxWidth;
            if ((parentMaxHeight > 0) &&
                    (maxHeightForMeasureSpec > parentMaxHeight))
              maxHeightForMeasureSpec = parentMaxHeight;
          } // if we got layout parameters from the parent view.
          break;
        } // if we found the ancestor view.
        ratioParent = (View)ratioParent.getParent();
      } // check each ancestor to see if it's the view we want.
    } // if we size relative to an ancestor view.

    double desiredWidthRatio = 1;
    double desiredHeightRatio = 1;
    final Drawable drawable = getDrawable();
    if (drawable != null) {
      if (scaleByWidth && scaleByHeight) {
        desiredWidthRatio = drawable.getIntrinsicWidth();
        desiredHeightRatio = drawable.getIntrinsicHeight();
        if ((desiredWidthRatio > 0) && (desiredHeightRatio > 0)) {
          // The smaller factor keeps the image inside both limits. Example: a 200x100 image in
          // 300x300 gives 1.5 and 3.0, so 1.5 is used and the content is 300x150.
          final double widthScale = maxWidthForMeasureSpec / desiredWidthRatio;
          final double heightScale = maxHeightForMeasureSpec / desiredHeightRatio;
          // Math.abs turns a negative available size into a positive factor. A side that the
          // spec leaves unbounded (UNSPECIFIED, as a scroll container measures) sets no limit.
          final double ratioToUse = specModeHeight == MeasureSpec.UNSPECIFIED ? Math.abs(widthScale)
            : specModeWidth == MeasureSpec.UNSPECIFIED ? Math.abs(heightScale)
            : Math.min(Math.abs(widthScale), Math.abs(heightScale));
          // Below, +.5 rounds to the nearest pixel before the int cast, and the padding is added
          // back.
          desiredWidthRatio *= ratioToUse;
          desiredHeightRatio *= ratioToUse;

          // Provide enough space around our content for padding if specified.
          super.onMeasure(
              MeasureSpec.makeMeasureSpec((int)(desiredWidthRatio + .5)
                + paddingX, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec((int)(desiredHeightRatio + .5)
                + paddingY, MeasureSpec.EXACTLY));
        } else { // if the intrinsic width and height aren't both positive.
          // Pass the width and height in as initial suggestions.
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } // if the intrinsic width or height isn't positive.
      } else if (scaleByWidth) { // if we should scale by width
        desiredWidthRatio = drawable.getIntrinsicWidth();
        if (desiredWidthRatio > 0) {
          // Example: 300 available and a 200x100 image give a height of 150. The width spec is
          // passed on unchanged, even when the ancestor lowered the width used here.
          final double desiredHeight = maxWidthForMeasureSpec
            * drawable.getIntrinsicHeight() / desiredWidthRatio;

          // Provide enough space around our content for padding if specified.
          super.onMeasure(widthMeasureSpec,
              MeasureSpec.makeMeasureSpec((int)(desiredHeight + .5) + paddingY,
              MeasureSpec.EXACTLY));
        } else { // if the intrinsic width isn't positive.
          // Pass the width and height in as initial suggestions.
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } // if the intrinsic width isn't positive.
      } else if (scaleByHeight) { // if we should scale by height.
        desiredHeightRatio = drawable.getIntrinsicHeight();
        if (desiredHeightRatio > 0) {
          // Mirrors the width case: the height spec is passed on unchanged and the width follows
          // the image's aspect.
          final double desiredWidth = maxHeightForMeasureSpec
            * drawable.getIntrinsicWidth() / desiredHeightRatio;

          // Provide enough space around our content for padding if specified.
          super.onMeasure(MeasureSpec.makeMeasureSpec((int)(desiredWidth + .5)
            + paddingX, MeasureSpec.EXACTLY), heightMeasureSpec);
        } else {
          // Pass the width and height in as initial suggestions.
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else { // neither width nor height mode is set.
        // Pass the width and height in as initial suggestions.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else { // if we don't have a valid image.
      // Pass the width and height in as initial suggestions.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } // if we don't have a valid image.
  } // onMeasure()
} // AspectRatioImageView
