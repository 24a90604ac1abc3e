/*
 * Transparent SurfaceView that shows one of eight direction arrow bitmaps at the edge or corner
 * named by a direction index 0..7. onInit must be called with drawable ids first: it registers the
 * holder callback, places the surface on top with a transparent format and decodes the eight
 * bitmaps. surfaceCreated records the view size that the placement offsets use. Each setDirection
 * stores the index and redraws at once by locking the canvas, clearing it and drawing the chosen
 * bitmap.
 */
package com.dravitia.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CloudDirection extends SurfaceView implements SurfaceHolder.Callback{
	/**
	 * Index into mDirectionBp and the placement switch: 0 top, 1 bottom, 2 left, 3 right, 4 top
	 * left, 5 bottom left, 6 top right, 7 bottom right.
	 */
	private int mDirection;
	private Bitmap mDirectionBp[];
	private int mDirectionIds[];
	private Paint mPaint;
	private  SurfaceHolder mSurfaceHolder;
	/**
	 * Set only in surfaceCreated; surfaceChanged leaves them alone, so the offsets use the size
	 * the surface had when it was created.
	 */
	private int mHeight, mWidth;
	private Context mContext;

	public CloudDirection(Context context) {
		super(context);
		mDirection = -1;
		mContext = context;
	}
	public CloudDirection(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDirection = -1;
		mContext = context;
	}
	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2,
			int arg3) {
			
	}
	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
		// The view has its laid-out size by the time the surface exists, so the size is captured
		// here for the placement offsets.
		mHeight = getHeight();
		mWidth = getWidth();
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		
	}
	
	private void init() {
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
		// On-top ordering plus a transparent pixel format lets the content underneath show through
		// every cleared pixel around the arrow.
		this.setZOrderOnTop(true);
		mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		// These stroke settings shape the line arrows drawn by DrawDirection; the bitmap path only
		// passes the paint along.
		mPaint.setStrokeWidth(10);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.RED);
		mDirectionBp = new Bitmap[8];
		Resources res = getResources(); 
	    // directionIds must hold at least 8 drawable resource ids, in the same 0..7 order as the
	    // direction cases.
	    for(int i=0; i< 8;i++) {
	    	  mDirectionBp[i] = BitmapFactory.decodeResource(res, mDirectionIds[i]);
	    }
		
	}
	/**
	 * Must run before setDirection, because that call uses mSurfaceHolder and mDirectionBp, which
	 * are only set by init.
	 */
	public void onInit(int[] directionIds) {
		this.mDirectionIds = directionIds;
		init();
	}
	private void MyDraw() {
		// lockCanvas returns null while the surface is not ready, and that frame is then skipped.
		// The buffer keeps an earlier frame, so it is cleared before the arrow is drawn.
		Canvas canvas = mSurfaceHolder.lockCanvas();
		if(canvas != null) {
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			DrawDirection2(canvas);
			// Every successful lockCanvas needs this matching call to show the frame and release
			// the surface for the next draw.
			mSurfaceHolder.unlockCanvasAndPost(canvas);
		}		
	}
	/**
	 * Draws a shaft from the view centre toward the chosen side, plus two short strokes for the
	 * head; for case 0 with width 200 the shaft runs from (100, mHeight/2) to (100, 10), and the
	 * head strokes run from (100, 20) to (80, 20) and (120, 20).
	 */
	private void DrawDirection(Canvas canvas) {
		switch(mDirection) {
		case 0: // top
			canvas.drawLine(mWidth/2, mHeight/2, mWidth/2, 10, mPaint);
			canvas.drawLine(mWidth/2, 20, mWidth/2-20, 20, mPaint);
			canvas.drawLine(mWidth/2, 20, mWidth/2+20, 20, mPaint);
			break;
		case 1: // bottom
			canvas.drawLine(mWidth/2, mHeight/2, mWidth/2, mHeight-10, mPaint);
			canvas.drawLine(mWidth/2, mHeight-20, mWidth/2-20, mHeight-20, mPaint);
			canvas.drawLine(mWidth/2, mHeight-20, mWidth/2+20, mHeight-20, mPaint);			
			break;
		case 2: // left
			canvas.drawLine(mWidth/2, mHeight/2, 20, mHeight/2, mPaint);
			canvas.drawLine(10, mHeight/2, 40, mHeight/2-20, mPaint);
			canvas.drawLine(10, mHeight/2, 40, mHeight/2+20, mPaint);
			break;
		case 3: // right
			canvas.drawLine(mWidth/2, mHeight/2, mWidth-20, mHeight/2, mPaint);
			canvas.drawLine(mWidth-20, mHeight/2, mWidth-20, mHeight/2-20, mPaint);
			canvas.drawLine(mWidth-20, mHeight/2, mWidth-20, mHeight/2+20, mPaint);	
			break;
		case 4: // top left
			canvas.drawLine(mWidth/2, mHeight/2, 20, 20, mPaint);
			canvas.drawLine(20, 20, 20, 40, mPaint);
			canvas.drawLine(20, 20, 40, 40, mPaint);			
			break;
		case 5: // bottom left
			canvas.drawLine(mWidth/2, mHeight/2, 20, mHeight-20, mPaint);
			canvas.drawLine(20, mHeight-20, 20, mHeight-40, mPaint);
			canvas.drawLine(20, mHeight-20, 40, mHeight-20, mPaint);				
			break;
		case 6: // top right
			canvas.drawLine(mWidth/2, mHeight/2, mWidth-20, 20, mPaint);
			canvas.drawLine(mWidth-20, 20, mWidth-20, 40, mPaint);
			canvas.drawLine(mWidth-20, 20, mWidth-40, 20, mPaint);				
			break;
		case 7: // bottom right
			canvas.drawLine(mWidth/2, mHeight/2, mWidth-20, mHeight-20, mPaint);
			canvas.drawLine(mWidth-20, mHeight-20, mWidth-20, mHeight-40, mPaint);
			canvas.drawLine(mWidth-20, mHeight-20, mWidth-40, mHeight-20, mPaint);			
			break;
		default:
			break;
		}
	}
	/**
	 * (mWidth-53)/2 centres an image 53 pixels wide, using integer division (width 480 gives x =
	 * 213). The 20 and size-minus-75 offsets pin the image near an edge or corner. A bitmap that
	 * failed to decode is null, and then nothing is drawn.
	 */
	private void DrawDirection2(Canvas canvas) {
		if(mDirectionBp[mDirection] != null) {
			switch(mDirection) {
			case 0: // top
				canvas.drawBitmap(mDirectionBp[mDirection], (mWidth-53)/2, 20, mPaint);
				break;
			case 1: // bottom
				canvas.drawBitmap(mDirectionBp[mDirection], (mWidth-53)/2, mHeight-75, mPaint);				
				break;
			case 2: // left
				canvas.drawBitmap(mDirectionBp[mDirection], 20, (mHeight-53)/2, mPaint);
				break;
			case 3: // right
				canvas.drawBitmap(mDirectionBp[mDirection], mWidth-75, (mHeight-53)/2, mPaint);
				break;
			case 4: // top left
				canvas.drawBitmap(mDirectionBp[mDirection], 20, 20, mPaint);		
				break;
			case 5: // bottom left
				canvas.drawBitmap(mDirectionBp[mDirection], 20, mHeight-75, mPaint);		
				break;
			case 6: // top right
				canvas.drawBitmap(mDirectionBp[mDirection], mWidth-75, 20, mPaint);	
				break;
			case 7: // bottom right
				canvas.drawBitmap(mDirectionBp[mDirection], mWidth-75, mHeight-75, mPaint);					
				break;
			default:
				break;
			}	
		}
	}

	/**
	 * Redraws on the calling thread right away, so every call replaces the whole frame with the
	 * new direction.
	 */
	public void setDirection(int direction) {
		System.out.print("this.mWidth11="+this.mWidth);
		mDirection = direction;
		MyDraw();
	}
}
