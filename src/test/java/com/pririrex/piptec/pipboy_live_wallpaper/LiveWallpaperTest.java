/*
 * Robolectric tests of the Pip-Boy live wallpaper, run with native graphics so Canvas draws real
 * pixels for getPixel and sameAs. setUp creates LiveWallpaperService and one engine. Every draw
 * renders a frame of that engine into a new 360 by 640 bitmap. The first test finds the settings
 * activity through the wallpaper metadata, as a picker would. It then drives switches, spinners,
 * seek bars and the frame text dialog, and checks the values saved in LiveWallpaper. The second
 * test writes the settings directly, calls updateWallpaper and idles, then checks pixels of the
 * frame, clock, background lines and scanline.
 */
package com.pririrex.piptec.pipboy_live_wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperInfo;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.support.v7.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.pririrex.piptec.pipboy_live_wallpaper.services.LiveWallpaperService;
import com.pririrex.piptec.pipboy_live_wallpaper.utils.LibSettings.LiveWallpaper;
import com.pririrex.piptec.pipboy_live_wallpaper.utils.LibSettings.LiveWallpaper.Background;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The live wallpaper's settings as the wallpaper picker opens them, and the engine's drawing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperTest {

    /**
     * The test application, which LiveWallpaper reads and writes its settings through.
     */
    private Application app;
    /**
     * The one engine all draws go through, so a settings change is seen by the same engine that
     * drew before it.
     */
    private LiveWallpaperService.LiveWallpaperEngine engine;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setupService creates the service; the engine is then made and created by hand with the
        // engine's own surface holder.
        final LiveWallpaperService service = Robolectric.setupService(LiveWallpaperService.class);
        engine = (LiveWallpaperService.LiveWallpaperEngine) service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
    }

    /**
     * Runs work posted to the main looper, such as the redraw that follows a settings change.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A new bitmap for each call, so two calls give separate frames that can be compared.
     */
    private Bitmap draw() {
        final Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        engine.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Calls the selection listener directly with the position as both position and id, so the
     * choice is saved at once.
     */
    private void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    /**
     * The listener's stop-tracking call is what saves the value, so setting the progress alone
     * would save nothing.
     */
    private void slide(SeekBar seekBar, int progress) {
        seekBar.setProgress(progress);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    @Test
    public void settingsRowsChangeTheSettingsAndRedrawTheRunningWallpaper() throws Exception {
        // The picker finds the wallpaper service and opens the settings activity its xml names.
        final List<ResolveInfo> services = app.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        // Exactly one service in the package answers the wallpaper service action.
        assertEquals(1, services.size());
        // WallpaperInfo reads the service's wallpaper metadata, which names the settings activity.
        final WallpaperInfo info = new WallpaperInfo(app, services.get(0));
        assertEquals(LiveWallpaperService.class.getName(), info.getServiceName());
        assertEquals(ActivitySettings.class.getName(), info.getSettingsActivity());
        final ActivitySettings activity = Robolectric.buildActivity(ActivitySettings.class,
                new Intent().setClassName(app, info.getSettingsActivity())).setup().get();
        idle();
        // Drawn with the frame still on, as a baseline for the next comparison.
        final Bitmap before = draw();

        ((CompoundButton) activity.findViewById(R.id.pipboy_live_wallpaper__switch_draw_frame)).setChecked(false);
        assertFalse(LiveWallpaper.isDrawFrame(app));
        idle();
        assertFalse("the running engine redraws without the frame", before.sameAs(draw()));

        ((CompoundButton) activity.findViewById(R.id.pipboy_live_wallpaper__switch_draw_clock)).setChecked(false);
        ((CompoundButton) activity.findViewById(R.id.pipboy_live_wallpaper__switch_draw_foreground_scanline)).setChecked(false);
        ((CompoundButton) activity.findViewById(R.id.pipboy_live_wallpaper__switch_background_lines)).setChecked(true);
        assertFalse(LiveWallpaper.isDrawClock(app));
        assertFalse(LiveWallpaper.isDrawForegroundScanline(app));
        assertTrue(LiveWallpaper.isUsingBackgroundWithLines(app));

        // The spinner indexes map to saved values: background 1 is getBackgrounds().get(1), blur 1
        // is BLUR_1, size 2 is THIN, speed 4 is 8.0f, and the paddings keep their indexes 1 and 2.
        select((Spinner) activity.findViewById(R.id.pipboy_live_wallpaper__spinner_background_themes), 1);
        select((Spinner) activity.findViewById(R.id.pipboy_live_wallpaper__spinner_background_lines_blurs), 1);
        select((Spinner) activity.findViewById(R.id.pipboy_live_wallpaper__spinner_background_lines_sizes), 2);
        select((Spinner) activity.findViewById(R.id.pipboy_live_wallpaper__spinner_foreground_scanline_speeds), 4);
        select((Spinner) activity.findViewById(R.id.pipboy_live_wallpaper__spinner_frame_vertical_paddings), 1);
        select((Spinner) activity.findViewById(R.id.pipboy_live_wallpaper__spinner_frame_horizontal_paddings), 2);
        assertEquals(LiveWallpaper.getBackgrounds(app).get(1), LiveWallpaper.getBackground(app));
        assertEquals(Background.BackgroundLinesBlur.BLUR_1, LiveWallpaper.getBackgroundLinesBlur(app));
        assertEquals(Background.BackgroundLinesSize.THIN, LiveWallpaper.getBackgroundLinesSize(app));
        assertEquals(8.0f, LiveWallpaper.getForegroundScanlineSpeed(app), 0f);
        assertEquals(1, LiveWallpaper.getFrameVerticalPaddingIndex(app));
        assertEquals(2, LiveWallpaper.getFrameHorizontalPaddingIndex(app));

        // Opacities are saved in steps of ten when a drag ends.
        slide((SeekBar) activity.findViewById(R.id.pipboy_live_wallpaper__seek_bar__background_lines_opacity), 3);
        slide((SeekBar) activity.findViewById(R.id.pipboy_live_wallpaper__seek_bar__scanline_opacity), 5);
        // Progress 3 is saved as 30 and progress 5 as 50, and the row's label shows "30%".
        assertEquals(30, LiveWallpaper.getBackgroundLinesOpacity(app));
        assertEquals(50, LiveWallpaper.getForegroundScanlineOpacity(app));
        assertEquals("30%", ((TextView) activity.findViewById(R.id.pipboy_live_wallpaper__text__background_lines_opacity)).getText().toString());

        // Out-of-range values are ignored.
        LiveWallpaper.setBackgroundLinesOpacity(app, 110);
        LiveWallpaper.setForegroundScanlineOpacity(app, -10);
        LiveWallpaper.setForegroundScanlineSpeedIndex(app, 5);
        // 110 and -10 fall outside 0 to 100, and speed index 5 is refused, so 30, 50 and 4 remain
        // from before.
        assertEquals(30, LiveWallpaper.getBackgroundLinesOpacity(app));
        assertEquals(50, LiveWallpaper.getForegroundScanlineOpacity(app));
        assertEquals(4, LiveWallpaper.getForegroundScanlineSpeedIndex(app));

        // The frame text row opens the text input; its OK saves the text and shows it in the row.
        activity.findViewById(R.id.pipboy_live_wallpaper__view_group_frame_text).performClick();
        // The text input is shown through a fragment transaction, which must be executed before
        // its dialog exists.
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(com.pririrex.libs.commons.R.id.nw_commons__edit)).setText(" VAULT 111 ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The surrounding spaces of " VAULT 111 " are trimmed before saving, and the row shows the
        // saved text.
        assertEquals("VAULT 111", LiveWallpaper.getFrameText(app));
        assertEquals("VAULT 111", ((TextView) activity.findViewById(R.id.pipboy_live_wallpaper__text_frame_text)).getText().toString());
    }

    @Test
    public void engineDrawsTheBackgroundFrameAndClockAsTheSettingsSay() {
        // The scanline is turned off first, so frames differ only through the settings changed
        // below.
        LiveWallpaper.setDrawForegroundScanline(app, false);
        LiveWallpaperService.updateWallpaper(app);
        idle();
        final Background background = LiveWallpaper.getBackground(app);
        final Bitmap all = draw();
        // Frame: the default horizontal padding is 8 dp (index 0), the vertical one 32 dp (index 3).
        final float density = app.getResources().getDisplayMetrics().density;
        // Both paddings are dp values turned into pixels, e.g. at density 2 the frame is checked
        // at x 16 and y 64. The pixels read are on the left border at half the height (y 320) and
        // on the top border at half the width (x 180).
        final int frameX = Math.round(8 * density), frameY = Math.round(32 * density);
        assertEquals(background.frameBorderColor, all.getPixel(frameX, 320));
        assertEquals(background.frameBorderColor, all.getPixel(180, frameY));
        // The corner pixel at (2, 2) lies outside the frame and gives the plain background colour.
        final int backgroundColor = all.getPixel(2, 2);
        assertNotEquals(background.frameBorderColor, backgroundColor);

        LiveWallpaper.setDrawFrame(app, false);
        LiveWallpaperService.updateWallpaper(app);
        idle();
        final Bitmap noFrame = draw();
        // With the frame off, the left border pixel turns to background, and the frame is not the
        // only change between the two images.
        assertEquals(backgroundColor, noFrame.getPixel(frameX, 320));
        assertFalse(noFrame.sameAs(all));

        LiveWallpaper.setDrawClock(app, false);
        LiveWallpaperService.updateWallpaper(app);
        idle();
        final Bitmap plain = draw();
        assertFalse("the clock is gone", plain.sameAs(noFrame));
        // Every seventh row of the centre column is background, so nothing else is drawn there.
        for (int y = 0; y < plain.getHeight(); y += 7)
            assertEquals(backgroundColor, plain.getPixel(180, y));

        // Lines over the background: the centre column is no longer all background.
        LiveWallpaper.setUsingBackgroundWithLines(app, true);
        LiveWallpaperService.updateWallpaper(app);
        idle();
        final Bitmap lined = draw();
        boolean linesShow = false;
        // One pixel of the centre column differing from the background is enough to show the
        // lines.
        for (int y = 0; y < lined.getHeight(); y++)
            linesShow |= lined.getPixel(180, y) != backgroundColor;
        assertTrue(linesShow);

        // The scanline moves down from one frame to the next.
        LiveWallpaper.setDrawForegroundScanline(app, true);
        LiveWallpaperService.updateWallpaper(app);
        idle();
        // The first draw after enabling the scanline is thrown away; the two draws compared after
        // it are two consecutive frames.
        draw();
        assertFalse(draw().sameAs(draw()));
    }
}
