/*
 * Shows a horizontally paged grid of item views supplied by an Adapter, keeping only the views
 * near the current page alive and reusing the rest. Each page is as wide as the view and holds
 * rowsPerPage by itemsPerRow items, all placed by margins inside one RelativeLayout child. Every
 * scroll change runs updateView, which finds the current page, works out which positions are
 * visible and which are wanted with preload buffers, asks updateCache to trim or extend the
 * ordered list of views, and then re-adds every view at its computed spot. On finger lift,
 * onTouchEvent snaps to a whole page, using fling direction from a GestureDetector fed in
 * onInterceptTouchEvent. setAdapter resets all of this state, and onLayout supplies the page width
 * that updateView needs before it does anything.
 */
package com.belratix.base.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import com.belratix.app.AppConfig;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.base.Deallocable;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

//custom horizontal scrollview that pages through items and snaps to the next/prev page
public class S8ScrollView extends HorizontalScrollView {
	/**
	 * When false, onInterceptTouchEvent always returns false, so touches that start over a child
	 * stay with the child.
	 */
	public boolean scrollingEnabled = true;
	
	/**
	 * Shared by every instance and created when the class is first used, so it posts to that
	 * thread's looper; it defers rebuilds and page jumps until the current layout or scroll pass
	 * ends.
	 */
	private static final Handler handler = new Handler();
	//supplies the item views and the layout metrics
	public interface Adapter {
		/**
		 * The class needs a public constructor taking a Context, because allocateView builds views
		 * by reflection; it is also the key of the recycle pool.
		 */
		Class<? extends View> getItemViewClass(int position);
		/**
		 * Called each time a view is handed out for a position, whether it came from the pool or
		 * was just built, so it must reset all state left by an earlier position.
		 */
		void setupView(int position, View itemView);	//set up the item view
		int getNumberOfItems();
		/**
		 * Values of zero or below are replaced by 3 in setAdapter; a non-positive rowsPerPage
		 * becomes 1.
		 */
		int itemsPerRow();
		int rowsPerPage();
		/**
		 * Sizes are in density-independent units; setAdapter multiplies them by the display
		 * density to get pixels.
		 */
		float getItemWidth();
		float getItemHeight();
		float getHorizontalSpacing();
		float getVerticalSpacing();		
		float getContentPaddingLeft();
		float getContentPaddingRight();
		float getContentPaddingTop();
		float getContentPaddingBottom();
		FillingOrder getScrollViewFillingOrder();
	}
	
	public interface PageChangeListener {
		void onCurrentPageChanged(int currentPage);
		void onNumberOfPageChanged(int numberOfPages);
	}
	
	/**
	 * With 2 rows and 3 items per row, position 3 lands in column 1, row 1 under ColumnFirst, and
	 * in column 0, row 1 under RowFirst.
	 */
	public enum FillingOrder {
		ColumnFirst,
		RowFirst
	}
	
	/**
	 * Display density; every stored size is in pixels, and the public size getters divide by it
	 * again.
	 */
	protected float scale;
	protected RelativeLayout contentView = null;
	protected Adapter adapter = null;
	protected PageChangeListener pageChangeListener = null;
	/**
	 * Pixel width of one page, equal to the view width once onLayout has run; it is 0 before that,
	 * and updateView does nothing while it is 0.
	 */
	protected float scrollWidth = 0;
	protected float contentWidth = 0;
	protected float contentHeight = 0;
	protected float itemWidth, itemHeight;
	protected float horizontalSpacing, horizontalSpacingH, verticalSpacing;
	protected int numberOfColumns = 0;	// current number of columns
	protected int numberOfPages = 0;
	/**
	 * -1 after setAdapter, so the next updateView always reports onCurrentPageChanged, even for
	 * page 0.
	 */
	protected int currentPage = -1;
	/**
	 * Page to jump to after the next layout; -1 means there is none.
	 */
	protected int initialPage = -1;
	protected int rowsPerPage = 0;
	protected int itemsPerRow = 0;
	protected int numberOfItemsPerPage = 0;
	protected int bufferPrev = 0;	// number of items preloaded before the current page
	protected int bufferNext = 0;	// number of items preloaded after the current page
	protected float contentPaddingLeft = 0, contentPaddingRight = 0, contentPaddingTop = 0, contentPaddingBottom = 0;
	
