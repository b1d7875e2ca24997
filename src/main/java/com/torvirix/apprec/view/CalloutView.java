/*
 * Fills a triangle in the resource color white_regular, with its apex at the top center and its
 * base along the bottom edge. The view's size is read from the measure specs.
 */
package com.torvirix.apprec.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.torvirix.apprec.R;

public class CalloutView extends View {

   private Path mpath; //for triangle path
   private int mparentWidth;
   private int mparentHeight;
   private Paint mpaint; //paint for triangle
   private Point p1, p2, p3; //values of the angle point's of the triange
   public static int PERCENT_WIDTH = 80;

   public CalloutView(Context context) {
      super(context);
      init(context);
   }

   public CalloutView(Context context, AttributeSet attrs) {
      super(context, attrs);
      init(context);
   }

   public CalloutView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      init(context);
   }

   public void init(Context context) {
      //init point value's
      p1 = new Point(0, 0);
      p2 = new Point(0, 0);
      p3 = new Point(0, 0);

      //init paint used to fill the triangle
      mpaint = new Paint();
      mpaint.setStyle(Paint.Style.FILL);
      Resources res = context.getResources(); 
      int greenColor =  res.getColor(R.color.white_regular); 
      mpaint.setColor(greenColor);

      mpaint.setAntiAlias(true);

      mpath = new Path();
   }

   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // For example, a width of 200 and a height of 50 give corners at (20,50), (100,0) and
      // (180,50).
      int centerPointX = mparentWidth/2;
      int centerPointY = mparentHeight;
      // The base is inset 20 pixels from each side, so a width under 40 makes the corners cross.
      int p1x = 20;

      int p3x = mparentWidth - 20;

      p1.set(p1x, centerPointY);
      p2.set(centerPointX, 0); //apex at the top center
      p3.set(p3x, centerPointY);

      mpath.reset();
      mpath.moveTo(p1.x, p1.y);
      mpath.lineTo(p2.x, p2.y);
      // The path is left open; a fill style closes it implicitly.
      mpath.lineTo(p3.x, p3.y);
      canvas.drawPath(mpath, mpaint);
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);

      // These are the sizes of the measure specs, not the measured dimensions, so an UNSPECIFIED
      // spec can give 0.
      mparentWidth = MeasureSpec.getSize(widthMeasureSpec);
      mparentHeight = MeasureSpec.getSize(heightMeasureSpec);              
   }
}
