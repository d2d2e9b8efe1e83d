/*
 * Drives the main in-game screen: it wires up the header, the market tab overlay, the order
 * notifications, the refill meter and the music label, and routes taps and board actions to
 * dialogs, overlays and other pages. Game state is read from the GameContext, BoardManager,
 * GameController and TutorialParser singletons, and the layout views are cached in fields when
 * initializeContentView runs. Market tab mode is a paired set of calls: setMarketTabMode removes
 * the dance tiles and starts a named repeating timer, and hideMarketTabMode puts the tiles back
 * and stops that timer by the same name. The meter and music code share the currentPlaylist field.
 * A refill from an empty meter, a playlist choice or a genre change all lead to either playiPod or
 * playLocal, and each of those also turns the board's light show on.
 */
package com.belratix.app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.controllers.helpers.NightclubSelectionManager;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.app.model.LightShow;
import com.belratix.app.view.ItemModifyView;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.SoundEffect;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.GameActivityBase;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.SelectionHelper;
import com.belratix.dolphin.controllers.MusicController;
import com.belratix.dolphin.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.Size;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.ProfileInfo;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.model.Wall;
import com.belratix.dolphin.utilities.ImageUtilExtensions;
import com.belratix.dolphin.view.CashStoreView;
import com.belratix.dolphin.view.ConfirmSellDialogView;
import com.belratix.dolphin.view.CounterActionsView;
import com.belratix.dolphin.view.FactoryActionsView;
import com.belratix.dolphin.view.FactoryExpirationView;
import com.belratix.dolphin.view.GroundAndWallDriveStar;
import com.belratix.dolphin.view.MarketTabView;
import com.belratix.dolphin.view.MessageDialogView;

import java.util.List;

/**
 * Also serves as MusicController's song change delegate, so new tracks reach songHasChanged and
 * the floating music label.
 */
public class GameActivity extends GameActivityBase implements MusicController.SongChangeDelegate
{
	public Button orderButton;
	protected Button coinsAddButton;
	protected Button favorAddButton;
	protected Button ratingButton;
	protected ImageView avatarImageView;
	protected TextView visitorRatingLabel;

	protected TextView orderStatusDetailedNotificationLabel;
	protected View orderStatusDetailedNotificationView;
	protected ImageView orderReadyNotificationImage;
	protected ImageView orderExpiredNotificationImage;

	protected View marketHeaderView;
	public MarketTabView marketTabView;
	protected boolean marketTabMinimized;
	protected View gemSaleOverlay;

	/**
	 * Holds the last value computed by getRating. It is overwritten on every call, so it is only a
	 * cache of the clamped happiness.
	 */
	protected int _rating;

	public ImageView catalogArrowView;

	protected ImageView meterRefillBackgrImageView;
	protected ImageView meterRefillForegrImageView;
	protected Button meterRefillButton;
	protected TextView meterLabel;
	protected ViewGroup  musicLabel;
	protected ImageView  musicLabelImage;
	protected TextView  musicLabelSong;
	protected TextView  musicLabelArtist;
	protected View meterView;
	/**
	 * Full pixel height of the meter bar, read from the background image's layout params.
	 * updateMeter scales the foreground against it.
	 */
	protected int  meterHeight;

	protected ImageView meterArrow;

	/**
	 * Playlist picked by the user. When it is null, the board's local genre track is used instead.
	 */
	public MusicController.SongCollection currentPlaylist;

	// Tutorial Arrows
	public ImageView tutorialRatingArrow;

	/**
	 * Registers in CallCenter and sets the delegate at construction time, before any view exists.
	 * The song change callback can therefore arrive before initializeContentView, and
	 * changeMusicLabel guards against that with its null check.
	 */
	public GameActivity()
	{
		// Register self in CallCenter
		CallCenter.registerGameActivity(this);
		MusicController mc = MusicController.instance();
		mc.songChangeDelegate = this;
	}

	protected void initializeContentView()
	{
		// The base call must run first, because contentView, marketMenuItemImageView and
		// modeActionButton used below are set up there.
		super.initializeContentView();

		ratingButton = (Button)contentView.findViewById(R.id.rating_button);
		avatarImageView = (ImageView)contentView.findViewById(R.id.avatar_image_view);
		visitorRatingLabel = (TextView)contentView.findViewById(R.id.visitor_rating_label);

		// The market overlay is inflated separately with no parent, so its child views have to be
		// looked up on marketView and not on contentView.
		marketView = (ViewGroup)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.game_activity_market, null, false);

		marketTabView = (MarketTabView)marketView.findViewById(R.id.market_tab_view);


