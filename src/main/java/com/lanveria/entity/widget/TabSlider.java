/*
 * Slides a single indicator view horizontally between equal-width tab slots with a
 * TranslateAnimation. setPath stores the start and end slot; startAnimation turns them into pixel
 * offsets relative to defaultMaskIndex, the slot where the view is laid out, and records the end
 * slot as currentIndex. slideTo and goBack keep one step of history in pre_step, so repeated
 * goBack calls alternate between two tabs. The width must be set before any animation runs; with a
 * width of 0 the view does not move.
 */
package com.lanveria.entity.widget;

import android.view.View;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.lanveria.entity.common.utils.ConfigUtil;

public class TabSlider
{
    private View mSlideView = null;
    private int slideStartIndex;
    private int slideEndIndex;
    /**
     * Slot that slideTo left from; slide and locateTo do not update it.
     */
    private int pre_step = 0;
    private static final int DEFAULT_DURATION = 500;
    private int width;
    private int currentIndex;

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public TabSlider(View containerView)
    {
        mSlideView = containerView;
    }

    public TabSlider(View containerView, int width, int slideDestFromIndex, int slideDestToIndex)
    {
        this(containerView, width);
        setPath(slideDestFromIndex, slideDestToIndex);
    }
    
    private int defaultMaskIndex;
    public TabSlider(View containerView,int defaultMaskIndex, int width, int slideDestFromIndex, int slideDestToIndex)
    {
        this(containerView, width, slideDestFromIndex, slideDestToIndex);
        this.defaultMaskIndex = defaultMaskIndex;
    }

    public TabSlider(View containerView, int width)
    {
        this(containerView);
        setTabWidth(width);
    }

    public void slide(int slideDestFromIndex, int slideDestToIndex)
    {
        setPath(slideDestFromIndex, slideDestToIndex);
        startAnimation();
    }

    public void slideTo(int slideDestIndex)
    {
        pre_step = currentIndex;
        setPath(currentIndex, slideDestIndex);
        startAnimation();
    }
    public void locateTo(int slideDestIndex)
    {
        setPath(currentIndex, slideDestIndex);
        // A zero duration moves the view straight to the slot, with no visible slide.
        startAnimation(0);
    }
    
    public void goBack()
    {
        slideTo(pre_step);
    }
    
    public void setDefaultMaskIndex(int defaultMaskIndex)
    {
    	this.defaultMaskIndex = defaultMaskIndex;
    }

    public void startAnimation()
    {
        startAnimation(DEFAULT_DURATION);


    }
    
    public void startAnimation(int duration)
    {
        // Example: defaultMaskIndex 0, width 100, sliding from slot 1 to 3 gives fromXDelta 100
        // and toXDelta 300.
        float fromXDelta = (slideStartIndex - defaultMaskIndex) * width;
        float toXDelta = (slideEndIndex - defaultMaskIndex) * width;
        SlideAnimation anim = new SlideAnimation(fromXDelta, toXDelta, 0, 0);
        anim.setFillEnabled(true);
        // A TranslateAnimation does not move the view's layout position, so fill-after is what
        // keeps the view at the end slot once the animation stops.
        anim.setFillAfter(true);
        anim.setDuration(duration);
        int start = slideStartIndex;
        int end = slideEndIndex;
        // The indices are ordered so the dirty rectangle spans left to right whichever way the
        // view slides: 3 to 1 gives the same rectangle as 1 to 3.
        if (start > end)
        {
            int t = start;
            start = end;
            end = t;
        }
        // 动画期间需要重绘的区域
        int l = mSlideView.getLeft() + (start - defaultMaskIndex) * width;
        // The one-pixel margin above and below makes the repaint cover the view's edges as well.
        int t = mSlideView.getTop() - 1;
        int r = mSlideView.getRight() + (end - defaultMaskIndex) * width;
        int b = mSlideView.getBottom() + 1;
        anim.setDirtyRect(l, t, r, b);

        mSlideView.startAnimation(anim);
        // Updated as soon as the animation starts, not when it ends.
        currentIndex = slideEndIndex;
    }

    public void setTabWidth(int width)
    {
        this.width = width;
    }
    
    public void setTabWidthByLayX(int width)
    {
        this.width = ConfigUtil.getHDX(width);
    }

    public void setPath(int slideDestFromIndex, int slideDestToIndex)
    {
        this.slideStartIndex = slideDestFromIndex;
        this.slideEndIndex = slideDestToIndex;
    }

    private class SlideAnimation extends TranslateAnimation
    {
        private int l;
        private int t;
        private int r;
        private int b;

        public SlideAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta)
        {
            super(fromXDelta, toXDelta, fromYDelta, toYDelta);
        }

        public void setDirtyRect(int left, int top, int right, int bottom)
        {
            l = left;
            t = top;
            r = right;
            b = bottom;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            // While the slide is still running, the parent repaints the whole swept area so the
            // view leaves no trail; this.t is used because the parameter t hides the field.
            if (interpolatedTime < 1.0)
            {
                ((View) mSlideView.getParent()).invalidate(l, this.t, r, b);
            }
            super.applyTransformation(interpolatedTime, t);
        }

    }

}
