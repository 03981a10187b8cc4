/*
 * Runs a live wallpaper whose engines paint, in layer order, a black fill, an optional background
 * drawable, side-faded horizontal lines, a moving scanline band, a framed caption and a centred
 * clock, all as configured in LibSettings. Each engine copies the settings into its fields in
 * loadSettings. Its drawFrame then paints one frame and reschedules itself on a main-thread
 * handler while the engine is visible. The static ENGINES list holds each engine between onCreate
 * and onDestroy, so updateWallpaper can make each one reload and redraw at once after a settings
 * change.
 */
package com.pririrex.piptec.pipboy_live_wallpaper.services;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.SurfaceHolder;

import com.pririrex.libs.commons.Themes;
import com.pririrex.piptec.pipboy_live_wallpaper.utils.LibSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The Pip-Boy live wallpaper: its engines draw what LibSettings describes (background, lines,
 * moving scanline, frame with its text, clock).
 */
public class LiveWallpaperService extends WallpaperService {

    /**
     * Indexed by the stored frame padding settings, in the order of the padding spinners' entries.
     */
    public static final int[] FRAME_PADDINGS_DP = {8, 16, 24, 32, 48};

    /**
     * 40 ms gives 25 frames per second while the scanline moves; a clock alone only needs a redraw
     * once a minute.
     */
    private static final long FRAME_DELAY_MS = 40;

    /**
     * The engines that run, touched on the main thread only.
     */
    private static final List<LiveWallpaperEngine> ENGINES = new ArrayList<>();