	// start, end: first/last currently displayed
	protected int startPosition = -1;
	protected int endPosition = -1;	
	/**
	 * Page that was current at ACTION_DOWN, compared on ACTION_UP to decide whether a fling may
	 * still turn one page.
	 */
	protected int touchDownPage = -1;
	
	// cache, store positions of view that we have current allocated, which could be outside of view at the moment
	protected int cachedStartPosition = -1;	
	/**
	 * Inclusive range of positions held in currentItemViews, one view per position in order; the
	 * QA check in updateView compares its size with the list's size.
	 */
	protected int cachedEndPosition = -1;
	
	protected GestureDetector gestureDetector;
	/**
	 * Set by the fling callback and cleared on every ACTION_UP.
	 */
	protected boolean flingNext, flingPrev;
	
	protected LinkedList<View> currentItemViews = null;   //item views of current page & buffer
	/**
	 * Keyed by the exact runtime class; retrieveRecycledViews takes views from the front of each
	 * list.
	 */
	protected Map<Class<? extends View>,List<View>> recycledItemViews = null;  //recycled views
	
	protected FillingOrder fillingOrder = FillingOrder.ColumnFirst;
	/**
	 * Fraction of a page kept loaded on each side of the current page; setAdapter turns it into
	 * bufferPrev and bufferNext.
	 */
	private float preloadPageSize = 0.33333334f; // in terms of page size
	
	
	// called by framework
	public S8ScrollView(Context context) {		
		super(context);
		initialize();
	}
	
