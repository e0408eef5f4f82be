/*
 * Draws the scanning overlay above the camera preview. onDraw asks the CameraManager for the
 * framing rectangle, darkens everything outside it, and then draws one of two things inside it.
 * Once a result bitmap is set, it draws that bitmap rotated into the frame. Otherwise it draws the
 * border, corner brackets, a pulsing laser line and candidate result points, then schedules a
 * redraw of the frame area every 80 ms. addPossibleResultPoint collects points in a lock-guarded
 * list that onDraw swaps out on each frame. setCameraManager must be called before drawing does
 * anything.
 */
package com.cynonex.duochang.phone.qrcode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.qrcode.camera.CameraManager;
import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder
 * rectangle and partial transparency outside it, as well as the laser scanner
 * animation and result points.
 * 
 */
public final class ViewfinderView extends View {
  
  private boolean hasFrame = false;
  /**
   * Copy of the last valid framing rectangle, used to redraw the mask and bitmap when the camera
   * later returns no rectangle.
   */
  private Rect lastFrame = null;
  
  /**
   * Eight alpha steps cycled one per drawn frame, so the laser fades in to full and back out.
   */
  private static final int[] LASER_ALPHAS = { 0, 64, 128, 192, 255, 192, 128,
      64 };
  private static final int RESULT_POINTS_LIMIT = 20;
  private static final int FRAME_INSET = 15;
  private static final int MAX_RESULT_POINTS = 20;
  private static final long LASER_ANIMATION_DELAY = 80L;
  private static final int RESULT_POINT_ALPHA = 160;
  private static final int RESULT_POINT_RADIUS = 6;

  private CameraManager cameraManager;
  private final Paint paint;
  private Bitmap resultBitmap;
  private final int maskColor;
  private final int frameColor;
  private final int cornerColor;
  private final int laserColor;
  private final int resultPointColor;
  private int laserAlphaIndex;
  private List<ResultPoint> possibleResultPoints;
  private List<ResultPoint> lastResultPoints;

  public ViewfinderView(Context context, AttributeSet attrs) {
    super(context, attrs);

    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Resources resources = getResources();
    maskColor = resources.getColor(R.color.viewfinder_mask);
    frameColor = resources.getColor(R.color.viewfinder_frame);
    cornerColor = resources.getColor(R.color.viewfinder_rect_corner);    
    laserColor = resources.getColor(R.color.viewfinder_laser);
    resultPointColor = resources.getColor(R.color.possible_result_points);
    laserAlphaIndex = 0;
    possibleResultPoints = new ArrayList<ResultPoint>(5);
    lastResultPoints = null;
  }

  /**
   * Returns the whole string as one line if it fits in mWidth. Otherwise it allocates
   * ceil(textWidth / mWidth) slots. It then grows a character window one character at a time; once
   * the window measures wider than mWidth, it stores that window as a line and starts the next
   * window at its end. Whatever is left at the end of the string becomes the last line.
   */
  private String[] wrapText(final String str, final Paint mTextPaint, final float mWidth) { 
        String[] lines;
        float textWidth = mTextPaint.measureText(str);  
        if (textWidth <= mWidth){  
            lines = new String[]{str};  
            return lines;  
        }
        
       // 接下来就是以行为单位进行分割或截取处理了...  
        
        int line = (int) Math.ceil(textWidth / mWidth);
        lines = new String[line];
        
        int startSpaceIndex = 0; 
        int endSpaceIndex = 1;
        int lineAt = 0;
        int strLen = str.length(); 
        while (startSpaceIndex < strLen) {
        	if (mTextPaint.measureText(str, startSpaceIndex, endSpaceIndex) > mWidth) {
        		lines[lineAt] = (String) str.subSequence(startSpaceIndex, endSpaceIndex);
        		//下一段开始处理
        		startSpaceIndex = endSpaceIndex;
        		lineAt++;
        	}

        	if (endSpaceIndex == strLen) {
        		lines[lineAt] = (String) str.subSequence(startSpaceIndex, endSpaceIndex);
        		break;
        	} else {
        		endSpaceIndex++;
        	}

        }

        
        return lines;  
}  
  
  /**
   * @param base
   *          The unit of the given value, one of the {@link TypedValue} COMPLEX_UNIT constants.
   * @param viewValue
   *          The value that will be converted to pixels.
   * @return Gives a pixels value from the given value.
   */
  public float dimensionToPixels(int base, float viewValue) {
	  Context context = getContext();
    // Falls back to system resources when the view has no context. For example, 10 in the dip unit
    // on a density-2 display gives 20 pixels.
    Resources resources = (null == context) ? Resources.getSystem()
        : context.getResources();
    return TypedValue.applyDimension(base, viewValue,
        resources.getDisplayMetrics());
  }

