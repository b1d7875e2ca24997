/*
 * Draws a filled four-sided shape across the full width of the view. It is anchored to the top
 * edge when the direction is up and to the bottom edge for any other direction value. Its left and
 * right edge heights come either from fixed dimensions or from percentages of the view height. The
 * constructors read the XML attributes once into fields and build the paint, the path and four
 * reusable points. onMeasure stores the size from the measure specs, and onDraw rebuilds the path
 * from those fields on each draw, so nothing shows until a measure pass has stored a non-zero
 * size.
 */
package com.torvirix.apprec.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.torvirix.apprec.R;

public class TriangleView extends View {
  private static final int DIRECTION_UP = 0;
  private static final int DIRECTION_DOWN = 1;
  private static final int DEFAULT_COLOR = 0xFFFFFFFF;
  /**
   * Vertices in drawing order, reused by every onDraw call so no points are allocated per frame.
   */
  private Point mp1;

  private Point mp2;

  private Point mp3;

  private Point mp4;

  private int mparentWidth;

  private int mparentHeight;

  private int mintLeftSidePercent;

  private int mintRightSidePercent;

  private int mintLeftHeight;

  private int mintRightHeight;

  private int mintDirection;

  private int mintFillColor;

  /**
   * True when either fixed height attribute is positive, and then the percentages are ignored
   * entirely.
   */
  private boolean mbmodeDimen;

  private Paint mpaint;

  private Path mpath;

  public TriangleView(Context context) {
    super(context);
    setDefaultConstructorValues(context, null);
  }

  public TriangleView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setDefaultConstructorValues(context, attrs);
  }

  public TriangleView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setDefaultConstructorValues(context, attrs);
  }

  /**
   * Set up default values.
   */
  private void setDefaultConstructorValues(Context context, AttributeSet attrs) {
    /*
     * Set defaults.
     */
    mintLeftSidePercent = 50;
    mintRightSidePercent = 50;
    mintFillColor = DEFAULT_COLOR;
    mintDirection = DIRECTION_UP;

    /*
     * Read attributes from inflated control.
     */
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TriangleView);

    // Without attributes the 50/50 defaults above stay, which gives a band half the view's height.
    // With attributes, unset percentages default to 0 and 100 instead, which gives a diagonal
    // triangle.
    if (attrs != null) {
      mintLeftSidePercent = typedArray.getInt(R.styleable.TriangleView_leftSidePercent, 0);
      mintRightSidePercent = typedArray.getInt(R.styleable.TriangleView_rightSidePercent, 100);

      mintLeftHeight = (int) typedArray.getDimension(R.styleable.TriangleView_leftSideHeight, 0);
      mintRightHeight = (int) typedArray.getDimension(R.styleable.TriangleView_rightSideHeight, 0);
      // Example: if only leftSideHeight is set, dimension mode is on and the right edge height
      // stays 0 pixels rather than becoming a percentage.
      mbmodeDimen = (mintLeftHeight > 0) || (mintRightHeight > 0);

      mintFillColor = typedArray.getInt(R.styleable.TriangleView_fillColor, DEFAULT_COLOR);
      mintDirection = typedArray.getInt(R.styleable.TriangleView_direction, DIRECTION_UP);
    }

    /*
     * Set up structures and objects for painting.
     */
    mp1 = new Point(0, 0);
    mp2 = new Point(0, 0);
    mp3 = new Point(0, 0);
    mp4 = new Point(0, 0);

    mpaint = new Paint();
    mpaint.setStyle(Paint.Style.FILL);
    mpaint.setColor(mintFillColor);
    mpaint.setAntiAlias(true);

    mpath = new Path();
    // Recycled only after every read, so the array must not be touched past this point.
    typedArray.recycle();
  }

  /**
   * Actually draws.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    int nleftSide;
    int nrightSide;

    if (mbmodeDimen) {
      nleftSide = mintLeftHeight;
      nrightSide = mintRightHeight;
    } else {
      // Example: 25 percent of a 200-pixel height gives 0.25 * 200 = 50 pixels, and the cast
      // truncates any fraction.
      nleftSide = (int) (((float) mintLeftSidePercent) / 100.0f * mparentHeight);
      nrightSide = (int) (((float) mintRightSidePercent) / 100.0f * mparentHeight);
    }
    /*
     * Set up triangle vertexes.
     */
    if (mintDirection == DIRECTION_UP) {
      mp1.set(0, 0);
      mp2.set(0, nleftSide);
      mp3.set(mparentWidth, nrightSide);
      mp4.set(mparentWidth, 0);
    } else {
      // When facing down, the edge heights are y positions measured from the top, so the filled
      // part runs from them to the bottom edge.
      mp1.set(0, nleftSide);
      mp2.set(0, mparentHeight);
      mp3.set(mparentWidth, mparentHeight);
      mp4.set(mparentWidth, nrightSide);
    }

    /*
     * Push the actual path object
     */
    mpath.reset();
    // The final lineTo back to the first vertex closes the outline before it is filled.
    mpath.moveTo(mp1.x, mp1.y);
    mpath.lineTo(mp2.x, mp2.y);
    mpath.lineTo(mp3.x, mp3.y);
    mpath.lineTo(mp4.x, mp4.y);
    mpath.lineTo(mp1.x, mp1.y);

    /*
     * Actually draw the triangle.
     */
    canvas.drawPath(mpath, mpaint);
  }

  /**
   * Records the measured size, which is used by onDraw for the percentage mode and the vertexes.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // These are the sizes carried in the specs, not the dimensions that super.onMeasure settled
    // on.
    mparentWidth = MeasureSpec.getSize(widthMeasureSpec);
    mparentHeight = MeasureSpec.getSize(heightMeasureSpec);
  }
}
