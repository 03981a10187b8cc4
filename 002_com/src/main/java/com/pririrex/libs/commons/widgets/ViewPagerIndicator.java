package com.pririrex.libs.commons.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.pririrex.libs.commons.R;

/**
 * A {@code ViewPagerIndicator} shows the amount of pages in the associated
 * {@link ViewPager}, as well as indicates the current selected page.
 * <p>
 * <strong>NOTE:</strong><br>
 * This {@code ViewPagerIndicator} currently does not support RTL.
 * </p>
 * <p>
 * This class implements {@link ViewPager.OnPageChangeListener} to receive
 * events from the {@link #setViewPager(ViewPager) connected view pager}.
 * </p>
 * 
 *
 */
public class ViewPagerIndicator extends BaseView implements ViewPager.OnPageChangeListener {

    /** Default circle border color. */
    public static final int CIRCLE_BORDER_COLOR = Color.argb(0xcc, 0xff, 0xff, 0xff);

    /** Default circle border width/height: 1dip. */
    public static final float CIRCLE_BORDER_SIZE_DIP = 1.0f;

    /** Default circle radius: 5dip. */
    public static final float CIRCLE_RADIUS_DIP = 5.0f;

    /** Default circle solid color. */
    public static final int CIRCLE_SOLID_COLOR = Color.argb(0xcc, 0xff, 0xff, 0xff);

    /** The default divider width: 5dip. */
    public static final float DIVIDER_SIZE_DIP = 5.0f;

    private final Paint mPaint = new Paint();

    private int mCircleBorderColor = CIRCLE_BORDER_COLOR;
    private int mCircleSolidColor = CIRCLE_SOLID_COLOR;
    private float mCircleBorderSize;
    private float mCircleRadius;
    private float mDividerSize;
    private ViewPager mViewPager;
    /**
     * -1 means no page is selected yet; it matches no index, so every circle draws as an outline.
     */
    private float mSelectedPage = -1f;

    /**
     * Constructor (regular one) for {@link ViewPagerIndicator}.
     * 
     * @param context
     *            the context.
     */
    public ViewPagerIndicator(Context context) {
        super(context);
        init(null);
    }