  public void setCameraManager(CameraManager cameraManager) {
    this.cameraManager = cameraManager;
  }

  public void setResultBitmap(Bitmap newBitmap, boolean needrecycle) {
    Logger.log("QrCode", "set resultbitmap....");
    // Recycles the previous bitmap only when asked and when it is not already recycled; otherwise
    // the caller keeps responsibility for it.
    if (needrecycle) {
      if (resultBitmap != null) {
        if (!resultBitmap.isRecycled()){
        	resultBitmap.recycle();  
        }
      }      
    }
    resultBitmap = newBitmap;
  }

  private void drawMask(Canvas canvas, Rect frame) {
    int width = canvas.getWidth();
    int height = canvas.getHeight();    
    paint.setColor(maskColor);
    
    // Four bands cover everything except the frame, with the frame's right and bottom edges
    // treated as inclusive. For a frame of (100,200,400,500), the top band spans y 0 to 200, the
    // side bands span y 200 to 501, and the bottom band starts at y 501.
    canvas.drawRect(0, 0, width, frame.top, paint);
    canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
    canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
    canvas.drawRect(0, frame.bottom + 1, width, height, paint);
    paint.setAntiAlias(true);
  }

  private void drawResultBitmap(Canvas canvas, Rect frame) {
    if (resultBitmap == null) {
      Logger.logMessage("mResultBitmap is null!!!");
      return;
    }
    //旋转90度，缩放到frame尺寸
    Matrix matrix = new Matrix();
    // The scale pairs the frame width with the bitmap height because the bitmap is rotated 90
    // degrees afterwards. Drawing into frame with a null source rectangle then fits the whole
    // rotated bitmap to the frame.
    matrix.setScale((float)frame.width() / resultBitmap.getHeight(), (float)frame.height() / resultBitmap.getWidth());
    matrix.postRotate(90);
    Bitmap myBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight(), matrix, true);
    canvas.drawBitmap(myBitmap, null, frame, paint);
  }


  @SuppressLint("DrawAllocation")
  @Override
  public void onDraw(Canvas canvas) {
    if (cameraManager == null) {
      Logger.log("QrCode", "CameraManager is null....");
      return; // not ready yet, early draw before done configuring
    }
    Rect frame = cameraManager.getFramingRect();
    int width = canvas.getWidth();
    int height = canvas.getHeight();    
    
    // With no current rectangle, the last one is reused. If there has never been one, only the
    // result bitmap is drawn into a centred box three quarters of the width on each side: a
    // 1080x1920 canvas gives (135,555,945,1365), which is 810 pixels square.
    if (frame == null) {
      if (lastFrame != null) {//用旧矩形重绘
        Logger.log("QrCode", "Frame is null, refresh with last rect....");
        drawMask(canvas, lastFrame);
        drawResultBitmap(canvas, lastFrame);
        return;
      } else {
        Logger.log("QrCode", "Frame is null....");
        frame = new Rect();
        frame.left = (width - width * 3 / 4) / 2;
        frame.top = (height - width * 3 / 4) / 2;
        frame.right = width - frame.left;
        frame.bottom = height - frame.top;
        drawResultBitmap(canvas, frame);
        return;
      }          
    }
    hasFrame = true;
    
    Logger.log("QrCode", "draw outside....");
    
    // Copied so later changes to the camera's rectangle do not alter the saved one.
    lastFrame = new Rect(frame);//记录frame
    drawMask(canvas, frame);

    if (resultBitmap != null) {
      // 显示二维码已经获取到的帧
      Logger.log("QrCode", "draw resultbitmap....");
      drawResultBitmap(canvas, frame);
    } else {
      Logger.log("QrCode", "bitmap is null....");
      // 绘制扫描框图形

      paint.setColor(frameColor);
      canvas.drawRect(frame.left, frame.top, frame.right + 1,
          frame.top + 2, paint);
      canvas.drawRect(frame.left, frame.top + 2, frame.left + 2,
          frame.bottom - 1, paint);
      canvas.drawRect(frame.right - 1, frame.top, frame.right + 1,
          frame.bottom - 1, paint);
      canvas.drawRect(frame.left, frame.bottom - 1, frame.right + 1,
          frame.bottom + 1, paint);
      
      paint.setColor(cornerColor);
      canvas.drawRect(frame.left - 10, frame.top - 10, frame.left + 50, frame.top + 2, paint); //left-top
      canvas.drawRect(frame.left - 10, frame.top, frame.left + 2, frame.top + 50, paint);
      
      
      canvas.drawRect(frame.right - 50, frame.top - 10, frame.right + 10, frame.top + 2, paint); //right-top
      canvas.drawRect(frame.right - 1, frame.top - 10, frame.right + 10, frame.top + 50, paint);
      
      canvas.drawRect(frame.left - 10, frame.bottom - 50, frame.left + 2, frame.bottom + 10, paint); //left-bottom
      canvas.drawRect(frame.left + 2, frame.bottom - 1, frame.left + 50, frame.bottom + 10, paint);
      
      canvas.drawRect(frame.right - 1, frame.bottom - 50, frame.right + 10, frame.bottom + 10, paint);//right-bottom
      canvas.drawRect(frame.right - 50, frame.bottom - 1, frame.right, frame.bottom + 10, paint);

      // 绘制扫描线
      paint.setColor(laserColor);
      // Index wraps with modulo, going 0 to 7 and back to 0, so the alpha sequence repeats
      // indefinitely.
      paint.setAlpha(LASER_ALPHAS[laserAlphaIndex]);
      laserAlphaIndex = (laserAlphaIndex + 1) % LASER_ALPHAS.length;
      int middle = frame.height() / 2 + frame.top;
      canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 1,
          paint);

      //draw result points
      Rect previewFrame = cameraManager.getFramingRectInPreview();
      if (previewFrame != null) {
        // Maps preview coordinates onto the on-screen frame. For example, with a frame 600 wide
        // and a preview rectangle 300 wide, scaleX is 2, so a point at x 50 is drawn at frame.left
        // + 100.
        float scaleX = frame.width() / (float) previewFrame.width();
        float scaleY = frame.height() / (float) previewFrame.height();

        List<ResultPoint> currentPossible = possibleResultPoints;
        List<ResultPoint> currentLast = lastResultPoints;
        int frameLeft = frame.left;
        int frameTop = frame.top;
        // Each frame hands the collected points to lastResultPoints and starts a fresh list. A
        // point is therefore drawn once at full radius, drawn again at half radius and half alpha
        // on the next frame, and then dropped.
        if (currentPossible == null || currentPossible.isEmpty()) {
          lastResultPoints = null;
        } else {
          possibleResultPoints = new ArrayList<ResultPoint>(5);
          lastResultPoints = currentPossible;
          paint.setAlpha(RESULT_POINT_ALPHA);
          paint.setColor(resultPointColor);
          // Locks the same list object that addPossibleResultPoint locks while adding, so points
          // are not added during iteration.
          synchronized (currentPossible) {
            for (ResultPoint point : currentPossible) {
              canvas.drawCircle(frameLeft
                  + (int) (point.getX() * scaleX), frameTop
                  + (int) (point.getY() * scaleY), RESULT_POINT_RADIUS, paint);
            }
          }
        }
        if (currentLast != null) {
          paint.setAlpha(RESULT_POINT_ALPHA / 2);
          paint.setColor(resultPointColor);
          synchronized (currentLast) {
            float radius = RESULT_POINT_RADIUS / 2.0f;
            for (ResultPoint point : currentLast) {
              canvas.drawCircle(frameLeft
                  + (int) (point.getX() * scaleX), frameTop
                  + (int) (point.getY() * scaleY), radius, paint);
            }
          }
        }
      }

      // 只刷新扫描框的内容，其他地方不刷新
      postInvalidateDelayed(LASER_ANIMATION_DELAY, frame.left, frame.top, frame.right,
          frame.bottom);

    }
  }

  public void refreshView(){  
      invalidate();  
  }  

  public void addPossibleResultPoint(ResultPoint point) {    
    // Needs setCameraManager to have been called and a non-null preview rectangle.
    int width = cameraManager.getFramingRectInPreview().width();
    
    //xy交换
    ResultPoint newpoint = new ResultPoint(width - point.getY(), point.getX());
        
    List<ResultPoint> points = possibleResultPoints;
    synchronized (points) {
      points.add(newpoint);
      int size = points.size();
      // When the list reaches 21 points, it removes the oldest 11 and keeps the newest 10.
      if (size > MAX_RESULT_POINTS) {
        // trim it
        points.subList(0, size - MAX_RESULT_POINTS / 2).clear();
      }
    }
  }

}
