package com.pririrex.libs.commons.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.pririrex.libs.commons.R;

/**
 * Simple horizontal indicator for {@link ViewPager}.
 * <p>
 * Currently, only render the style of circles.
 */
public class ViewPagerIndicator extends BaseView implements ViewPager.OnPageChangeListener {

    public static final float CIRCLE_RADIUS_DIP = 5f;
    public static final float CIRCLE_BORDER_SIZE_DIP = 1f;
    public static final float DIVIDER_SIZE_DIP = 5f;

    /** Border color. */
    public static final int CIRCLE_BORDER_COLOR = Color.argb(204, 255, 255, 255);

    /** Solid color. */
    public static final int CIRCLE_SOLID_COLOR = Color.argb(204, 255, 255, 255);

    /** The pager that this indicator listens to. */
    private ViewPager mViewPager;

    private final Paint mPaint = new Paint();

    private int mCircleBorderColor = CIRCLE_BORDER_COLOR;
    private int mCircleSolidColor = CIRCLE_SOLID_COLOR;

    /**
     * A value of -1 means no page is selected. Every circle then has a diff of at least 1 and is
     * drawn as an outline.
     */
    private float mSelectedPage = -1;

    private float mCircleBorderSize;
    private float mCircleRadius;
    private float mDividerSize;

    public ViewPagerIndicator(Context context) {
        super(context);
        init(null);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private final void init(AttributeSet attrs) {
        // Dip defaults are computed first, so XML attributes given below override them.
        mCircleBorderSize = applyDimensionDip(CIRCLE_BORDER_SIZE_DIP);
        mCircleRadius = applyDimensionDip(CIRCLE_RADIUS_DIP);
        mDividerSize = applyDimensionDip(DIVIDER_SIZE_DIP);

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.Nw_Commons__ViewPagerIndicator);
            mCircleBorderColor = a.getColor(
                    R.styleable.Nw_Commons__ViewPagerIndicator_nw_commons__view_pager_indicator__circle_border_color,
                    mCircleBorderColor);
            mCircleSolidColor = a.getColor(
                    R.styleable.Nw_Commons__ViewPagerIndicator_nw_commons__view_pager_indicator__circle_solid_color,
                    mCircleSolidColor);

            mCircleBorderSize = a.getDimension(R.styleable.Nw_Commons__ViewPagerIndicator_nw_commons__circle_border_size, mCircleBorderSize);
            mCircleRadius = a.getDimension(R.styleable.Nw_Commons__ViewPagerIndicator_nw_commons__circle_radius, mCircleRadius);
            mDividerSize = a.getDimension(R.styleable.Nw_Commons__ViewPagerIndicator_nw_commons__divider_size, mDividerSize);

            a.recycle();
        }

