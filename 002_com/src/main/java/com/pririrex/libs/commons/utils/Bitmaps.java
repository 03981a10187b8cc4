package com.pririrex.libs.commons.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import bratania.android.res.Font;

/**
 * Bitmap manipulations.
 * 
 */
public class Bitmaps {
	
	private Bitmaps() {
	}

	/**
	 * Creates a {@link Bitmap} from text.
	 * 
	 * @param text
	 *            the text.
	 * @param font
	 *            the specified font.
	 * @param paint
	 *            {@link Paint}.
	 * @return the newly created bitmap.
	 */
	public static Bitmap drawText(String text, Font<?> font, Paint paint) {
		return drawText(text, font, paint, true);
	}
	
	/**
	 * @see #drawText(String, Font, Paint)
	 * 
	 * @param text
	 *            the text.
	 * @param font
	 *            the specified font.
	 * @param paint
	 *            {@link Paint}.
	 * @param trimmed
	 *            set to {@code true} to automatically trim text's transparent
	 *            edges.
	 * @return the newly created bitmap.
	 */
	public static Bitmap drawText(String text, Font<?> font, Paint paint, boolean trimmed) {
		final float textSize = paint.getTextSize();
		final float paddingLeft = font.paddingLeft * textSize;
		final float paddingTop = font.paddingTop * textSize;
		final float paddingRight = font.paddingRight * textSize;
		final float paddingBottom = font.paddingBottom * textSize;
		
		final Paint.FontMetrics fm = paint.getFontMetrics();
		// Width is the measured advance plus the scaled horizontal padding, rounded. For example,
		// text measuring 40.3 with paddings of 2 and 1.5 gives 44.
		final int width = Math.round(paint.measureText(text) + paddingLeft + paddingRight);
		// Height covers the full font box from top to bottom (top is negative, so bottom - top is
		// positive) plus the vertical padding.
		final int height = Math.round(fm.bottom - fm.top + paddingTop + paddingBottom);
		final float x = paddingLeft + font.dx * textSize;
		// The baseline sits fm.bottom above the bitmap's bottom edge less the bottom padding,
		// shifted by font.dy in text-size units.
		final float y = textSize * font.dy - paddingBottom + height - fm.bottom;
		// Alignment is forced to LEFT because x is computed as the left edge; this changes the
		// caller's Paint.
		paint.setTextAlign(Paint.Align.LEFT);
		
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
		// Finally...
		Canvas canvas = new Canvas(result);
		canvas.drawText(text, x, y, paint);
		
		// When trimmed, trim() recycles this bitmap if it crops, so only the returned bitmap may
		// be used.
		return trimmed ? trim(result) : result;
	}
	
	/**
	 * Trim the {@link Bitmap}'s transparent edges.
	 * 
	 * @param src
	 *            the specified {@link Bitmap}.
	 * @return the newly trimmed {@link Bitmap}.
	 */
	public static Bitmap trim(Bitmap src) {
		// Finds the smallest box holding every pixel with non-zero alpha, scanning in from each
		// edge.
		final int srcWidth = src.getWidth(), srcHeight = src.getHeight();
		
		int newX = 0, newY = 0, newWidth, newHeight;
		int x, y;
		boolean flag;
		
		// Columns and rows are scanned two at a time, so the skipped neighbour
		// of the first hit is checked separately.
		flag = false;
		// Stepping by 2 halves the column reads; the first hit can be one column late, which the
		// check below corrects.
		for (x = 0; x < srcWidth; x += 2) {
			for (y = 0; y < srcHeight; y++)
				if (Color.alpha(src.getPixel(x, y)) != 0) {
					newX = x;
					flag = true;
					break;
				}
			if (flag) {
				// Column x - 1 was skipped by the stride, so it is checked and newX moves left one
				// if it has ink.
				if (x > 0)
					for (y = 0; y < srcHeight; y++)
						if (Color.alpha(src.getPixel(x - 1, y)) != 0) {
							newX--;
							break;
						}
				break;
			}
		}
		
		flag = false;
		for (y = 0; y < srcHeight; y += 2) {
			for (x = 0; x < srcWidth; x++)
				if (Color.alpha(src.getPixel(x, y)) != 0) {
					newY = y;
					flag = true;
					break;
				}
			if (flag) {
				if (y > 0)
					for (x = 0; x < srcWidth; x++)
						if (Color.alpha(src.getPixel(x, y - 1)) != 0) {
							newY--;
							break;
						}
				break;
			}
		}
		
		// If no opaque column is found from the right, the width stays at everything right of
		// newX.
		newWidth = srcWidth - newX;
		flag = false;
		// Stops before newX because that column is already known to have ink, or is 0 on a blank
		// bitmap.
		for (x = srcWidth - 1; x > newX; x -= 2) {
			for (y = 0; y < srcHeight; y++)
				if (Color.alpha(src.getPixel(x, y)) != 0) {
					newWidth = x - newX + 1;
					flag = true;
					break;
				}
			if (flag) {
				// The column to the right of the hit was skipped, so a hit there widens the box by
				// one.
				if (x < srcWidth - 1)
					for (y = 0; y < srcHeight; y++)
						if (Color.alpha(src.getPixel(x + 1, y)) != 0) {
							newWidth++;
							break;
						}
				break;
			}
		}
		
		newHeight = srcHeight - newY;
		flag = false;
		// Mirrors the right-edge scan, using rows and newY.
		for (y = srcHeight - 1; y > newY; y -= 2) {
			for (x = 0; x < srcWidth; x++)
				if (Color.alpha(src.getPixel(x, y)) != 0) {
					newHeight = y - newY + 1;
					flag = true;
					break;
				}
			if (flag) {
				if (y < srcHeight - 1)
					for (x = 0; x < srcWidth; x++)
						if (Color.alpha(src.getPixel(x, y + 1)) != 0) {
							newHeight++;
							break;
						}
				break;
			}
		}
		
		// Finally...
		if (newX > 0 || newY > 0 || newWidth != srcWidth || newHeight != srcHeight)
			try {
				// Width and height are clamped to at least 1 because createBitmap rejects zero
				// sizes.
				return Bitmap.createBitmap(src, newX, newY, newWidth > 0 ? newWidth : 1, newHeight > 0 ? newHeight : 1);
			} finally {
				// The source is recycled whenever a cropped copy is made, even if createBitmap
				// throws; callers must not reuse src.
				src.recycle();
			}
		// Nothing to crop, so the same instance comes back and is not recycled.
		return src;
	}//trim()
	
}//class Bitmaps
