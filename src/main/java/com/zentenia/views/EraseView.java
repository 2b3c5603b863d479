/*
 * Shows an editable copy of a bitmap over an optional background, scaled to cover the view and
 * centre-cropped, and edits that copy by touch. setImageBitmap has to come first: it creates the
 * offscreen canvas, and the first draw after it builds the matrix, scale and offsets that the
 * touch handlers use to map view coordinates to bitmap pixels. In MODE_LIGHTEN a drag becomes a
 * smoothed path that clears pixels of the copy. In MODE_DEFECT_REMOVE a tap blurs a square window
 * with a radial falloff. getSavedBitmap renders both layers at the copy's own size.
 */
package com.zentenia.views;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class EraseView extends View  {
	private Bitmap bmpBG;
	private Paint mBitmapPaint;
	
	public static final int MODE_NONE = 0;
	public static final int MODE_LIGHTEN = 1;
	public static final int MODE_DEFECT_REMOVE = 2;
	
	/**
	 * The background is drawn beneath the edited copy, so pixels cleared from the copy show it
	 * through.
	 */
	public void setBGImage(Bitmap bm) {
		bmpBG = bm;
		invalidate();
	}
	private OnAnim onAnim;
	public void setOnAnim(OnAnim onAnim) {
		this.onAnim = onAnim;
	}
	private Canvas mCanvas;
	private Path mPath;
	private Path mScaledPath;
	private Paint mPaint;
	private Bitmap mBitmap;
	private Matrix matrix;
	private ProgressDialog progressBar;
	
	/**
	 * Filled by drawCanvas; a view x maps to bitmap x / scale - offsetX, and likewise for y.
	 */
	private int offsetX = 0;
	private int offsetY = 0;
	/**
	 * mX/mY hold the last accepted touch point in view coordinates, and smX/smY hold the same
	 * point in bitmap coordinates.
	 */
	private float mX, mY;
	private float smX, smY;
	private float sx, sy;
	
	private float scale = 1;
	private boolean calculated = false;
	
	/**
	 * In view pixels; it is divided by scale whenever a stroke is drawn onto the bitmap.
	 */
	private int strokeWidth = 25;
	
	private int mode = MODE_NONE;
	/**
	 * Minimum movement in view pixels, on either axis, before a new path segment is added.
	 */
	private static final float TOUCH_TOLERANCE = 4;
	
	public EraseView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    this.context = context;
	    initGraphics();
	}
	
	public int getDefectSize() {
		return defectSize;
	}
	public void setDefectSize(int defectSize) {
		this.defectSize = defectSize;
	}
	/**
	 * Side of the square blur window, in bitmap pixels.
	 */
	private int defectSize = 55;
  	
	private Context context;
	
	public EraseView(Context context) {
	    super(context);
	    this.context = context;
	    initGraphics();
	}
	
	public EraseView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    this.context = context;
	    initGraphics();
	}

	public void setStrokeWidth(int width) {
		strokeWidth = width;
		Log.d("EraseView", "width = " + width);
		mPaint.setStrokeWidth(width);
	}
	
	public void initGraphics() {
		mPath = new Path();
		
		mScaledPath = new Path();
		
		mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setFilterBitmap(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(strokeWidth);
        mPaint.setColor(Color.argb(155, 10, 10, 10));
        // CLEAR sets every pixel under the stroke to fully transparent, so strokes erase mBitmap.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}
	
	private void drawCanvas(Canvas canvas, boolean scaled) {
		if( mCanvas != null ) {
			if( !calculated ) {
				matrix = new Matrix();
			    
				// Scale so the bitmap covers the whole view, centre-cropped. A 400x300 bitmap in
				// an 800x900 view gives max(2.0, 3.0) = 3.0. It is never below 1, so a larger
				// bitmap is shown unscaled and offsets stay 0. The offsets are in bitmap pixels,
				// so that the bitmap's centre lands on the view's centre.
				float prescale = (float)Math.max(getWidth() * 1.0 / mBitmap.getWidth(), getHeight() * 1.0 / mBitmap.getHeight());
				scale = Math.max(prescale, 1);
				offsetX = 0;
				offsetY = 0;
				if( scale > 1 ) {
					// For the 400x300 bitmap at scale 3.0 in an 800x900 view, offsetX = (266.67 -
					// 400) / 2, truncated to -66, and offsetY = (300 - 300) / 2 = 0.
					offsetX = (int)((getWidth() / scale - mBitmap.getWidth()) / 2);
			        offsetY = (int)((getHeight() / scale - mBitmap.getHeight()) / 2);
				}
		        Log.d("EraseView", "prescale = " + prescale);
		        // Together these map a bitmap point p to scale * (p + offset). touch_start and
		        // touch_move invert this by hand, and drawBlur inverts the matrix itself.
		        matrix.preScale(scale, scale);
		        matrix.preTranslate(offsetX, offsetY);
				calculated = true;
			}
			// Export path: draws at identity so the output matches the bitmap's own size. The view's
			// matrix is kept for later draws and touches.
			Matrix drawMatrix = matrix;
			if( !scaled ) {
				drawMatrix = new Matrix();
			}
			if( bmpBG != null )
				canvas.drawBitmap(bmpBG, drawMatrix, mBitmapPaint);
	        canvas.drawBitmap(mBitmap, drawMatrix, mBitmapPaint);
		}
	}
	@Override
	protected void onDraw(Canvas canvas) {		
		drawCanvas(canvas, true);
	}
	

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public void setImageBitmap(Bitmap bm) {
		// The new bitmap may differ in size, so the next draw must recompute the matrix.
		calculated = false;		
		// A mutable ARGB_8888 copy lets the Canvas draw into it without touching the caller's
		// bitmap, and alpha lets cleared pixels stay transparent.
		mBitmap = bm.copy(Bitmap.Config.ARGB_8888, true);
		mBitmap.setHasAlpha(true);
		Log.d("EraseView", "mBitmap width = "+mBitmap.getWidth() + " height = " + mBitmap.getHeight());
		Log.d("EraseView", "image width = "+getWidth() + " height = " + getHeight());
		
		mCanvas = new Canvas(mBitmap);
	}
			
	public Bitmap getImageBitmap() {
		return mBitmap;
	}
	
	public Bitmap getSavedBitmap() {
		// The result has mBitmap's size. bmpBG is also drawn at identity, so it lines up with the
		// top-left corner.
		Bitmap bmp = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas cs = new Canvas(bmp);
		drawCanvas(cs, false);
		return bmp;
	}
	
    private void touch_start(float x, float y) {
    	// With scale 3 and offsetX -66, a touch at view x 400 gives 133.33 + 66 = 199.33, near the
    	// bitmap's centre column.
    	sx = x / scale - offsetX;
        sy = y / scale - offsetY;
    	mPath.reset();
        mPath.moveTo(x, y);
        mScaledPath.reset();
        mScaledPath.moveTo(sx, sy);
        mX = x;
        mY = y;
        smX = sx;
        smY = sy;
    }
    
    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        
        sx = x / scale - offsetX;
        sy = y / scale - offsetY;
        // Small moves add no segment, but the path is still drawn below.
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // The previous point is the control and the midpoint the end, which smooths the curve
            // between touch samples.
            mPath.quadTo(mX, mY, (mX + x)/2, (mY + y)/2);
            mX = x;
            mY = y;
            
            mScaledPath.quadTo(smX, smY, (sx + smX)/2, (sy + smY)/2);
            smX = sx;
            smY = sy;
        }
        
        // The whole path since touch_start is drawn again on each move, which changes nothing on
        // pixels that CLEAR has already emptied.
        if( mCanvas != null ) {
	        // commit the path to our offscreen
        	mPaint.setStrokeWidth(strokeWidth / scale);
        	mPaint.setStyle(Paint.Style.STROKE);
        	mScaledPath.setFillType(Path.FillType.EVEN_ODD);
	        mCanvas.drawPath(mScaledPath, mPaint);
	        mPaint.setStrokeWidth(strokeWidth);
        }
    }
    
    private void touch_up() {
        // Closes the stroke at the last accepted point, since moves under the tolerance were never
        // added.
        mPath.lineTo(mX, mY);
        mScaledPath.lineTo(smX, smY);
        
        if( mCanvas != null ) {
	        // commit the path to our offscreen
        	mPaint.setStrokeWidth(strokeWidth / scale);
        	mPaint.setStyle(Paint.Style.STROKE);
        	mScaledPath.setFillType(Path.FillType.EVEN_ODD);
	        mCanvas.drawPath(mScaledPath, mPaint);
	        mPaint.setStrokeWidth(strokeWidth);
        }
        // kill this so we don't double draw
        mPath.reset();
        mScaledPath.reset();
    }
    private void drawBlur(float displayx, float displayy, int windowSize) {
    	float[] pts = new float[2];
    	pts[0] = displayx;
    	pts[1] = displayy;
    	// Inverting the display matrix turns the touch into a bitmap pixel. x and y then become
    	// the window's top-left corner.
    	Matrix inv = new Matrix();
    	matrix.invert(inv);
    	inv.mapPoints(pts);
    	int x = (int)pts[0];
    	int y = (int)pts[1];
    	int centreX = windowSize / 2;
    	int centreY = windowSize / 2;
    	x -= centreX;
    	y -= centreY;
    	int w = mBitmap.getWidth();
    	int h = mBitmap.getHeight();
    	// Windows within windowSize of any edge, or whose 15 x 15 blur box (see getBlurredPixel)
    	// would reach past the right or bottom edge, are ignored. Such touches change nothing.
    	if( x < windowSize || x > w - windowSize - 14 || y < windowSize || y > h - windowSize - 14 )
    		return;
    	// Results go into newPixels first, so every blur reads the original pixels and never ones
    	// already blurred in this pass.
    	int[] pixels = new int[w * h];
    	int[] newPixels = new int[windowSize * windowSize];
    	mBitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for( int i = 0; i < windowSize; i++ )
        	for( int j = 0; j < windowSize; j++ ) {
        		// Force is 1 at the window centre and falls to 0 at distance centreX. With
        		// windowSize 55 the centre is 27, so (27,27) gets 1, (0,27) gets 0, and corners
        		// clamp to 0.
        		double force = 1.0 - Math.sqrt(
        				(i - centreX) * (i - centreX) + 
        				(j - centreY) * (j - centreY) ) / centreX;
        		if( force > 1.0 ) force = 1.0;
        		if( force < 0.0 ) force = 0.0;
        		newPixels[j * windowSize + i] = getBlurredPixel(x + i, y + j, 15, pixels, w, h, force);
        	}
        for( int i = 0; i < windowSize; i++ )
        	for( int j = 0; j < windowSize; j++ ) {
        		pixels[(y + j) * w + x + i] = newPixels[j * windowSize + i];
        	}
        mBitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }
    
	/**
	 * Averages the blurSize x blurSize box that starts at (x, y) and extends right and down, not
	 * one centred on the pixel. The sums are divided with integer division.
	 */
	private int getBlurredPixel(int x, int y, int blurSize, int[] pixels, int w, int h, double force) {
		int colorR = 0;
		int colorG = 0;
		int colorB = 0;
		int color = pixels[y * w + x];
		int currR = Color.red(color);
		int currG = Color.green(color);
		int currB = Color.blue(color);
		for( int i = x; i < x + blurSize; i++ )
			for( int j = y; j < y + blurSize; j++ ) {
				int pixel = pixels[j * w + i];
				int R = Color.red(pixel);
				int G = Color.green(pixel);
				int B = Color.blue(pixel);
				colorR += R;
				colorG += G;
				colorB += B;
			}
		colorR /= blurSize * blurSize;
		colorG /= blurSize * blurSize;
		colorB /= blurSize * blurSize;
		// Mixes force * average with (1 - force) * current. Color.rgb sets alpha to 255, so each
		// written pixel is opaque whatever its previous alpha.
		return Color.rgb((int)(colorR * force + currR * (1 - force)), 
				(int)(colorG * force + currG * (1 - force)), 
				(int)(colorB * force + currB * (1 - force)));
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        int windowsize = defectSize;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	// The listener gets view coordinates before the bitmap is blurred.
            	if( mode == MODE_DEFECT_REMOVE ) {
            		if( onAnim != null )
            			onAnim.onAnim((int)x,(int)y,windowsize);
            		drawBlur(x, y, windowsize);
            		invalidate();
            	}
               	if( mode == MODE_LIGHTEN ) {
	            	
	                touch_start(x, y);
	                invalidate();
               	}
                break;
            case MotionEvent.ACTION_MOVE:
            	if( mode == MODE_LIGHTEN ) {
	                touch_move(x, y);
	                invalidate();
            	}
                break;
            case MotionEvent.ACTION_UP:
            	if( mode == MODE_LIGHTEN ) {
	                touch_up();
	                invalidate();
            	}
                break;
        }
        // true is returned for every event in every mode, so after ACTION_DOWN the view keeps
        // receiving MOVE and UP. In MODE_NONE touches are consumed but change nothing.
        return true;
    }
    public int getMode() {
    	return mode;
    }
    /**
     * Expects one of the MODE_ constants; any other value makes touches do nothing.
     */
    public void setMode(int mode) {
    	this.mode = mode;
    }
    
    /**
     * Receives the touch in view coordinates and the window size in bitmap pixels.
     */
    public interface OnAnim {
    	public void onAnim(int x, int y, int windowSize);
    }
}
