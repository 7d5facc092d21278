package com.welvofen.privirel.ng.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * <p><code>TopAlignedImageView</code> is an ImageView that scales its content to fill the whole
 * view frame, similarly to the CSS property <b>background-size="cover"</b>.</p>
 * 
 * <p>The content is centered horizontally and aligned vertically at the top of the view;
 * whatever does not fit into the frame is cropped.</p>
 */

public class TopAlignedImageView extends ImageView {
  private Matrix matrix;
  private boolean hasFrame;
  
  public TopAlignedImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }
  
  private void init() {
    hasFrame = false;
    matrix = new Matrix();
  }
  
  /**
   * Scales so the image covers the frame (larger of the two ratios), centres horizontally and pins
   * the top: a 100x200 image in a 300x300 frame scales 3x to 300x600 and the bottom 300px is
   * cropped.
   */
  private void setupScaleMatrix(int width, int height) {
    // Skipped until the first successful setFrame, since width and height are zero before layout.
    if (!hasFrame) {
      return;
    }
    Drawable drawableGraphic = getDrawable();
    if (drawableGraphic == null) {
      return;
    }
    
    Matrix hMatrix = matrix;
    int intrinsicWidth = drawableGraphic.getIntrinsicWidth();
    int intrinsicHeight = drawableGraphic.getIntrinsicHeight();
    float scale = Math.max((float)(float)height / (float)intrinsicHeight, (float)width / (float)intrinsicWidth);
    
    // Order matters: move the image centre to x=0, scale around the origin, then move it to the
    // frame centre.
    hMatrix.setTranslate(-intrinsicWidth / 2.0f, 0f);
    hMatrix.postScale(scale, scale, 0f, 0f);
    hMatrix.postTranslate((float)width / 2.0f, 0f);
    setImageMatrix(hMatrix);
  }

  @Override
  protected boolean setFrame(int left, int top, int right, int bottom) {
    boolean result = super.setFrame(left, top, right, bottom);
    if (result) {
      hasFrame = true;
      setupScaleMatrix(right - left, bottom - top);
    }
    return result;
  }
  
  @Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    
    // Setting a new image recomputes the matrix for its intrinsic size using the current frame.
    setupScaleMatrix(getWidth(), getHeight());
  }
  
  @Override
  public void setImageResource(int resource) {
    super.setImageResource(resource);
    
    setupScaleMatrix(getWidth(), getHeight());
  }
  
  @Override
  public void setImageURI(Uri url) {
    super.setImageURI(url);
    
    setupScaleMatrix(getWidth(), getHeight());
  }
  
}
