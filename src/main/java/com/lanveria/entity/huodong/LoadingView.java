/*
 * Draws a loading spinner: a fixed inner image centred in the view, with one of ten ring frames
 * drawn over it. Each onDraw advances a degree counter, picks a frame from it and calls
 * postInvalidate, so the view keeps redrawing itself. It moves one step per draw; the elapsed time
 * passed in is not used. Every constructor calls init because onMeasure and onDraw rely on the
 * bitmap and radius it sets.
 */
package com.lanveria.entity.huodong;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.lanveria.activity.Game;
import com.lanveria.entity.common.utils.BitmapUtil;
import com.lanveria.entity.common.utils.ConfigUtil;
import com.lanveria.texas.engine.game.R;

public class LoadingView extends View{
    private Bitmap innerBitmap;
    private PaintFlagsDrawFilter pfd;
    private byte[] syncLock = new byte[0];
    private float innerLeft = 0, innerTop = 0, outLeft = 0, outTop = 0;
    private int radius = 0;
    private long mLastDraw = -1;
    private int DURATION = 30;
    private int imgWidth = 0;
    private int ANIMATION_TIMES = 2000;
    private float degrees = 0;
    private int index = 0;
    private int width = 0;
    private int height = 0;
    private int[] resIds = new int[] {
    		R.drawable.loading_rotate_1,
    		R.drawable.loading_rotate_2,
    		R.drawable.loading_rotate_3,
    		R.drawable.loading_rotate_4,
    		R.drawable.loading_rotate_5,
    		R.drawable.loading_rotate_6,
    		R.drawable.loading_rotate_7,
    		R.drawable.loading_rotate_8,
    		R.drawable.loading_rotate_9,
    		R.drawable.loading_rotate_10
    };

    public LoadingView(Context context) {
        super(context);
        init();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Anti-aliasing and bitmap filtering smooth the scaled images as they are drawn.
        pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        imgWidth = ConfigUtil.getX(60);
        innerBitmap = getBitmap(R.drawable.loading_inner_img,imgWidth,imgWidth);
        radius = innerBitmap.getWidth() / 2;
        mLastDraw = SystemClock.elapsedRealtime();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	// The view size is halved in integer arithmetic: a 201-pixel-wide view with radius 30
    	// gives 100 - 30 = 70.
    	innerLeft = getMeasuredWidth() / 2 - radius;
    	innerTop = getMeasuredHeight() / 2 - radius;
    	width = innerBitmap.getWidth() + ConfigUtil.getX(6);
    	height = innerBitmap.getHeight() + ConfigUtil.getY(6);
    	outLeft = getMeasuredWidth() / 2 - radius;
    	outTop = getMeasuredHeight() / 2 - radius;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        calculateRotation(SystemClock.elapsedRealtime());
        canvas.setDrawFilter(pfd);
        if (innerBitmap != null && !innerBitmap.isRecycled()){
        	canvas.drawBitmap(innerBitmap, innerLeft, innerTop, null);
        }
        // getBitmap scales every frame to imgWidth by imgWidth, like the inner image, so outLeft
        // and outTop equal to innerLeft and innerTop put the frame exactly over it.
        canvas.drawBitmap(getBitmap(resIds[index],width,height),outLeft,outTop,null);
    }

    private Bitmap getBitmap(int id,int width,int hight) {
    	Bitmap bp = BitmapFactory.decodeResource(Game.mGame.getResources(),id);
	    Bitmap bitmap = BitmapUtil.createScaledBitmap(bp,imgWidth,imgWidth,null);
	    return bitmap;
    }
    
    // advances the rotation by 10 degrees per frame and picks one of the ten frames
    private void calculateRotation(long elapsedTime) {
        degrees += 10;
        if (degrees > 360) {
        	degrees -= 360;
        }
        // In 10-degree steps, degrees runs 10 to 360. At 40 the frame is 1; at 360 the index is
        // 10, clamped to 9. The next step reaches 370 and wraps to 10, giving frame 0, so one
        // cycle takes 36 draws.
        index = (int)degrees / 36;
        if (index > 9) {
        	index = 9;
        }
        postInvalidate();
        mLastDraw = SystemClock.elapsedRealtime();
    }
}
