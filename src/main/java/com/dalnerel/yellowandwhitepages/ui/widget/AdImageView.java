package com.dalnerel.yellowandwhitepages.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Draw pixels on the border if needed to fill blank space around an image
 */

public class AdImageView extends ImageView {

  Bitmap background = null;

  public AdImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void setImageBitmap(Bitmap bm) {
    super.setImageBitmap(bm);
    if (bm != null) {
      // One int per row, because only the leftmost column (x = 0) is read, with a stride of 1.
      int[] mPixels = new int[bm.getHeight()];
      // get pixels from the image edge
      bm.getPixels(mPixels, 0, 1, 0, 0, 1, bm.getHeight());
      // Builds a bitmap one pixel wide. ARGB_8888 is used when the source has no config.
      background = Bitmap.createBitmap(mPixels, 0,
          /* stride */1,
          /* width */1, bm.getHeight(),
          /* format */bm.getConfig() != null ? bm.getConfig()
              : Bitmap.Config.ARGB_8888);
    } else {
      background = null;
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (background != null) {
      // stretch edge pixel to fill the space
      Matrix matrix = new Matrix();
      // The horizontal scale widens the one-pixel column to the measured width, for example 1 to
      // 300 px; the vertical one fits the column's bitmap height to the measured height.
      matrix.preScale(getMeasuredWidth(), getMeasuredHeight() / (float) background.getHeight());

      canvas.drawBitmap(background, matrix, null);
    }
    // The stretched edge is drawn first, so the image is painted on top of it.
    super.onDraw(canvas);
  }
}
