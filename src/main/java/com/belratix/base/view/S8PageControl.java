/*
 * Draws one filled circle per page, centred both ways in the view. setNumberOfPages and
 * setCurrentPage store their value and call invalidate, and onDraw then works out the dot size in
 * pixels from the screen density.
 */
package com.belratix.base.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of page dots under a paging scroll view, centred in the view: one dot per page, the
 * current page's dot bright and the others dim.
 */
public class S8PageControl extends View {
	/**
	 * Both sizes are in dp and are multiplied by scale at draw time, so the dots keep their
	 * physical size on every screen.
	 */
	private static final float DOT_DIAMETER = 6.0f;	// dp
	private static final float DOT_SPACING = 10.0f;	// dp between two dots

	protected int numberOfPages = 0;
	protected int currentPage = 0;
	protected Paint currentPagePaint;
	protected Paint otherPagePaint;
	protected float scale;

	public S8PageControl(Context context) {
		super(context);
		initialize();
	}

	public S8PageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	protected void initialize() {
		// density is the dp-to-pixel factor, for example 2.0 on a screen where 1 dp is 2 pixels.
		scale = getResources().getDisplayMetrics().density;
		currentPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		currentPagePaint.setColor(Color.WHITE);
		otherPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// White at alpha 102 of 255, so the dim dots let the background show through.
		otherPagePaint.setColor(Color.argb(102, 255, 255, 255));
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		// No range check here; a value outside the page range simply lights no dot.
		this.currentPage = currentPage;
		invalidate();
	}

	public int getNumberOfPages() {
		return numberOfPages;
	}

	public void setNumberOfPages(int numberOfPages) {
		this.numberOfPages = numberOfPages;
		invalidate();
	}

	/**
	 * A current page outside 0..numberOfPages-1 leaves every dot dim.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With zero or a negative page count nothing is drawn, which also keeps totalWidth from
		// going negative.
		if (numberOfPages <= 0) {
			return;
		}
		float diameter = DOT_DIAMETER * scale;
		float spacing = DOT_SPACING * scale;
		float radius = diameter / 2;
		// Example at density 2 with 3 pages: diameter 12, spacing 20, totalWidth 3*12 + 2*20 = 76.
		float totalWidth = numberOfPages * diameter + (numberOfPages - 1) * spacing;
		// Continuing the example in a 200 px wide view, the first centre is (200 - 76) / 2 + 6 =
		// 68, and the next are 100 and 132.
		float x = (getWidth() - totalWidth) / 2 + radius;
		float y = getHeight() / 2.0f;
		for (int page = 0; page < numberOfPages; page++) {
			canvas.drawCircle(x, y, radius, page == currentPage ? currentPagePaint : otherPagePaint);
			x += diameter + spacing;
		}
	}
}
