/*
 * Shows the market's category chooser as a two-row, horizontally scrolling grid of image buttons,
 * one for each category slot in the shared game context. onCreate binds the views and calls
 * refresh, which rebuilds the whole grid and the tutorial hints every time it runs. Tapping a
 * button hands the chosen category and the return settings to MarketActivity through CallCenter,
 * then flips over to it. Back, or dismissed, returns to GameActivity and on the home board resets
 * the game view to its home display state, unless the tutorial holds the market in single-item
 * mode.
 */
package com.belratix.dolphin.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.S8ImageButton;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.CategorySlot;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/*
 *  CategoryActivity
 */
public class CategoryActivity extends S8Activity {

    public int                      currentCategory;

    protected HorizontalScrollView  scrollView;
    protected ImageView             nextPageImageView;
    protected ImageView             prevPageImageView;

    protected TextView              titleLabel;

    protected View                  tutorialResidenceOverlay;
    protected View                  tutorialBusinessOverlay;
    protected View                  tutorialOverlayView;

    protected ImageView             residenceArrow;
    protected ImageView             businessArrow;

    /***********************************************************************************
    *
    * Internal
    *
    ***********************************************************************************/

    @Override
    protected void onCreate() {
        super.onCreate();
        this.setContentView(R.layout.category_activity);

        this.scrollView             = (HorizontalScrollView)findViewById(R.id.items_scrollview);
        this.nextPageImageView      = (ImageView)findViewById(R.id.page_next_button);
        this.prevPageImageView      = (ImageView)findViewById(R.id.page_prev_button);

        // The paging arrows start hidden, and refresh never changes them.
        this.nextPageImageView.setVisibility(View.INVISIBLE);
        this.prevPageImageView.setVisibility(View.INVISIBLE);

        // Overlays and arrows are null-checked in refresh before every use, so a layout without
        // them still works.
        this.tutorialResidenceOverlay     = (View)this.findViewById(R.id.tutorial_residence_overlay);
        this.tutorialBusinessOverlay     = (View)this.findViewById(R.id.tutorial_business_overlay);
        this.residenceArrow = (ImageView)this.findViewById(R.id.residence_arrow);
        this.businessArrow = (ImageView)this.findViewById(R.id.business_arrow);

        this.refresh();
    }

    @Override
    public void onBackPressed() {
        // The screen closes through dismissed only when ViewUtil does not consume the back press.
        if (!ViewUtil.handleBackPressed()) {
            this.dismissed(null);
        }
    }

    /***********************************************************************************
    *
    * Public
    *
    ***********************************************************************************/

    @Override
    public void refresh () {
        refreshCategories();
    }

    void refreshCategories () {
        // Sizes below are written in dp and multiplied by the screen density to get pixels; for
        // example, density 2 turns 149 dp into 298 px.
        final float density = getResources().getDisplayMetrics().density;
        HashMap<String,CategorySlot> categoryDict = GameContext.instance().categorySlots;

        // offer area
        int widthLeft = (int)(10 * density);
        StormHashMap dict = GameContext.instance().offerItems;
        int offerArea = 0;
        if (dict != null) {
            if (dict.containsKey("marketCategoryOffer")) {
                offerArea = 1;
            }
        }

        // categories
        int totalItems = (int)Math.ceil(categoryDict.size() / 2.f);
        int necessaryItems = totalItems + offerArea;

        ViewGroup container = (ViewGroup)this.findViewById(R.id.items_layout);
        // Old buttons are cleared so that each refresh rebuilds the grid rather than adding
        // duplicates.
        container.removeAllViews();

        // sort
        String[] keys = new String[categoryDict.size()];
        categoryDict.keySet().toArray(keys);
        Arrays.sort (keys, new Comparator<String>() {
            public int compare(String object1, String object2) {
                int i1 = Integer.parseInt(object1);
                int i2 = Integer.parseInt(object2);
                if (i1 == i2) {
                    return 0;
                } else if (i1 < i2) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });

        // Buttons are counted from 1. Odd counts go in the top row and even counts in the bottom
        // row, so each column fills top first, then bottom.
        int x = 1;
        int itemWidth = (int)(149 * density);
        int itemHeight = (int)(124 * density);

        S8ImageButton imageButton;
        for (String key : keys) {
            CategorySlot categorySlot = categoryDict.get(key);

            imageButton = new S8ImageButton(this);
            // The slot id stored as the tag is what categoryButtonPressed later reads back as the
            // chosen category.
            imageButton.setTag(new Integer(categorySlot.id));

            // Only categories the tutorial allows can be tapped.
            imageButton.setEnabled(TutorialParser.instance().categoryAllowed(categorySlot.id));
            imageButton.setImageUrl(ImageUtilExtensions.itemCategoryImageUrlWithFileName(categorySlot.iconImagePath));
            imageButton.setBackgroundResource(0);
            imageButton.setScaleType(ImageView.ScaleType.FIT_XY);

            Boolean firstRow = x % 2 == 1;
            // The top row sits 5 dp down and the bottom row 133 dp down, which is the 124 dp
            // button height plus a 4 dp gap.
            int y = (int)((firstRow ? 5 : 133)  * density);

            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
            rlp.setMargins(widthLeft, y, 0, 0);
            imageButton.setLayoutParams(rlp);

            int leftPad = 7;
            int topPad = 0;
            int rightPad = 0;
            int bottomPad = 0;
            imageButton.setPadding(leftPad, topPad, rightPad, bottomPad);

            // The column moves right only after a bottom-row button. With density 1, buttons 1 and
            // 2 share left 10, and buttons 3 and 4 share left 155.
            if (!firstRow) {
                widthLeft += (int)(145 * density);
            }

            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    categoryButtonPressed(v);
                }
            });

