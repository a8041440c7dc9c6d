/*
 * Checks the measured size of AspectRatioImageView against hand-computed numbers. Both helpers
 * build a fresh activity and attach the view, holding a 200x100 bitmap, to a 400x400 FrameLayout
 * whose id matches the ratioParent attribute. They measure it with at most 400 across. The tests
 * then choose which ratio limits the image and how the height is specified.
 */
package com.privator.five_lights;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AspectRatioImageView sizes itself to its image's aspect within a ratio of an ancestor. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

  /** Measures a 200x100 image in an ancestor of 400x400, limited to the given ratios. */
  private static AspectRatioImageView measure(String scale, String widthRatio, String heightRatio) {
    return measure(scale, widthRatio, heightRatio, View.MeasureSpec.AT_MOST);
  }

  /** The same, with 400 at most across and the given mode down. */
  private static AspectRatioImageView measure(String scale, String widthRatio, String heightRatio,
      int heightMode) {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.aspectScale, scale)
        .addAttribute(R.attr.widthRatio, widthRatio)
        .addAttribute(R.attr.heightRatio, heightRatio)
        .addAttribute(R.attr.ratioParent, "@android:id/content")
        .build();
    // The ancestor is never measured or laid out, so its only size is the 400 x 400 in its layout
    // params.
    FrameLayout ancestor = new FrameLayout(activity);
    // The id the ratioParent attribute names; the frame is never attached to the activity's
    // window, so it is the view's only ancestor.
    ancestor.setId(android.R.id.content);
    ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
    AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
    // A 200 x 100 bitmap gives the 2:1 aspect every expected value below relies on.
    view.setImageDrawable(new BitmapDrawable(activity.getResources(),
        Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
    ancestor.addView(view);
    view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
        View.MeasureSpec.makeMeasureSpec(heightMode == View.MeasureSpec.UNSPECIFIED ? 0 : 400, heightMode));
    return view;
  }

  @Test
  public void measuresToTheImageRatioWithinTheAncestorRatio() {
    // By width: the ancestor's 400 * 0.5 = 200 wide, so the 2:1 image is 100 high.
    AspectRatioImageView byWidth = measure("width", "0.5", "1.0");
    assertEquals(100, byWidth.getMeasuredHeight());
    // By height: the ancestor's 400 * 0.25 = 100 high, so the image is 200 wide.
    AspectRatioImageView byHeight = measure("height", "1.0", "0.25");
    // The width ratio of 1.0 only caps the width at 400, above the 200 that the height ratio
    // yields.
    assertEquals(200, byHeight.getMeasuredWidth());
  }

  @Test
  public void byBothInAVerticalScrollIsLimitedByTheWidthAlone() {
    // A vertical scroll container measures its child's height as UNSPECIFIED, size 0.
    AspectRatioImageView inScroll = measure("width|height", "1.0", "1.0", View.MeasureSpec.UNSPECIFIED);
    // Both ratios allow the full 400, but the height spec sets no limit, so only the width counts:
    // 400 wide and 400 / 2 = 200 high for the 2:1 image.
    assertEquals(400, inScroll.getMeasuredWidth());
    assertEquals(200, inScroll.getMeasuredHeight());
  }
}