    /**
     * Constructor (also used by {@code XML tag custom view}) for
     * {@link ViewPagerIndicator}.
     * 
     * @param context
     *            the context.
     * @param attrs
     *            the attributes.
     */
    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * Constructor for {@link ViewPagerIndicator}.
     * 
     * @param context
     *            the context.
     * @param attrs
     *            the attributes.
     * @param defStyleAttr
     *            the style attribute.
     */
    public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * Constructor for {@link ViewPagerIndicator}.
     * 
     * @param context
     *            the context.
     * @param attrs
     *            the attributes.
     * @param defStyleAttr
     *            the style attribute.
     * @param defStyleRes
     *            the style resource.
     */
    public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private final void init(AttributeSet attrs) {
        // Dip defaults are set first; XML attributes, when present, override them below.
        mCircleBorderSize = applyDimensionDip(CIRCLE_BORDER_SIZE_DIP);
        mCircleRadius = applyDimensionDip(CIRCLE_RADIUS_DIP);
        mDividerSize = applyDimensionDip(DIVIDER_SIZE_DIP);
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Nw_Commons__ViewPagerIndicator);
            mCircleBorderColor = a.getColor(R.styleable.Nw_Commons__ViewPagerIndicator_nw_commons__circle_border_color,
                    mCircleBorderColor);
            mCircleSolidColor = a.getColor(R.styleable.Nw_Commons__ViewPagerIndicator_nw_commons__circle_solid_color,
                    mCircleSolidColor);
            mCircleBorderSize = a.getDimension(R.styleable.Nw_Commons__ViewPagerIndicator_nw_commons__circle_border_size,
                    mCircleBorderSize);
            mCircleRadius = a.getDimension(R.styleable.Nw_Commons__ViewPagerIndicator_nw_commons__circle_radius,
                    mCircleRadius);
            mDividerSize = a.getDimension(R.styleable.Nw_Commons__ViewPagerIndicator_nw_commons__divider_size,
                    mDividerSize);
            // The TypedArray is recycled once all attributes are read.
            a.recycle();
        }
        mPaint.setAntiAlias(true);
        // The stroke width is set here; setCircleBorderSize later updates the paint as well.
        mPaint.setStrokeWidth(mCircleBorderSize);
    }

    public int getCircleBorderColor() {
        return mCircleBorderColor;
    }

    public float getCircleBorderSize() {
        return mCircleBorderSize;
    }

    public float getCircleRadius() {
        return mCircleRadius;
    }

    public int getCircleSolidColor() {
        return mCircleSolidColor;
    }

    /**
     * @return the number of pages, or {@code 0} if no {@link ViewPager
     *         connected view pager} is currently set.
     */
    public int getPageCount() {
        if (mViewPager == null)
            return 0;
        PagerAdapter adapter = mViewPager.getAdapter();
        return adapter != null ? adapter.getCount() : 0;
    }

    public float getSelectedPage() {
        return mSelectedPage;
    }

    @Override
    protected int measureMinHeight() {
        // The height is one circle diameter plus vertical padding; with no pages the view takes no
        // space.
        return getPageCount() == 0 ? 0 : (int) (2 * mCircleRadius + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected int measureMinWidth() {
        final int pageCount = getPageCount();
        // n circles and n-1 gaps, e.g. 3 pages at radius 10 and divider 10: 2*3*10 + 2*10 = 80px
        // plus horizontal padding.
        return pageCount == 0 ? 0 : (int) (2 * pageCount * mCircleRadius + (pageCount - 1) * mDividerSize
                + getPaddingLeft() + getPaddingRight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int pageCount = getPageCount();
        final float selectedPage = getSelectedPage();
        // The first circle's center is one radius inside the padded content area.
        float x = getPaddingLeft() + mCircleRadius, y = getPaddingTop() + mCircleRadius;

        for (int i = 0; i < pageCount; i++, x += 2 * mCircleRadius + mDividerSize) {
            // Float equality holds only when the selection rests exactly on page i.
            if (selectedPage == i) {
                mPaint.setColor(mCircleSolidColor);
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(x, y, mCircleRadius, mPaint);
            } else {
                // While scrolling, the two pages next to the fractional selection cross-fade. For
                // example, selectedPage 1.25 gives a diff of 0.25 for page 1 (75% fill, 25%
                // outline) and 0.75 for page 2.
                float diff = Math.abs(selectedPage - i);
                if (diff < 1f) {

                    mPaint.setColor(mCircleSolidColor);
                    mPaint.setAlpha((int) ((1f - diff) * Color.alpha(mCircleSolidColor)));
                    mPaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(x, y, mCircleRadius, mPaint);

                    mPaint.setColor(mCircleBorderColor);
                    mPaint.setAlpha((int) ((diff) * Color.alpha(mCircleBorderColor)));
                    mPaint.setStyle(Paint.Style.STROKE);
                    // The outline radius is reduced by the border size to keep the stroke inside
                    // the circle.
                    canvas.drawCircle(x, y, mCircleRadius - mCircleBorderSize, mPaint);
                } else {
                    // Resetting the color also resets alpha, which a previous cross-fade may have
                    // lowered.
                    mPaint.setColor(mCircleBorderColor);
                    mPaint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(x, y, mCircleRadius - mCircleBorderSize, mPaint);
                }
            }
        }// for
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The offset makes the selection fractional, which drives the cross-fade in onDraw.
        setSelectedPage(position + positionOffset);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        setSelectedPage(position);
    }

    public void setCircleBorderColor(int circleBorderColor) {
        if (mCircleBorderColor != circleBorderColor) {
            mCircleBorderColor = circleBorderColor;
            invalidate();
        }
    }

    public void setCircleBorderSize(float circleBorderSize) {
        if (mCircleBorderSize != circleBorderSize) {
            mCircleBorderSize = circleBorderSize;
            mPaint.setStrokeWidth(mCircleBorderSize);
            // Size changes affect measuring, so layout is requested as well as a redraw.
            requestLayout();
            invalidate();
        }
    }

    public void setCircleRadius(float circleRadius) {
        if (mCircleRadius != circleRadius) {
            mCircleRadius = circleRadius;
            requestLayout();
            invalidate();
        }
    }

    public void setCircleSolidColor(int circleSolidColor) {
        if (mCircleSolidColor != circleSolidColor) {
            mCircleSolidColor = circleSolidColor;
            invalidate();
        }
    }

    /**
     * Passes the selected page to this {@link ViewPagerIndicator}.
     * <p>
     * <strong>NOTE:</strong> The selected page must be in range
     * {@code [0, pageCount)}, otherwise, it will be ignored.
     * </p>
     * 
     * @param selectedPage
     *            the page.
     */
    public void setSelectedPage(float selectedPage) {
        // Values outside [0, pageCount) are dropped, so with no pages any selection is ignored.
        if (mSelectedPage != selectedPage && selectedPage >= 0 && selectedPage < getPageCount()) {
            mSelectedPage = selectedPage;
            invalidate();
        }
    }

    /**
     * Connects a {@link ViewPager} to this {@link ViewPagerIndicator}.
     * <p>
     * <strong>NOTE:</strong> You can call this method multiple times to change
     * the associated view pager.
     * </p>
     * 
     * @param viewPager
     *            the view pager. To detach an existed one, enter {@code null}.
     */
    public void setViewPager(ViewPager viewPager) {
        // The listener is removed from the old pager first, so only one pager ever drives this
        // view.
        if (mViewPager != null)
            mViewPager.removeOnPageChangeListener(this);
        mViewPager = viewPager;
        if (mViewPager != null) {
            mViewPager.addOnPageChangeListener(this);
            // Syncs with the pager's current page right away; it is ignored if the adapter is
            // empty.
            setSelectedPage(mViewPager.getCurrentItem());
        }
    }
}