            container.addView(imageButton);
            x++;
        }

        // Both overlays are hidden first, so a refresh after a tutorial step changes leaves no
        // stale hint showing.
        if (tutorialResidenceOverlay != null) {
            tutorialResidenceOverlay.setVisibility(View.INVISIBLE);
        }

        if (tutorialBusinessOverlay != null) {
            tutorialBusinessOverlay.setVisibility(View.INVISIBLE);
        }

        // The residence hint comes first. The business hint appears only when category 1 is not
        // allowed but category 2 is. Scrolling stays locked for the whole tutorial.
        if (TutorialParser.instance().isUserInTutorial()) {
            if (TutorialParser.instance().categoryAllowed(1)) {
                if (tutorialResidenceOverlay != null) {
                    tutorialResidenceOverlay.setVisibility(View.VISIBLE);
                }

                if (residenceArrow != null) {
                    TutorialParser.flashArrow(residenceArrow, 10);
                }
            }
            else if (TutorialParser.instance().categoryAllowed(2)) {
                if (tutorialBusinessOverlay != null) {
                    tutorialBusinessOverlay.setVisibility(View.VISIBLE);
                }

                if (businessArrow != null) {
                    TutorialParser.flashArrow(businessArrow, 10);
                }
            }

            scrollView.setEnabled(false);
        }
        else {
            scrollView.setEnabled(true);
        }
    }

    public void dismissed (View sender){

        // In single-item mode, nothing happens here and the screen stays open.
        if (!TutorialParser.instance().isMarketInSingleItemMode()) {
            if (TutorialParser.instance().isUserInTutorial()) {
                TutorialParser.instance().marketClosedNoSelection();
            }

            AppBase.jumpToPage("GameActivity", 0, R.anim.slide_down, AppBase.menuSlideInSound);

            // Only on the home board are the game view's mode and display state reset after the
            // jump.
            if (GameContext.instance().isCurrentBoardHome()) {
                GameActivity gvc = CallCenter.getGameActivity();
                gvc.setMode(0);
                gvc.setDisplayState(GameActivityBase.GameDisplayState.Home);
            }
        }
    }

    void categoryButtonPressed (View sender) {
        // The tutorial is told the market was opened before the tap is handled.
        if (TutorialParser.instance().isUserInTutorial()) {
            TutorialParser.instance().marketOpenedFromPlow();
        }

        AppBase.instance().playTapSound();
        Integer category = (Integer)sender.getTag();
        // The market opens at the tapped category's first subcategory and first page. The onBack
        // settings make it return here with flip animations.
        CallCenter.set("MarketActivity", "currentCategory", category);
        CallCenter.set("MarketActivity", "currentSubcategory", 0);
        CallCenter.set("MarketActivity", "currentPage", 0);

        CallCenter.set("MarketActivity", "onBackEnterAnimation", R.anim.flip_show);
        CallCenter.set("MarketActivity", "onBackExitAnimation", R.anim.flip_hide);
        CallCenter.set("MarketActivity", "onBackPageName", "CategoryActivity");

        Intent intent = CallCenter.getActivityIntent(this, "MarketActivity");
        transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
    }


    void offerButtonPressed () {

    }
}