    /**
     * Makes the running engines read the settings again and redraw.
     */
    public static void updateWallpaper(final Context context) {
        // Posting to the main looper keeps ENGINES and the engines' fields on the main thread,
        // whichever thread calls this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A copy is iterated, so changes to ENGINES made while the engines redraw cannot
                // disturb the loop.
                for (final LiveWallpaperEngine engine : new ArrayList<>(ENGINES)) {
                    // Settings are reloaded before drawing, so the very next frame already shows
                    // them.
                    engine.loadSettings();
                    engine.drawFrame();
                }
            }
        });
    }

    /**
     * Each call creates a separate engine with its own copy of the settings and its own scanline
     * position.
     */
    @Override
    public Engine onCreateEngine() {
        return new LiveWallpaperEngine();
    }

    /**
     * One running instance of the wallpaper; lifecycle callbacks from the framework start and stop
     * its redraw loop, and draw composes the layers.
     */
    public class LiveWallpaperEngine extends Engine {

        /**
         * A main-looper handler paces the animation; all rescheduling goes through
         * mDrawFrameRunnable, so removeCallbacks can cancel it.
         */
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        /**
         * A single shared runnable means at most one redraw is pending, because drawFrame removes
         * it before drawing and posts it again afterwards.
         */
        private final Runnable mDrawFrameRunnable = new Runnable() {
            @Override
            public void run() {
                drawFrame();
            }
        };
        /**
         * One paint is reused by every layer, and each layer resets it first, so a shader, blur or
         * alpha from an earlier layer does not carry into the next.
         */
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * Set by the visibility and surface callbacks; when it is false, drawFrame still paints
         * once but schedules nothing further.
         */
        private boolean mVisible;
        /**
         * Bottom edge of the scanline band in pixels; it starts at 0 and advances by
         * mScanlineSpeed on each frame.
         */
        private float mScanlineY;

        /**
         * The fields below are a snapshot taken by loadSettings, so draw reads plain fields and
         * never queries the settings itself.
         */
        private LibSettings.LiveWallpaper.Background mBackground;
        private boolean mDrawLines;
        private float mLinesSize;
        private float mLinesBlur;
        private int mLinesOpacity;
        private boolean mDrawScanline;
        private float mScanlineSpeed;
        private int mScanlineOpacity;
        private boolean mDrawFrame;
        private String mFrameText;
        private float mFrameHorizontalPadding;
        private float mFrameVerticalPadding;
        private boolean mDrawClock;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Settings are loaded before the engine joins ENGINES, so neither updateWallpaper nor
            // a draw ever finds mBackground null.
            loadSettings();
            ENGINES.add(this);
        }

        @Override
        public void onDestroy() {
            // The engine leaves the list and drops its pending redraw before teardown, so no
            // callback runs against a destroyed engine.
            ENGINES.remove(this);
            mHandler.removeCallbacks(mDrawFrameRunnable);
            super.onDestroy();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
            // Becoming visible restarts the loop at once; hiding cancels the pending frame, so
            // nothing animates off screen.
            if (visible) drawFrame();
            else mHandler.removeCallbacks(mDrawFrameRunnable);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // The frame is redrawn at the new size; draw reads the width and height from the
            // canvas every time.
            drawFrame();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // The loop stops before the surface goes away, so no queued frame tries to lock a
            // canvas on it afterwards.
            mVisible = false;
            mHandler.removeCallbacks(mDrawFrameRunnable);
            super.onSurfaceDestroyed(holder);
        }

        void loadSettings() {
            final Context context = LiveWallpaperService.this;
            mBackground = LibSettings.LiveWallpaper.getBackground(context);
            // Lines are drawn only when the chosen background supports them and the user setting
            // is on.
            mDrawLines = mBackground.hasLines && LibSettings.LiveWallpaper.isUsingBackgroundWithLines(context);
            mLinesSize = LibSettings.LiveWallpaper.getBackgroundLinesSize(context).getRealSize(context);
            mLinesBlur = LibSettings.LiveWallpaper.getBackgroundLinesBlur(context).getRealBlurRadius(context);
            mLinesOpacity = LibSettings.LiveWallpaper.getBackgroundLinesOpacity(context);
            mDrawScanline = LibSettings.LiveWallpaper.isDrawForegroundScanline(context);
            // The speed is stored in dp per frame and converted to pixels here; at 40 ms per
            // frame, 2 dp per frame moves the band 50 dp per second.
            mScanlineSpeed = dp(LibSettings.LiveWallpaper.getForegroundScanlineSpeed(context));
            mScanlineOpacity = LibSettings.LiveWallpaper.getForegroundScanlineOpacity(context);
            mDrawFrame = LibSettings.LiveWallpaper.isDrawFrame(context);
            mFrameText = LibSettings.LiveWallpaper.getFrameText(context);
            // The stored index maps through FRAME_PADDINGS_DP, so index 2 gives 24 dp before
            // conversion to pixels.
            mFrameHorizontalPadding = dp(framePadding(LibSettings.LiveWallpaper.getFrameHorizontalPaddingIndex(context)));
            mFrameVerticalPadding = dp(framePadding(LibSettings.LiveWallpaper.getFrameVerticalPaddingIndex(context)));
            mDrawClock = LibSettings.LiveWallpaper.isDrawClock(context);
        }

        /**
         * Draws one frame on the surface, then asks for the next one: soon while the scanline
         * moves, at the next minute for the clock.
         */
        void drawFrame() {
            // Any pending frame is cancelled first, so a call from a callback or from
            // updateWallpaper never leaves two redraws queued.
            mHandler.removeCallbacks(mDrawFrameRunnable);
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = null;
            try {
                // lockCanvas can return null, for instance while no surface is ready; nothing is
                // drawn then, but the scheduling below still runs.
                canvas = holder.lockCanvas();
                if (canvas != null) draw(canvas);
            } finally {
                // Only a canvas that was actually locked is posted, and the finally block posts it
                // even if draw throws.
                if (canvas != null) holder.unlockCanvasAndPost(canvas);
            }
            // A hidden engine stops here, so the loop stays idle until onVisibilityChanged(true)
            // calls drawFrame again.
            if (!mVisible) return;
            // The scanline needs steady frames; otherwise the clock waits for the next whole
            // minute. At 45.3 s past a minute the remainder is 45300 ms, so the delay is 14700 ms.
            if (mDrawScanline) mHandler.postDelayed(mDrawFrameRunnable, FRAME_DELAY_MS);
            else if (mDrawClock) mHandler.postDelayed(mDrawFrameRunnable, 60000 - System.currentTimeMillis() % 60000);
        }

        /**
         * Draws the wallpaper as the settings describe it on {@code canvas}, and moves the scanline on.
         */
        public void draw(final Canvas canvas) {
            // The size is read from the canvas on every frame, so a resize needs no stored state.
            final int width = canvas.getWidth(), height = canvas.getHeight();
            final Context context = LiveWallpaperService.this;

            // The black fill covers the whole previous frame, so nothing of it remains where no
            // background drawable is drawn.
            canvas.drawColor(Color.BLACK);
            // A resource id of 0 means the background has no drawable; otherwise the drawable is
            // stretched over the full canvas.
            if (mBackground.resBackgroundPortrait != 0) {
                final Drawable drawable = context.getDrawable(mBackground.resBackgroundPortrait);
                drawable.setBounds(0, 0, width, height);
                drawable.draw(canvas);
            }

            if (mDrawLines) {
                // Horizontal lines, one line's size apart, fading in and out at the sides.
                final float fading = Math.min(dp(LibSettings.LiveWallpaper.Background.LINES_FADING_WIDTH_DP), width / 2f);
                final int color = mBackground.linesColor;
                mPaint.reset();
                // The gradient goes from the colour with its alpha bits cleared at each edge to
                // full colour over the fade width; on 1080 px with a 60 px fade, the stops sit at
                // 0, 0.0556, 0.9444 and 1.
                mPaint.setShader(new LinearGradient(0, 0, width, 0,
                        new int[]{color & 0x00FFFFFF, color, color, color & 0x00FFFFFF},
                        new float[]{0, fading / width, 1 - fading / width, 1}, Shader.TileMode.CLAMP));
                // Opacity is a percentage from 0 to 100 scaled to 0–255 with integer division, so
                // 50 gives 127.
                mPaint.setAlpha(255 * mLinesOpacity / 100);
                // Only a positive radius gets a blur mask filter; 0 leaves the lines sharp.
                if (mLinesBlur > 0) mPaint.setMaskFilter(new BlurMaskFilter(mLinesBlur, BlurMaskFilter.Blur.NORMAL));
                // Lines and gaps share mLinesSize, so 3 px lines start at y = 0, 6, 12 and so on.
                for (float y = 0; y < height; y += 2 * mLinesSize) {
                    canvas.drawRect(0, y, width, y + mLinesSize, mPaint);
                }
            }

            if (mDrawScanline) {
                // A band a tenth of the height, moving down at the chosen speed.
                final float bandHeight = height / 10f;
                mPaint.reset();
                mPaint.setColor(mBackground.scanlineColor);
                mPaint.setAlpha(255 * mScanlineOpacity / 100);
                // The band runs from bandHeight above mScanlineY down to mScanlineY, so it slides
                // in from above the top edge.
                canvas.drawRect(0, mScanlineY - bandHeight, width, mScanlineY, mPaint);
                mScanlineY += mScanlineSpeed;
                // The band wraps once its top passes the bottom; with a height of 2000 it is 200
                // px tall and restarts after mScanlineY exceeds 2200.
                if (mScanlineY - bandHeight > height) mScanlineY = 0;
            }

            if (mDrawFrame) {
                mPaint.reset();
                mPaint.setAntiAlias(true);
                mPaint.setStyle(Paint.Style.STROKE);
                // A 2 dp stroke is centred on the rectangle inset by the horizontal and vertical
                // paddings.
                mPaint.setStrokeWidth(dp(2));
                mPaint.setColor(mBackground.frameBorderColor);
                canvas.drawRect(mFrameHorizontalPadding, mFrameVerticalPadding,
                        width - mFrameHorizontalPadding, height - mFrameVerticalPadding, mPaint);
                if (!TextUtils.isEmpty(mFrameText)) {
                    mPaint.reset();
                    mPaint.setAntiAlias(true);
                    mPaint.setColor(mBackground.frameTextColor);
                    mPaint.setTextAlign(Paint.Align.LEFT);
                    mPaint.setTypeface(Themes.TYPEFACE_MONOSPACE);
                    mPaint.setTextSize(dp(14));
                    // The text starts 8 dp inside the frame's top-left corner; ascent is negative,
                    // so subtracting it lowers the baseline until the tops of the glyphs sit 8 dp
                    // below the frame line.
                    canvas.drawText(mFrameText, mFrameHorizontalPadding + dp(8),
                            mFrameVerticalPadding + dp(8) - mPaint.ascent(), mPaint);
                }
            }

            if (mDrawClock) {
                mPaint.reset();
                mPaint.setAntiAlias(true);
                mPaint.setColor(mBackground.themeColor);
                mPaint.setTypeface(Themes.TYPEFACE_MONOSPACE);
                mPaint.setTextSize(dp(48));
                mPaint.setTextAlign(Paint.Align.CENTER);
                // The baseline at (height - ascent - descent) / 2 centres the text's
                // ascent-to-descent box; with height 2000, ascent -45 and descent 12, the baseline
                // is 1016.5. The time follows the device's 12- or 24-hour format.
                canvas.drawText(DateFormat.getTimeFormat(context).format(new Date()), width / 2f,
                        (height - mPaint.ascent() - mPaint.descent()) / 2f, mPaint);
            }
        }

        /**
         * Converts dp to pixels with the current display density, so 8 dp at density 2.625 gives
         * 21 px.
         */
        private float dp(final float value) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                    getResources().getDisplayMetrics());
        }
    }

    /**
     * Maps a stored padding index to dp; -1 or any index from 5 up falls back to the first entry,
     * 8 dp.
     */
    private static int framePadding(final int index) {
        return index >= 0 && index < FRAME_PADDINGS_DP.length ? FRAME_PADDINGS_DP[index] : FRAME_PADDINGS_DP[0];
    }
}