	// called by framework
	public S8ScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	// common initializations
	protected void initialize() {		
		scale = getResources().getDisplayMetrics().density;
		if (scale <= 0) {
			scale = 1.0f;
		}
		
		contentView = new RelativeLayout(getContext());
		// HorizontalScrollView accepts a single child, so every item becomes a child of this
		// layout instead.
		addView(contentView);
		currentItemViews = new LinkedList<View>();
		recycledItemViews = new HashMap<Class<? extends View>, List<View>>();
		
		// Outside touch mode no detector exists, so fling flags are never set and
		// onInterceptTouchEvent always returns false.
		if (isInTouchMode()) {
			gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
	    		// negative horizontal velocity moves towards the next page, otherwise towards the previous one
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {	    			
	    			if (velocityX < 0) {
	    				flingNext = true;	    				
	    			} else {
	    				flingPrev = true;	    				
	    			}
					return super.onFling(e1, e2, velocityX, velocityY);
				}
	    	});
		}
		flingNext = false;
		flingPrev = false;
		setSmoothScrollingEnabled(true);
		if (isInEditMode()) {
			// Translucent background so the empty view shows up in layout previews.
			setBackgroundColor(Color.argb(102, 0, 0, 0));
		}
	}
	
	public ViewGroup getContentView() {
		return contentView;
	}
	
	public int getScrollWidth() {
		// Converted back to density-independent units, truncated toward zero.
		return (int)(scrollWidth / scale);
	}
	public int getContentWidth() {
		return (int)(contentWidth / scale);
	}
	public int getContentHeight() {
		return (int)(contentHeight / scale);
	}
	
	public int getNumberOfPages() {
		return numberOfPages;
	}
	public int getCurrentPage() {
		return currentPage;
	}
	public int getNumberOfItemsPerPage() {
		return numberOfItemsPerPage;
	}
	protected float getPosition(int page) {
		return (page == 0) ? 0 : (page * scrollWidth);
	}
	/**
	 * Linear scan for the last page whose start is not past the position: with scrollWidth 1000
	 * and position 1500, page 2 starts at 2000 and stops the loop, so it returns 1; positions past
	 * the end give the last page.
	 */
	protected int getPage(float position) {
		if (position <= 0) {
			return 0;
		} else {
			int page;
			for (page = 0; page < numberOfPages && !(getPosition(page) > position); ++page) {				
			}
			return page - 1;
		}	
	}		
	public void scrollToPrevPage(boolean withAnimation) {
		if (currentPage > 0) {
			scrollToPage(currentPage - 1, withAnimation);
		}
	}	
	public void scrollToNextPage(boolean withAnimation) {
		if (currentPage < numberOfPages - 1) {
			scrollToPage(currentPage + 1, withAnimation);
		}
	}
	public void scrollToPage(int page, boolean withAnimation) {
		// Out-of-range pages are ignored; the animated path is used only if smooth scrolling is
		// also enabled.
		if (page >= 0 && page < numberOfPages) {
			if (withAnimation && isSmoothScrollingEnabled()) {
				smoothScrollTo((int)getPosition(page), 0);
			} else {
				scrollTo((int)getPosition(page), 0);
			}
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While the user is in the tutorial, touches are dropped; the method always returns false
		// either way.
		if(!TutorialParser.instance().isUserInTutorial()){
			super.onTouchEvent(event);
			if (gestureDetector != null) {
				gestureDetector.onTouchEvent(event);
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				//scroll back to current page if we move more then one page
				if (touchDownPage == currentPage) {
					if (flingNext) {
						scrollToNextPage(true);
					} else if (flingPrev) {
						scrollToPrevPage(true);
					} else {
						scrollToPage(currentPage, true);
					}
				} else {
					scrollToPage(currentPage, true);
				}
				// Cleared here so a fling cannot carry over to the next gesture.
				flingNext = false;
				flingPrev = false;
			}		
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean result = false;
		// The detector sees events here before children get them, so flings that start over an
		// item still set the fling flags.
		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(event);
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touchDownPage = currentPage;
			}
			if(scrollingEnabled){
				result = super.onInterceptTouchEvent(event);
			}
		}
		return result;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);		
		// Runs for every scroll step, animated ones too; passing false for updateFullPage keeps
		// the visible range up to date and leaves preload buffers for when scrolling rests on a
		// page boundary.
		updateView(l, false, false);	
	}
	public void setPageChangeListener(PageChangeListener theListener) {
		pageChangeListener = theListener;
	}
		
	/**
	 * The view is not detached here; setAdapter and updateView remove all children from
	 * contentView.
	 */
	protected void recycleView(View theView) {
		if (theView != null) {
			Class<? extends View> clazz = theView.getClass();
			List<View> views = recycledItemViews.get(clazz);
			if (views == null) {
				views = new LinkedList<View>();
				recycledItemViews.put(clazz, views);
			}
			views.add(theView);
		}
	}
	
	protected View retrieveRecycledViews(Class<? extends View> clazz) {
		View view = null;
		if (clazz != null) {
			List<View> views = recycledItemViews.get(clazz);
			if (views != null && views.size() != 0) {
				view = views.remove(0);
			}			
		}
		return view;
	}	
	
	//reset current views
	public void setAdapter(Adapter adapter, int initialPage, int animationId) {
		// An id of 0 means no animation; the duration is always set to 250 ms.
		if (animationId != 0) {
			Animation anim = AnimationUtils.loadAnimation(getContext(), animationId);
			anim.setDuration(250);
			contentView.startAnimation(anim);
		}
		this.adapter = adapter;
		// Resetting positions to -1 makes the next updateCache build its list from scratch.
		startPosition = -1;
		endPosition = -1;
		cachedStartPosition = -1;
		cachedEndPosition = -1;
		contentView.removeAllViews();
		
		// A new adapter reuses the old views through the pool; a null adapter calls dealloc on
		// every Deallocable view and empties the pool.
		if (adapter != null) {
			//move shown views to recycle views
			for (View theView : this.currentItemViews) {
				recycleView(theView);				
			}
		} else {
			//destroy everything
			for (View theView : this.currentItemViews) {
				if (theView instanceof Deallocable) {
					((Deallocable)theView).dealloc();
				}				
			}
			for (Map.Entry<Class<? extends View>,List<View>> e : this.recycledItemViews.entrySet()) {
				List<View> views = e.getValue();
				for (View theView : views) {
					if (theView instanceof Deallocable) {
						((Deallocable)theView).dealloc();
					}
				}
				views.clear();
			}
			this.recycledItemViews.clear();
		}
		this.currentItemViews.clear();
		
		int oldNumberOfPages = numberOfPages;
		
		//set up content view & scroll view sizes
		if (adapter != null) {
			itemWidth = adapter.getItemWidth() * scale;
			itemHeight = adapter.getItemHeight() * scale;
			horizontalSpacing = adapter.getHorizontalSpacing() * scale;
			horizontalSpacingH = horizontalSpacing / 2.0f;
			verticalSpacing = adapter.getVerticalSpacing() * scale;
			contentPaddingLeft = adapter.getContentPaddingLeft() * scale;
			contentPaddingRight = adapter.getContentPaddingRight() * scale;
			contentPaddingTop = adapter.getContentPaddingTop() * scale;
			contentPaddingBottom = adapter.getContentPaddingBottom() * scale;				
			rowsPerPage = adapter.rowsPerPage();
			if (rowsPerPage <= 0) {
				rowsPerPage = 1;
			}
			itemsPerRow = adapter.itemsPerRow();
			if (itemsPerRow <= 0) {
				itemsPerRow = 3;
			}
			numberOfItemsPerPage = rowsPerPage * itemsPerRow;
			numberOfColumns = (int)Math.ceil((float)adapter.getNumberOfItems() / (float)rowsPerPage);
			// For example, 10 items with 2 rows of 3 give 6 items per page and ceil(10 / 6) = 2
			// pages; 0 items give 0 pages.
			numberOfPages = (int)Math.ceil((float)adapter.getNumberOfItems() / (float)numberOfItemsPerPage);
			// Before the first layout the page width is unknown, so the width is estimated from
			// item metrics; onLayout then replaces it with pages times view width.
			if (scrollWidth > 0) {
				contentWidth = numberOfPages * scrollWidth;
			} else {
				contentWidth = numberOfPages * itemsPerRow * (itemWidth + horizontalSpacing) - horizontalSpacing + contentPaddingLeft + contentPaddingRight;
			}
			contentHeight = rowsPerPage * itemHeight + (rowsPerPage - 1) * verticalSpacing + contentPaddingTop + contentPaddingBottom;
			contentView.setMinimumWidth((int)contentWidth);
			contentView.setMinimumHeight((int)contentHeight);
			fillingOrder = adapter.getScrollViewFillingOrder();

		} else {
			itemWidth = 0;
			itemHeight = 0;
			horizontalSpacing = 0;
			horizontalSpacingH = 0;
			verticalSpacing = 0;
			rowsPerPage = 0;
			itemsPerRow = 0;			
			numberOfColumns = 0;
			numberOfPages = 0;
			numberOfItemsPerPage = 0;
			contentWidth = 0;
			contentHeight = 0;
			contentView.setMinimumWidth(0);
			contentView.setMinimumHeight(0);
			fillingOrder = FillingOrder.ColumnFirst;
		}

		bufferPrev = 0;
		bufferNext = 0;
		// With preloadPageSize 0.5, 2 rows and 3 per row, ColumnFirst gives ceil(6 × 0.5) = 3,
		// rounded up to whole columns as (1 + 2 / 2) × 2 = 4; RowFirst gives ceil(3 × 0.5) = 2, so
		// 6 − (3 − 2) = 5. With 0 items per page both buffers stay 0 and nothing is divided.
		if (fillingOrder == FillingOrder.ColumnFirst) {
			int bufferPagePrelaods = (int)Math.ceil(numberOfItemsPerPage * preloadPageSize);
			if (bufferPagePrelaods > 0) {
				bufferPrev = (1 + (bufferPagePrelaods - 1) / rowsPerPage) * rowsPerPage;
				bufferNext = bufferPrev;
			}
		} else {
			int bufferPagePrelaods = (int)Math.ceil(itemsPerRow * preloadPageSize);
			if (bufferPagePrelaods > 0) {
				bufferPrev = numberOfItemsPerPage - (itemsPerRow - bufferPagePrelaods);
				bufferNext = bufferPrev;
			}
		}

		currentPage = -1;
		// The listener hears about the page count only when it differs from the previous
		// adapter's.
		if (oldNumberOfPages != numberOfPages && pageChangeListener != null) {
			pageChangeListener.onNumberOfPageChanged(numberOfPages);
		}
		this.initialPage = initialPage;
		// Scrolling back to 0 fires onScrollChanged, which rebuilds; if already at 0, a rebuild is
		// done directly after a layout has happened; before the first layout, onLayout's posted
		// rebuild covers it.
		if (getScrollX() != 0) {
            scrollToPage(0, false);
		} else if (didOnLayout) {
			//even if scroll x is 0, if we already called onLayout, call updateView
			updateView(0, false, true);
		}
	}
	
	/**
	 * With updateAll true, every view is recycled and bound again through setupView at the current
	 * scroll position.
	 */
	public void updateViews(boolean updateAll) {
		updateView(getScrollX(), updateAll, true);
	}

	private boolean didOnLayout = false;
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);		
		didOnLayout = true;
		final int width = getWidth();
		// The page width follows the view width; the full rebuild is posted so children are not
		// added during this layout pass.
		if (scrollWidth != width) {
			scrollWidth = width;
			contentWidth = numberOfPages * scrollWidth;
			if (contentWidth > 0) {
				contentView.setMinimumWidth((int)contentWidth);
			}
			handler.post(new Runnable() {				
				@Override
				public void run() {					
					updateView(0, true, true);
				}
			});			
		}
		// The jump is posted after layout and initialPage is then cleared, so it normally applies
		// once per setAdapter.
		if (initialPage >= 0) {
			handler.post(new Runnable() {				
				@Override
				public void run() {
                    scrollToPage(initialPage, false);
					initialPage = -1;
				}
			});
		}
	}
			
	//for horizontally scrolling
	protected int getColumnAt(int x) {
		if (scrollWidth == 0) {
			return 0;
		} else {			
			int scrollWidthInt = (int)scrollWidth;    
		    int page = x / scrollWidthInt;
		    int xInPage = (x % scrollWidthInt);
		    // With page width 1000, padding 20, item 300, spacing 10 and 3 per row, x = 1350 gives
		    // page 1 and (350 − 20) / 310 → 1, so column 4; x inside the left padding truncates to
		    // column 0 of that page.
		    return page * itemsPerRow + (int)((xInPage - contentPaddingLeft) / (itemWidth + horizontalSpacing));
		}		
	}

	//mapping between position & column
	private int getColumnOfPositionAt(int position) {
		int pageNumber = (int)(position / numberOfItemsPerPage);
		int columnInPage = pageNumber * itemsPerRow;
		int posInPage = position % numberOfItemsPerPage;
		// With 2 rows of 3, ColumnFirst position 9 is on page 1 at position 3 in the page, so
		// column 3 / 2 + 3 = 4.
		return (fillingOrder == FillingOrder.ColumnFirst) ? (posInPage / rowsPerPage + columnInPage) : (posInPage % itemsPerRow + columnInPage);
	}
	
	protected void updateView(final int scrollX, boolean updateAll, boolean updateFullPage) {
		if (adapter != null && scrollWidth != 0) {
			int numberOfItems = adapter.getNumberOfItems();
			
			// update current page
			int prevPage = currentPage;
			// The page under the view's horizontal center is current: with page width 1000,
			// scrollX 600 tests 1100 and gives page 1.
			currentPage = getPage(scrollX + scrollWidth / 2.0f);
			if (prevPage != currentPage && pageChangeListener != null) {
				pageChangeListener.onCurrentPageChanged(currentPage);
			}
									
			// compute positions that should currently be showing			
			int updateStartPosition = getColumnAt(scrollX) * rowsPerPage;
			if (updateStartPosition < 0) {
				updateStartPosition = 0;
			}

			// With 2 rows of 3 at scrollX 0, the right edge lies in column 3, so positions 0 to 5
			// are visible; a negative result falls back to one full page.
			int updateEndPosition = getColumnAt((int)scrollWidth + scrollX) * rowsPerPage - 1;
			if (updateEndPosition < 0) {
				updateEndPosition = numberOfItemsPerPage - 1;
			} else {
				updateEndPosition = Math.min(updateEndPosition, numberOfItems - 1);
			}
		
			// new positions to update to, current page plus preload buffers
			int newStartPosition = Math.min(currentPage * numberOfItemsPerPage - bufferPrev, updateStartPosition);
			if (newStartPosition < 0) {
				newStartPosition = 0;
			}
			
			int newEndPosition = Math.max((currentPage + 1) * numberOfItemsPerPage - 1 + bufferNext, updateEndPosition);
			if (newEndPosition >= numberOfItems) {
				newEndPosition = numberOfItems - 1;	
			}

			// When a partial update lands exactly on a page start, a full-page update is posted so
			// the buffers fill in once the scroll rests.
			if (!updateFullPage && scrollX == getPosition(currentPage)) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						updateView(scrollX, false, true);
					}
				});
			}

			// see if items that should be display currently are with in the current positions range
			boolean shouldUpdate = false;
			boolean isAlreadyCached = cachedStartPosition == newStartPosition && cachedEndPosition == newEndPosition;
			// A rebuild happens when visible positions fall outside the cache, when forced, or
			// when a full-page update wants a different window; partial updates inside the cache
			// do nothing.
			if (updateStartPosition < cachedStartPosition || updateEndPosition > cachedEndPosition || updateAll || (updateFullPage && !isAlreadyCached)) {
				shouldUpdate = true;
			}			
			
			if (shouldUpdate) {
				if (updateAll) {										
					// reset current displayed position and start anew
					while (!this.currentItemViews.isEmpty()) {
						recycleView(this.currentItemViews.remove(0));
					}
					startPosition = -1;
					endPosition = -1;																				
				}
					
				try {					
					// get recycled views
					updateCache(updateFullPage, updateStartPosition, updateEndPosition, newStartPosition, newEndPosition);	

					// add currently cached views to contentView
					this.contentView.removeAllViews();					
					int column = getColumnOfPositionAt(cachedStartPosition);
					int rowInColumn = 0;
	
					Adapter adapter = this.adapter;
					int i = 0;
					FillingOrder fillingOrder = adapter.getScrollViewFillingOrder();
					for (View theView : this.currentItemViews) {
						if (theView != null) {
							RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)theView.getLayoutParams();
							if (layout == null) {
								layout = new RelativeLayout.LayoutParams((int)this.itemWidth, (int)this.itemHeight);											
							}
							int pageNumber = column / itemsPerRow;
							int columnInPage = column % itemsPerRow;
							// Left margin is the page offset plus padding plus whole item slots;
							// with width 1000, padding 20, item 300 and spacing 10, column 4 sits
							// at 1000 + 20 + 310 = 1330.
							layout.leftMargin = (int)(pageNumber * this.scrollWidth + (this.contentPaddingLeft + columnInPage * (this.itemWidth + this.horizontalSpacing)));
							layout.topMargin = (int)(this.contentPaddingTop + rowInColumn * (this.itemHeight + this.verticalSpacing));
							theView.setLayoutParams(layout);
							this.contentView.addView(theView);		
							++i;
							// ColumnFirst moves down a column and steps to the next column after
							// the last row.
							if (fillingOrder == FillingOrder.ColumnFirst) { 								
								rowInColumn = (rowInColumn + 1) % rowsPerPage;
								if (rowInColumn == 0) {
									++column;
								}
							} else {														
								// RowFirst moves right; after the page's last column it returns to
								// column 0 of that page for the next row, or, after the last row,
								// keeps the incremented column, which is the next page's first
								// column.
								++column;
								++columnInPage;
								if (columnInPage >= itemsPerRow) {
									if (rowInColumn < rowsPerPage-1) {
										// next row of the same page
										column = pageNumber * itemsPerRow;
										++rowInColumn;									
									} else {
										// first row of the next page
										rowInColumn = 0;
									}
								}
								
							}

						} 
					}
				} catch (Exception e) {
					// Errors are only logged; the new start and end positions are stored anyway.
					if (AppConfig.INFO_LOGGING) {
						Log.e(AppConfig.LOG_TAG, "S8ScrollView update error", e);
					}
				}
				startPosition = newStartPosition;
				endPosition = newEndPosition;

                if (AppConfig.IS_QA) {
                    // An empty cache counts as 0 views; any mismatch is logged with a stack trace
                    // for QA builds.
                    int cachedViewCount = cachedStartPosition < 0 ? 0 : (cachedEndPosition - cachedStartPosition + 1);
                    if (cachedViewCount != currentItemViews.size()) {
                        Log.e(AppConfig.LOG_TAG, String.format(
                                "Cached view count (%d) does not match the size of currentItemViews (%d)",
                                cachedViewCount, currentItemViews.size()), new Exception("Bad cached count"));
                    }
                }
			}						
		}
	}
	
	// recycle views that are no longer needed from currentItemViews
	private void updateCache(boolean updateFullPage, int updateStartPosition, int updateEndPosition, int newStartPosition, int newEndPosition) {
		//recycle views			
		if (startPosition < 0) {
			//current position is uninitialized, create entries [startPos, endPos]
			int startPos = updateFullPage ? newStartPosition : updateStartPosition;
			// The from-scratch branch allocates the whole window for full-page updates, or only
			// the visible range otherwise, and sets the cached range to exactly that.
			int endPos = updateFullPage ? newEndPosition : updateEndPosition;
			for (int i = startPos; i <= endPos; ++i) {
				currentItemViews.addLast(allocateView(i));
				if (i == startPos) {
					cachedStartPosition = i;	
					cachedEndPosition = i;
				} else {
					cachedEndPosition = i;
				}				
			}									
		} else {			
			//recycle unused item views from the left side
			for (int i = cachedStartPosition; i < newStartPosition && !currentItemViews.isEmpty(); ++i) {
				recycleView(currentItemViews.removeFirst());
				++cachedStartPosition;
			}
			
			// allocate more views at the end of current cache [cachedStartPosition, cachedEndPosition]						
			int startPos, endPos;
			startPos = updateFullPage ? Math.max(endPosition + 1, newStartPosition) : updateStartPosition;
			endPos = updateFullPage ? newEndPosition : updateEndPosition;								
			// An empty list resets the range to extreme values so updateCachedPositions takes the
			// new bounds; otherwise allocation continues right after the last cached position.
			if (currentItemViews.isEmpty()) {
				cachedStartPosition = Integer.MAX_VALUE;
				cachedEndPosition = Integer.MIN_VALUE;
			} else {
				startPos = cachedEndPosition + 1;
			}
			for (int i = startPos; i <= endPos; ++i) {						
				currentItemViews.addLast(allocateView(i));
			}
			updateCachedPositions(startPos, endPos);						
			
			// recycle items that are currently beyond our fullpage buffer range
			for (int i = cachedEndPosition; i > newEndPosition && !currentItemViews.isEmpty(); --i) {
				recycleView(currentItemViews.removeLast());
				--cachedEndPosition;
			}
			
			// allocate more items from the front of our range
			if (updateFullPage) {
				startPos = newStartPosition;				
			} else {
				startPos = updateStartPosition;
			}
			endPos = updateFullPage ? Math.min(startPosition - 1, newEndPosition) : updateEndPosition;
			//if cache is empty, reset the cached range, otherwise only fill in before the cached range
			if (currentItemViews.isEmpty()) {
				cachedStartPosition = Integer.MAX_VALUE;
				cachedEndPosition = Integer.MIN_VALUE;
			} else {
				// A non-empty list is filled only up to just before its first cached position; the
				// loop runs backward with addFirst so the list stays in position order.
				endPos = cachedStartPosition - 1;
			}

			for (int i = endPos; i >= startPos; --i) {
				currentItemViews.addFirst(allocateView(i));
			}
			updateCachedPositions(startPos, endPos);
		}
		
	}
	
	private View allocateView(int position) {
		Class<? extends View> clazz = adapter.getItemViewClass(position);
		// A pooled view of the same class is reused first; otherwise one is built through its
		// Context constructor, and failures are logged.
		View view = retrieveRecycledViews(clazz);
		if (view == null) {
			try {
				Constructor<? extends View> constructor = clazz.getConstructor(Context.class);						
				view = constructor.newInstance(getContext());						
			} catch (Exception e) {
				if (AppConfig.INFO_LOGGING) {
					Log.e(AppConfig.LOG_TAG, "create market item view error", e);
				}
			}
		} 
		adapter.setupView(position, view);						
		return view;
	}
	
	private void updateCachedPositions(int startPos, int endPos) {
		// Only widens the cached range and never shrinks it.
		if (startPos < cachedStartPosition) {
			cachedStartPosition = startPos;
		}
		if (endPos > cachedEndPosition) {
			cachedEndPosition = endPos;
		}
	}
	
	public List<View> getItemViews() {
		// Returns the list the view itself uses, ordered by position from cachedStartPosition.
		return currentItemViews;
	}
	public float preloadPageSize() {
		return preloadPageSize;
	}

	public void setPreloadPageSize(float preloadPageSize) {
		// Buffers are computed in setAdapter, so a new value takes effect at the next setAdapter
		// call.
		this.preloadPageSize = preloadPageSize;
	}

}