        mPaint.setAntiAlias(true);
        // The stroke width is set here; setCircleBorderSize later updates the paint as well.
        mPaint.setStrokeWidth(mCircleBorderSize);
    }

    @Override
    protected int measureMinWidth() {
        final int count = getPageCount();

        if (count == 0) {
            return 0;
        }

        // For example, 3 pages with a 5 px radius and a 5 px divider give 3*10 + 2*5 = 40, plus
        // horizontal padding.
        return (int) (count * mCircleRadius * 2 + (count - 1) * mDividerSize + getPaddingLeft() + getPaddingRight());
    }

    @Override
    protected int measureMinHeight() {
        if (getPageCount() == 0) {
            return 0;
        }

        return (int) (mCircleRadius * 2 + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int count = getPageCount();

        final float selectedPage = getSelectedPage();

        // The first circle's centre is one radius in from the padded top-left. Each later circle moves
        // right by one diameter plus the divider.
        float currentX = getPaddingLeft() + mCircleRadius;
        float currentY = getPaddingTop() + mCircleRadius;

        // Iterate through each indicator
        for (int i = 0; i < count; i++) {
            // If i is the current item, draw a solid circle.
            if (selectedPage == i) {
                mPaint.setColor(mCircleSolidColor);
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(currentX, currentY, mCircleRadius, mPaint);

            }
            // If the current item is between i and its adjacent indicators,
            // fade the two participating indicators.
            else {
                // A fractional selection splits visibility between neighbours. At 1.3, page 1 has
                // diff 0.3 and gets 70% fill with a 30% border, while page 2 has diff 0.7.
                final float diff = Math.abs(selectedPage - i);
                if (diff < 1) {
                    mPaint.setColor(mCircleSolidColor);
                    mPaint.setAlpha((int) ((1 - diff) * Color.alpha(mCircleSolidColor)));
                    mPaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(currentX, currentY, mCircleRadius, mPaint);

                    mPaint.setColor(mCircleBorderColor);
                    mPaint.setAlpha((int) (Color.alpha(mCircleBorderColor) * diff));
                    mPaint.setStyle(Paint.Style.STROKE);
                    // The stroke radius is reduced by the border size so the outline sits inside
                    // the fill circle's bounds.
                    canvas.drawCircle(currentX, currentY, mCircleRadius - mCircleBorderSize, mPaint);
                }
                // ...otherwise just draw a regular outline circle.
                else {
                    mPaint.setColor(mCircleBorderColor);
                    mPaint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(currentX, currentY, mCircleRadius - mCircleBorderSize, mPaint);
                }
            }

            currentX += 2 * mCircleRadius + mDividerSize;
        }
    }

    /**
     * Returns the number of pages in the view pager. Zero may be returned if
     * there is no pager...
     */
    public int getPageCount() {
        if (mViewPager != null) {
            final PagerAdapter adapter = mViewPager.getAdapter();
            return adapter != null ? adapter.getCount() : 0;
        } else {
            return 0;
        }
    }

    /**
     * Set current value of selected page in the indicator. This method does not
     * call {@code requestLayout()}.
     * <p>
     * If {@code selectedPage} is out of range, nothing changes.
     * 
     * @param selectedPage the selected page.
     */
    public void setSelectedPage(float selectedPage) {
        // Values outside 0 to page count are ignored, so nothing can be selected while there are
        // no pages.
        if (mSelectedPage != selectedPage && selectedPage >= 0 && selectedPage < getPageCount()) {
            mSelectedPage = selectedPage;
            invalidate();
        }
    }

    /**
     * Returns current value of selected page. The value might be a float which
     * used to render partial transparent of 2 adjacent indicators.
     * <p>
     * The return result is depended on {@link #setSelectedPage(float)}, not
     * from the view pager.
     */
    public float getSelectedPage() {
        return mSelectedPage;
    }

    /**
     * Set new value of radius for indicator circles. This method also calls
     * {@code requestLayout()} and {@code invalidate()}.
     * 
     * @param pixels Size in pixels
     */
    public void setCircleRadius(float pixels) {
        if (mCircleRadius != pixels) {
            mCircleRadius = pixels;
            requestLayout();
            invalidate();
        }
    }

    /**
     * Returns circle radius. The value is for the whole indicator, not
     * particular item.
     * 
     * @see #setCircleRadius(float)
     */
    public float getCircleRadius() {
        return mCircleRadius;
    }

    /**
     * Set new value of circle border size for indicator.
     * 
     * @param pixels Size in pixels
     */
    public void setCircleBorderSize(float pixels) {
        if (mCircleBorderSize != pixels) {
            mCircleBorderSize = pixels;
            mPaint.setStrokeWidth(mCircleBorderSize);
            requestLayout();
            invalidate();
        }
    }

    /**
     * Returns circle border size. The value is for the whole indicator, not
     * particular item.
     * 
     * @see #setCircleBorderSize(float)
     */
    public float getCircleBorderSize() {
        return mCircleBorderSize;
    }

    /**
     * Set color of "fill" for selected page indicator.
     * 
     * @param color Color value
     */
    public void setCircleSolidColor(int color) {
        if (mCircleSolidColor != color) {
            mCircleSolidColor = color;
            invalidate();
        }
    }

    /**
     * Return color for selected page indicator solid.
     */
    public int getCircleSolidColor() {
        return mCircleSolidColor;
    }

    /**
     * Set color of "stroke" for selected page indicator.
     * 
     * @param color Color value
     */
    public void setCircleBorderColor(int color) {
        if (mCircleBorderColor != color) {
            mCircleBorderColor = color;
            invalidate();
        }
    }

    /**
     * Return color for selected page indicator border.
     */
    public int getCircleBorderColor() {
        return mCircleBorderColor;
    }

    /**
     * Set/unset the view pager.
     * <p>
     * After this method is called, this object will listen to the pager's
     * {@link ViewPager.OnPageChangeListener}. Furthermore, for the graphics,
     * the method also reads the pager's current item then apply to the method
     * {@link #setSelectedPage(float)}.
     * <p>
     * Once this method is called with {@code null}, this object unregisters the
     * pager's {@link ViewPager.OnPageChangeListener}, and doesn't have view
     * pager any more.
     * 
     * @param viewPager
     */
    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            // The listener is removed from the previous pager first, so only the current pager
            // drives this view.
            mViewPager.removeOnPageChangeListener(this);
        }

        mViewPager = viewPager;
        if (mViewPager != null) {
            mViewPager.addOnPageChangeListener(this);
            // This syncs the indicator to the pager's current page right away, before any scroll
            // event arrives.
            setSelectedPage(mViewPager.getCurrentItem());
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The page index plus the offset gives a fractional page. For example, position 2 with
        // offset 0.25 gives 2.25, which fades pages 2 and 3.
        setSelectedPage(position + positionOffset);
    }

    @Override
    public void onPageSelected(int position) {
        setSelectedPage(position);
    }

}