		marketHeaderView  = marketView.findViewById(R.id.market_header_view);
		favorAddButton  = (Button)marketView.findViewById(R.id.favor_add_button);
		favorAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToFPStore();
			}
		});

		gemSaleOverlay = (View)marketView.findViewById(R.id.gem_sale_overlay);

		coinsAddButton  = (Button)marketView.findViewById(R.id.coins_add_button);
		coinsAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToCashStore();
			}
		});

		// Header and tabs start hidden and un-minimized. setMarketTabMode and showAllMarketTabs
		// are what reveal them.
		marketHeaderView.setVisibility(View.INVISIBLE);
		marketTabView.setVisibility(View.INVISIBLE);
		marketTabMinimized = false;

		orderButton  = (Button)contentView.findViewById(R.id.order_button);
		orderStatusDetailedNotificationView = (View)contentView.findViewById(R.id.order_status_detailed_notification_view);
		orderStatusDetailedNotificationLabel= (TextView)contentView.findViewById(R.id.order_status_detailed_notification_label);
		orderReadyNotificationImage   = (ImageView)contentView.findViewById(R.id.order_ready_notification_image);
		orderExpiredNotificationImage = (ImageView)contentView.findViewById(R.id.order_expired_notification_image);
		clearOrderStatusNotifications();

		catalogArrowView = (ImageView)contentView.findViewById(R.id.catalog_arrow_view);

		meterView = (ViewGroup)contentView.findViewById(R.id.refillmeter_view);

		meterRefillBackgrImageView = (ImageView)contentView.findViewById(R.id.refillbar_backgr_view);
		// The background bar's designed height is read once here and treated as the 100% length of
		// the meter.
		meterHeight = meterRefillBackgrImageView.getLayoutParams().height;
		meterRefillForegrImageView = (ImageView)contentView.findViewById(R.id.refillbar_foregr_view);
		meterRefillButton = (Button)contentView.findViewById(R.id.meter_refill_button);
		meterLabel = (TextView)contentView.findViewById(R.id.meter_label);

		// The refill button is optional in the layout, so the listener is attached only when it
		// exists. Music label views get the same null check below.
		if (meterRefillButton != null)
		{
			meterRefillButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					refillMeter();
				}
			});
		}

		musicLabel = (ViewGroup)contentView.findViewById(R.id.music_label);
		musicLabelImage = (ImageView)contentView.findViewById(R.id.music_label_image);
		musicLabelSong = (TextView)contentView.findViewById(R.id.music_label_song);
		musicLabelArtist = (TextView)contentView.findViewById(R.id.music_label_artist);

		if (musicLabel != null)
			musicLabel.setVisibility(View.GONE);

		meterArrow = (ImageView)contentView.findViewById(R.id.meter_arrow_image_view);

		// Both controls are made non-clickable, so taps on them no longer trigger their click
		// handling.
		marketMenuItemImageView.setClickable(false);
		modeActionButton.setClickable(false);

	}

	public void showToolMenu()
	{
	}

	public void hideToolMenu()
	{
	}

	@Override
	protected void setUpDelegate()
	{
		SelectionHelper.instance().managerDelegate = NightclubSelectionManager.instance();
	}

	/**
	 * Visibility is written only when it actually changes. Nothing happens when the arrow view has
	 * not been assigned.
	 */
	public void setUpArrowHidden(boolean hidden)
	{
		int showHideState = View.VISIBLE;

		if (hidden)
			showHideState = View.INVISIBLE;

		if (tutorialRatingArrow!=null)
		{
			if (tutorialRatingArrow.getVisibility() != showHideState)
				tutorialRatingArrow.setVisibility(showHideState);
		}
	}

    @Override
	public void refreshHeader()
	{
		UserInfo userInfo = GameContext.instance().userInfo;
        // Amounts are written only while the market header is showing. setMarketTabMode fills them
        // in itself when the header is shown.
        if (marketHeaderView.getVisibility() == View.VISIBLE)
        {
            favorAddButton.setText(StringUtil.stringWithAmount(userInfo.favorAmount));
            coinsAddButton.setText(StringUtil.stringWithAmount(userInfo.cash));
        }

		refreshRating();

		super.refreshHeader();
	}

    public void coinsAnimation()
    {
        // After the base animation runs, the coin button shows the base class's oldCashValue and
        // not the current cash.
        super.coinsAnimation();

        coinsAddButton.setText(StringUtil.stringWithAmount(oldCashValue));

    }

	public void refreshRating()
	{
		ratingButton.setText(String.format("%d", getRating()));
	}


	/**
	 * Clamps the user's happiness into the range baseRating to maxRating and caches the result in
	 * _rating. For example, with baseRating 1 and maxRating 5, a happiness of 7 gives 5 and a
	 * happiness of 0 gives 1.
	 */
	public int getRating()
	{
		GameContext gcontext = GameContext.instance();

		_rating = gcontext.userInfo.happiness;

		if (_rating < gcontext.appConstants.baseRating)
		{
			_rating = gcontext.appConstants.baseRating;
		}
		else if(_rating > gcontext.appConstants.maxRating)
		{
			_rating = gcontext.appConstants.maxRating;
		}

		return _rating;
	}

	public void showContractMarket()
	{
        // Only opens when tutorial category 10 is allowed. During the tutorial it also reports the
        // market opening to TutorialParser before starting ProductionActivity.
        if (TutorialParser.instance().categoryAllowed(10))
        {
            //If it was opened from plow, take off the tutorial checker
            if (TutorialParser.instance().isUserInTutorial())
                TutorialParser.instance().marketOpenedFromPlow();

            Intent intent = CallCenter.getActivityIntent(this, "ProductionActivity");
            startActivity(intent, R.anim.slide_up, AppBase.menuSlideOutSound);
        }
	}


	// Tools Menu
	//////////////////////////////////////////////////////////////
	public boolean fadeAllButDisplays;
	public boolean fadeAllButRacks;

	public void setMarketMode()
	{
		// Mode 6 is set before the base switches to market mode. marketViewDidClose checks for
		// this same mode value.
		setMode(6);
		super.setMarketMode();
	}

	public void setMarketTabMode()
	{
		super.setMarketTabMode();

		// Scales the camera bound modifier by board size. For example, width 1200 and height 1200
		// give 2400 / 120 = 20, and 20 / 3.85 is about 5.19. hideMarketTabMode resets it to 0.
		float maxBoundsModifier = (Board.currentBoard().width + Board.currentBoard().height) / 120 / 3.85f;
		DriveEngine.currentScene.setMaxBoundsModifier(maxBoundsModifier);


		UserInfo userInfo = GameContext.instance().userInfo;
		marketHeaderView.setVisibility(View.VISIBLE);

		coinsAddButton.setText(StringUtil.stringWithAmount(userInfo.cash));
		favorAddButton.setText(StringUtil.stringWithAmount(userInfo.favorAmount));
        // While the tutorial is running, the store buttons are hidden. The gem sale overlay shows
        // only when those buttons are visible and the store reports products on sale.
        int invisible =  TutorialParser.instance().isUserInTutorial() ? View.INVISIBLE : View.VISIBLE;
        coinsAddButton.setVisibility(invisible);
        favorAddButton.setVisibility(invisible);
        gemSaleOverlay.setVisibility((invisible == View.INVISIBLE) ||
            !StoreManager.instance().hasProductsOnSale() ? View.INVISIBLE : View.VISIBLE);


		orderButton.setVisibility(View.INVISIBLE);
		clearOrderStatusNotifications();

		// The timer is registered only if one with this name is not already present, so entering
		// the mode again does not stack duplicate updaters. It calls updateInfoView with the
		// arguments 0, 0.25 and true, and hideMarketTabMode removes it by the identical name
		// string.
		if (!GameController.instance().isInGameLoopTimedSelector("MarketTabView.updateInfoView()"))
		{
			GameLoopTimerSelector timer = GameLoopTimerSelector.timerSelector("MarketTabView.updateInfoView()", new Runnable() {
				@Override
				public void run() {
					marketTabView.updateInfoView();
				}
			}, 0, 0.25, true);

			GameController.instance().addGameLoopTimerSelector(timer);
		}
        GameController.instance().resetAvatars();
        showAllMarketTabs();
        marketTabView.refresh();
        TutorialParser.instance().marketOpenedFromPlow();
		// Dance tile cells are taken off the board while the market is open. hideMarketTabMode
		// adds them back.
		BoardManager.instance().removeDanceTileCellsFromBoard();
	}

	public void refreshMarketTabMode() {
		super.refreshMarketTabMode();
	}

	/**
	 * Undoes setMarketTabMode. It clears the bounds modifier, leaves the placing modes, and
	 * rebuilds path finding after any items that were placed or moved. It then restores the dance
	 * tiles, processes watered tiles hidden by decoration and stops the info timer before the base
	 * hides the mode.
	 */
	public void hideMarketTabMode()
	{
		DriveEngine.currentScene.setMaxBoundsModifier(0.0f);


		marketHeaderView.setVisibility(View.INVISIBLE);
		orderButton.setVisibility(View.VISIBLE);
		hideAllMarketTabs();

		setPlacingGroundTile(false);
		setPlacingWallItems(false);

		Board.currentBoard().refreshPathFindingInfo();

		BoardManager.instance().addDanceTileCellsToBoard();

		BoardManager.instance().processWateredTilesHiddenByDecoration();

        GameController.instance().removeGameLoopTimerSelector("MarketTabView.updateInfoView()");

        super.hideMarketTabMode();
	}

	public boolean marketTabVisible()
	{
		return marketTabView.getVisibility() == View.VISIBLE;
	}

	/**
	 * alignChairWithTable returns the item id the chair should have at its position. The cell is
	 * moved to that id only when it differs from the current id and BoardManager allows the move.
	 */
	public void rotateChair(Cell cell)
	{
		int table = cell.itemId;
		int chair = BoardManager.instance().alignChairWithTable(cell.getPoint(),cell.itemId);
		if (chair!=table && BoardManager.instance().canMoveCell(cell, cell.getPoint(), chair))
		{
			BoardManager.instance().moveCell(cell, cell.getPoint(), chair);
		}
	}

    public void sellCell(Cell cell)
	{
        // The last DJ set and the last door on the board cannot be sold. Those cases show an error
        // dialog, and every other cell gets a sell confirmation dialog.
        if (cell.getItem().isDjSet() && GameContext.instance().board.getDjSetCount() == 1)
        {
            MessageDialogView mdv = MessageDialogView.getView(this, R.drawable.header_failure, AppBase.instance().getResources().getString(R.string.error_last_dj_set_cannot_be_sold), "", 0, "");
            mdv.show();
        }
        else if (cell.getItem().isDoor() && GameContext.instance().board.doorCount() == 1)
        {
            MessageDialogView mdv = MessageDialogView.getView(this, R.drawable.header_failure, AppBase.instance().getResources().getString(R.string.error_last_door_cannot_be_sold), "", 0, "");
            mdv.show();
        }
        else
        {
            ConfirmSellDialogView view = new ConfirmSellDialogView(this, cell);
            view.show();
        }
	}

    public void confirmedSellCell(Cell cell)
	{
		super.confirmedSellCell(cell);
		// A wall decoration being sold may still be attached to the cursor, so the cursor is
		// cleared after the base sale.
		if (cell.getItem().isWallDecoration())
		{
            Cursor.instance().setAttachedCell(null);
		}
	}

	public void storeCell(Cell cell)
	{
        // Wall decorations are stored by this code and not by the base class. It maps the view's
        // orientation to a wall type and passes the x coordinate for X walls, or the z coordinate
        // otherwise, divided by 120. For example, an x of 360 gives 3.
        if (cell.getItem().isWallDecoration())
        {

            // Blocking storage of the last door applies only on this wall decoration branch. The
            // DJ set check below applies only to the other branch.
            if (cell.getItem().isDoor() && GameContext.instance().board.doorCount()==1)
            {
                MessageDialogView mdv = MessageDialogView.getView(this, R.drawable.header_failure, AppBase.instance().getResources().getString(R.string.error_last_door_cannot_be_stored), "", 0, "");
                mdv.show();
                return;
            }

            int itemRotation = ((GroundAndWallDriveStar)cell.associatedView()).getItemOrientation();
            int wallType = BoardManager.instance().wallTypeForItemRotation(itemRotation);
            if (wallType==Wall.WALL_TYPE_X)
            {
                BoardManager.instance().storeWallDecorationAtX(cell.x/120,Wall.WALL_TYPE_X);
            }
            else
            {
                BoardManager.instance().storeWallDecorationAtX(cell.z/120,Wall.WALL_TYPE_Z);
            }




            // After a wall item is stored, the cursor, the modify popup, the placement suggestion
            // and the selection are all cleared, so nothing still points at the removed cell.
            Cursor.instance().setAttachedCell(null);

            ItemModifyView.instance().hide();
            ConfirmModel.instance().removeSuggestion();
            GameController.instance().setSelectedCell(null);
        }
        else
        {
            if (cell.getItem().isDjSet() && GameContext.instance().board.getDjSetCount() == 1)
            {
                MessageDialogView mdv = MessageDialogView.getView(this, R.drawable.header_failure, AppBase.instance().getResources().getString(R.string.error_last_dj_set_cannot_be_stored), "", 0, "");
                mdv.show();

                return;
            }

            super.storeCell(cell);
        }

        // Reached only when storing went ahead. The early returns above skip this refresh of the
        // market item views.
        marketTabView.updateItemViews();
	}

	public void showMarketFromPlowed()
	{
		// Needs a selected cell. selectedCell is dereferenced without a null check.
		Cell selectedCell = GameController.instance().selectedCell;
		Item selectedItem = selectedCell.getItem();
		if (selectedItem!=null && selectedItem.isFactory())
		{
			// The factory cell is handed over through CallCenter under ProductionActivity's key
			// before showContractMarket starts that activity.
			CallCenter.set("ProductionActivity","factoryCell",selectedCell);
			showContractMarket();
		}
	}

	public void gotoMyFarm(View view)
	{

        GameController.instance().resetAvatars();
		// The view argument is ignored, and null is passed to the base instead.
		super.gotoMyFarm(null);

		// CheckSimulationState
		GameController.instance().checkSimulationState();
	}

	public void goToFPStore()
	{
        // Store access needs level 3 or higher and no active tutorial. The cash store also needs a
        // positive cashStoreCategory.
        if (GameContext.instance().userInfo.getLevel() >= 3 && !TutorialParser.instance().isUserInTutorial())
		{
			MarketActivity.goToFPStore(null);
		}

	}

    public void goToCashStore()
    {
        if (GameContext.instance().userInfo.getLevel() >= 3 &&
            !TutorialParser.instance().isUserInTutorial() &&
            GameContext.instance().appConstants.cashStoreCategory > 0)
        {
            CashStoreView v = new CashStoreView(this);
            v.refresh();

            ViewUtil.showOverlay(v);
        }
    }

	public void showCategory(View view)
	{
		setMarketTabMode();
	}

	public void setPlantMode()
	{
		setMode(6);
	}

	/**
	 * Does nothing while in the tutorial. A counter with state above 0 gets counter actions. A
	 * stove gets factory actions while 0 < percentCompleted < 1, or the expiration view when it is
	 * dead. The constructable check always runs afterwards.
	 */
	public void showContractActions(Cell cell) {
        if (TutorialParser.instance().isUserInTutorial())
            return;

		if (cell.getItem().isCounter() && cell.getState()>0)
		{
			CounterActionsView cav = new CounterActionsView(AppBase.instance().currentActivity(),cell);
			ViewUtil.showOverlay(cav);
		}

		if (cell.getItem().isStove())
		{
			if (cell.percentCompleted()>0 && cell.percentCompleted()<1)
			{
				FactoryActionsView fav = new FactoryActionsView((GameActivity)this,cell);
				ViewUtil.showOverlay(fav);
			}
			else if(cell.isDead())
			{
				FactoryExpirationView fev = new FactoryExpirationView((GameActivity)this,cell);
				ViewUtil.showOverlay(fev);
			}
		}

		showConstructableActionsIfNeeded(cell);
	}

	public void showDjSetActions()
	{
		if (TutorialParser.instance().djSetAllowed())
        {
            AppBase.jumpToPage("MusicPickerActivity", R.anim.slide_up, R.anim.slide_down, AppBase.menuSlideInSound);
        }
	}

	@Override
	public void marketViewDidClose()
	{
		// Mode 6 is set by setMarketMode and setPlantMode. Only in that mode does closing the
		// market replay the touch and bring the market menu back.
		if (mode == 6)
		{
			SelectionHelper.instance().marketReplayTouch();

			showMarketMenu();
		}

	}
    @Override
	public void hideMarketItemButton()
	{
		super.hideMarketItemButton();
	}

	@Override
	public void showMarketMenu()
	{
		super.showMarketMenu();
	}

	@Override
	public void showFriendMenu()
	{
		// The visitor's avatar and rating are filled in before the base shows the friend menu.
		ProfileInfo profileInfo = GameContext.instance().foreignProfileInfo;
		avatarImageView.setImageResource(ImageUtilExtensions.avatarThumbnailImageWithAvatar(profileInfo.avatar));
		visitorRatingLabel.setText(String.format("%d", profileInfo.rating));
		super.showFriendMenu();
	}

	public float getMessageWidth()
	{
		return 200;
	}

	public float getMessageHeight()
	{
		return 60;
	}

	public void showAllMarketTabs()
	{
        // Opening the tabs sets mode 10 and drops every attached or placing state. It resets the
        // bottom margin to 0, which undoes minimizeMarketTabs.
        setMode(10);

        Cursor.instance().setAttachedCell(null);
        ConfirmModel.instance().setAttachedCell(null);

		ItemModifyView.instance().hide();

		setPlacingWallItems(false);
		setPlacingGroundTile(false);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)marketTabView.getLayoutParams();
		params.bottomMargin = 0;
		marketTabView.setLayoutParams(params);
		marketTabView.setVisibility(View.VISIBLE);
		marketTabMinimized = false;
	}

	public void minimizeMarketTabs()
	{
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)marketTabView.getLayoutParams();
		float density = getResources().getDisplayMetrics().density;

		// Pushes the tab view down by 90dp, converted to pixels. For example, a density of 2 gives
		// a bottom margin of -180. dispatchKeyEvent then stops routing keys to the market.
		params.bottomMargin = -(int)(90f * density);
		marketTabView.setLayoutParams(params);

		marketTabMinimized = true;
	}

	public void hideAllMarketTabs()
	{
		marketTabView.setVisibility(View.INVISIBLE);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// If market is being shown then key events need to be dispatched to
		// market view first. Only if this event is not handled should it be given
		// to the main ui.

		if (initialized && this.isMarketTabMode() && !marketTabMinimized)
		{
			if (this.marketTabView.dispatchKeyEvent(event))
				return true;
		}

		return super.dispatchKeyEvent(event);
	}

	public void showOrderSlots(View view)
	{
        AppBase.jumpToPage("MusicPickerActivity", R.anim.slide_up, R.anim.slide_down, AppBase.menuSlideInSound);
	}

	public void refreshCounters()
	{
		List<Cell> counters = BoardManager.instance().counters();
		for (Cell counter : counters)
		{
			counter.refreshView();
		}
	}

	/**
	 * Counts rack cells among the counters whose secondaryItemId is zero or negative, or equals
	 * itemId. For example, racks holding 0, 5 and 7 give 2 for itemId 5.
	 */
	public int getNumberOfFreeRacksForItem(int itemId)
	{
		int counter = 0;
		List<Cell> counters = BoardManager.instance().counters();
		for (Cell cell: counters)
		{
			if (cell.getItem().isRack())
			{
				if (cell.secondaryItemId <= 0 || cell.secondaryItemId == itemId)
				{
					counter++;
				}
			}
		}
		return counter;
	}

	/**
	 * Same count as the rack version, but for display cells.
	 */
	public int getNumberOfFreeDisplaysForItem(int itemId)
	{
		int counter = 0;
		List<Cell> counters = BoardManager.instance().counters();
		for (Cell cell: counters)
		{
			if (cell.getItem().isDisplay())
			{
				if (cell.secondaryItemId <= 0 || cell.secondaryItemId == itemId)
				{
					counter++;
				}
			}
		}
		return counter;
	}

	/**
	 * Each notification view may be missing from the layout, so each one is null-checked on its
	 * own.
	 */
	private void clearOrderStatusNotifications()
	{
		if (orderStatusDetailedNotificationView != null)
			orderStatusDetailedNotificationView.setVisibility(View.INVISIBLE);

		if (orderReadyNotificationImage != null)
			orderReadyNotificationImage.setVisibility(View.INVISIBLE);

		if (orderExpiredNotificationImage != null)
			orderExpiredNotificationImage.setVisibility(View.INVISIBLE);
	}

    protected void onCreate()
    {
        super.onCreate();

        MusicController mc = MusicController.instance();
        if (mc.lastCollection!=null)
        {
            // A playlist that MusicController still remembers is restored, so resumeMusic and
            // refillMeter can go back to it.
            currentPlaylist = mc.lastCollection;
        }

    }

    protected void onResume()
    {
        super.onResume();

    }


    protected void onPause()
    {
		// Notifications are cleared before the base pause, so they are gone when the screen comes
		// back.
		clearOrderStatusNotifications();
        super.onPause();
    }

	public void showTutorialArrow(View target, int direction)
	{
		int[] viewOnScreenLocation = new int[2];
		Rect frame = new Rect();

		// Centres the arrow over the target horizontally and places it one arrow height above,
		// using padding. For example, a target at x=100 with width 80 and an arrow of width 40
		// gives x=120, and a target at y=300 with an arrow of height 50 gives y=250.
		target.getLocationOnScreen(viewOnScreenLocation);
		this.visitorHomeArrowView.getDrawingRect(frame);

		viewOnScreenLocation[0] += (target.getWidth() - frame.width())/2;
		viewOnScreenLocation[1] -= frame.height();

		visitorHomeArrowView.setPadding(viewOnScreenLocation[0], viewOnScreenLocation[1], 0, 0);
		visitorHomeArrowView.setVisibility(View.VISIBLE);
	}

	@Override
	public void refreshMarketTabView()
	{
		marketTabView.refresh();
	}

    public void refillMeter()
    {
        playUniqueMeterSound();

        GameContext gcontext = GameContext.instance();
        UserInfo userInfo = gcontext.userInfo;

        int oldMeter = userInfo.meterLeft; // keep track of old meter to see if we have to start up music
        // Each refill adds a quarter of maxMeter, truncated. For example, maxMeter 100 gives 25,
        // while maxMeter 3 gives 0.
        int delta = (int)(userInfo.maxMeter * 0.25f);
        userInfo.addToMeter(delta);

        TutorialParser.instance().addToMeter(delta);

        // Music is started only when the meter was empty before this refill. It uses the chosen
        // playlist if there is one, and otherwise the board's genre track.
        if (oldMeter == 0)
        {
            if (currentPlaylist!=null)
            {
                playiPod();
            }
            else
            {
                playLocal(BoardManager.instance().getBoardMusicGenre());
            }
        }

        // The refill is also recorded as a change event carrying the current time and the same
        // delta.
        ChangeEvent.RefillMeter event = new ChangeEvent.RefillMeter();
        event.time = gcontext.now();
        event.delta = delta;
        gcontext.addChangeEvent(event);
    }
	
	public void updateMeter(String timeString, int maxMeter, float smoothMeter)
	{
		meterLabel.setText(timeString);
	
		ViewGroup.LayoutParams frame = meterRefillForegrImageView.getLayoutParams();
		// The foreground height shrinks as the meter fills. For example, meterHeight 200, maxMeter
		// 100 and smoothMeter 25 give 200 * 75 / 100 = 150.
		frame.height =(int)(((float)meterHeight*(maxMeter - (float)smoothMeter)/(float)maxMeter));
		meterRefillForegrImageView.setLayoutParams(frame);
}
	
	//******************************************
	// Sound code from here on
	//******************************************
	public void pickForiPod()
	{
        // The back target is set in CallCenter before jumping, so the user picker returns to
        // MusicPickerActivity.
        CallCenter.set("UserMusicPickerActivity", "onBackPageName", "MusicPickerActivity");
        AppBase.jumpToPage("UserMusicPickerActivity", R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
	}

    public void playLocal(int genre)
    {
        MusicController mc = MusicController.instance();

        int resource = GameController.resourceForGenre(genre);
        String artist = GameController.artistForGenre(genre);
        String song = GameController.songNameForGenre(genre);

        // A genre resource of 0 means nothing plays and the lights are left alone.
        if (resource!=0)
        {
            LightShow ls = Board.currentBoard().lightShow();
            if (ls!=null)
            {
                if (!ls.movingLightsEnabled())
                {
                    ls.enableMovingLights(true);
                }
                if (!ls.groundLightEnabled())
                {
                    ls.enableGroundLight(true);
                }
            }

            // The secondary track is reset only when it is not already the active one. Choosing
            // the same genre again does not restart it or flash the label.
            if ((mc.playState() != MusicController.PlayState.Secondary) ||
                 (mc.secondaryResourceId() != resource))
            {
                // The label is shown only once AppBase has finished loading.
                if (AppBase.hasLoaded)
                {
                     changeMusicLabel(song, artist, getResources().getDrawable(R.drawable.album_default_backgr));
                }

                mc.setSecondary(resource);
                mc.setPlayState(MusicController.PlayState.Secondary);
            }
        }
    }

    /**
     * Switches to background play and turns off any moving and ground lights that are on.
     */
    public void playBg()
    {
        LightShow ls = Board.currentBoard().lightShow();
        if (ls!=null)
        {
            if (ls.movingLightsEnabled())
            {
                ls.enableMovingLights(false);
            }
            if (ls.groundLightEnabled())
            {
                ls.enableGroundLight(false);
            }
        }

        MusicController mc = MusicController.instance();

        mc.setPlayState(MusicController.PlayState.Background);
    }

    public void playiPod()
    {
        // Does nothing without a chosen playlist. Otherwise it lights the board and hands the
        // collection to MusicController.
        if (currentPlaylist!=null)
        {
            LightShow ls = Board.currentBoard().lightShow();
            if (ls!=null)
            {
                if (!ls.movingLightsEnabled())
                {
                    ls.enableMovingLights(true);
                }
                if (!ls.groundLightEnabled())
                {
                    ls.enableGroundLight(true);
                }
            }

            MusicController mc = MusicController.instance();

            mc.setSongCollection(currentPlaylist);
            mc.setPlayState(MusicController.PlayState.Ipod);
        }
    }

    public void resumeMusic()
    {
        GameContext gc = GameContext.instance();


        // On the home board, a positive meter resumes the remembered playlist or the genre track,
        // and an empty meter falls back to background music if that is not already playing. Other
        // boards always play their genre track.
        if (gc.isCurrentBoardHome())
        {
            int meter = gc.userInfo.getMeter();
            if (meter>0)
            {
                currentPlaylist = MusicController.instance().lastCollection;
                if (currentPlaylist!=null)
                {
                    playiPod();
                }
                else
                {
                    playLocal(BoardManager.instance().getBoardMusicGenre());
                }
            }
            else if (MusicController.instance().playState() != MusicController.PlayState.Background)
            {
                playBg();
            }
        }
        else
        {
            playLocal(BoardManager.instance().getBoardMusicGenre());
        }

    }


    /**
     * Applies only on the home board. The genre is saved first, then played if the meter is above
     * 0. Otherwise refillMeter is called, which starts playback itself when the meter it reads was
     * at zero.
     */
    public void changeMusic(int boardGenre)
    {
        if (GameContext.instance().isCurrentBoardHome())
        {
            BoardManager.instance().setBoardMusicGenre(boardGenre);

            int meter = GameContext.instance().userInfo.getMeter();
            if (meter>0)
            {
                playLocal(BoardManager.instance().getBoardMusicGenre());
            }
            else
            {
                refillMeter();
            }
        }
    }

    public void resetiPodPlaylist()
    {
        currentPlaylist = null;
    }

    /**
     * Static, so the last scratch sound is remembered across instances. Its starting value of 0
     * means the first pick is always 1 or 2.
     */
    private static int lastSnd = 0;


    private void playUniqueMeterSound()
    {
        int snd;
        // Rerolls until the index differs from the previous one, so the same scratch never plays
        // twice in a row. The indexes 0 to 2 become the names scratch1 to scratch3.
        do {
            snd = (int)(Math.random() * 3);
        } while (snd == lastSnd);
        lastSnd = snd;


        String sndPath = String.format("scratch%d", snd + 1);
        SoundEffect.play(sndPath);
    }


    /**
     * Stores the playlist, then plays it right away if the meter has charge, or refills the meter,
     * which starts playback when the meter was empty.
     */
    public void playlistSelected(MusicController.SongCollection songCollection)
    {
        currentPlaylist = songCollection;

        if (GameContext.instance().userInfo.getMeter()>0)
        {
            playiPod();
        }
        else
        {
            refillMeter();
        }
    }

    public void setMeterArrowHidden(boolean hidden)
    {
        if (hidden)
        {
            meterArrow.setVisibility(View.INVISIBLE);
        }
        else
        {
            meterArrow.setVisibility(View.VISIBLE);
        }

    }

    //--------------------------------------
    // SongChangeDelegate
    //--------------------------------------
    public void songHasChanged(String songName, String album, BitmapDrawable albumImage)
    {
        changeMusicLabel(songName, album, albumImage);
    }

    private void changeMusicLabel(String songName, String album, Drawable albumImage)
    {
        // Does nothing before the label views are found, and does nothing during the tutorial. A
        // null album image falls back to the default background.
        if (musicLabelSong!=null)
        {
        	if (!TutorialParser.instance().isUserInTutorial())
        	{
        		musicLabelSong.setText(songName);
        		musicLabelArtist.setText(album);
        	
        		if (albumImage == null)
        		{
        			musicLabelImage.setImageResource(R.drawable.album_default_backgr);
        		}
        		else
        		{
        			musicLabelImage.setImageDrawable(albumImage);
        		}
        	
        		// The label is made visible so the fade animation starts on a shown view, then it
        		// is set invisible at once. A running view animation still draws its child, so the
        		// label appears only for the length of the fade.
        		musicLabel.setVisibility(View.VISIBLE);
        		musicLabel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_out));
        		musicLabel.setVisibility(View.INVISIBLE);
        	}
        }
    }

    /**
     * Any play state other than Background, secondary or iPod, counts as playing.
     */
    public boolean isPlayingMusic()
    {
        MusicController mc = MusicController.instance();
        return (mc.playState() != MusicController.PlayState.Background);
    }

    protected void displayStateShowHome()
    {
        // The meter shows only on the home display state. Hiding home also hides the meter arrow,
        // and the friend menu hides the meter.
        super.displayStateShowHome();
        meterView.setVisibility(View.VISIBLE);
    }

    protected void displayStateHideHome()
    {
        super.displayStateHideHome();
        meterView.setVisibility(View.INVISIBLE);
        meterArrow.setVisibility(View.INVISIBLE);
    }


    protected void displayStateShowFriendMenu()
    {
        super.displayStateShowFriendMenu();
        meterView.setVisibility(View.INVISIBLE);
    }


    /**
     * Cash, experience and karma rewards all use the same 0.6 by 0.6 size.
     */
    @Override
    public Size cashRewardSize() {
        return new Size(0.6f, 0.6f);
    }

    @Override
    public Size expRewardSize() {
        return new Size(0.6f, 0.6f);
    }

    @Override
    public Size karmaRewardSize() {
        return new Size(0.6f, 0.6f);
    }
}
