// Stand-in for the PageIndicatorView library (not served by any registry): draws one dot per page of
// its ViewPager, the current page's dot filled dark and the others light.
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class PageIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float step = 16 * getResources().getDisplayMetrics().density;
    private ViewPager pager;

    public PageIndicatorView(Context context) {
        super(context);
    }

    /**
     * Layout attributes go only to View here, so dot colours and size stay fixed, whereas the
     * library's view reads its own piv_ attributes.
     */
    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        requestLayout();
    }

    public int getCount() {
        return pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
    }

    public int getSelection() {
        return pager == null ? 0 : pager.getCurrentItem();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) (getCount() * step), widthMeasureSpec),
                resolveSize((int) step, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        float x = (getWidth() - (count - 1) * step) / 2;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == getSelection() ? 0xFF555555 : 0xFFCCCCCC);
            canvas.drawCircle(x + i * step, getHeight() / 2f, step / 4, paint);
        }
    }
}
