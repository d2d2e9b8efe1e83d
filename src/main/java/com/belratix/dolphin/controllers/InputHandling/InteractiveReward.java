/*
 * Central point for rewards earned from board cells. addReward applies experience and stored items
 * to the player at once. It then either shows an animated reward through the
 * InteractiveRewardDriveStar view or reports the reward straight to the delegate. Whether a type
 * animates is decided by bit flags in the app constants, one bit per RewardType. The collect and
 * cancel methods forward to the view for every type except Collection. Two static helpers read
 * tuning values from the app constants and fall back to built-in defaults.
 */
package com.belratix.dolphin.controllers.InputHandling;

import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.geometry.Rect;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.view.InteractiveRewardDriveStar;

/*
 * Controls interactive rewards
 */
public class InteractiveReward extends DriveModel {
  public enum RewardType {
    /**
     * Each type owns a distinct bit: Cash 1, Experience 2, Collection 4, Karma 8, Food 16, Item
     * 32.
     */
    Cash(1<<0), Experience(1<<1), Collection(1<<2), Karma(1<<3), Food(1<<4), Item(1<<5);

    private int flag;

    RewardType(int _flag){
      flag = _flag;
    }

    public int flag() {
      return flag;
    }
    
    @Override
    public String toString() {
      // Yields the flag number rather than the name, for example "8" for Karma.
      return String.valueOf(flag);
    }
  }

  public interface Delegate {
    /**
     *  invoked after collection is done
     */
    void rewardCollected(InteractiveReward.RewardType type, int amount);
  }


  private static InteractiveReward instance;
  /**
   * addReward calls this directly, without a null check, whenever no animation is shown, so it
   * must be set before then.
   */
  public Delegate delegate;

  private static final int DEFAULT_CASH_REWARD_PILE_AMOUNT = 2000;
  private static final int DEFAULT_REWARD_SHOWING_PERIOD = 15000;

  public static InteractiveReward instance() {
    if(instance == null) {
      instance = new InteractiveReward();
    }
    return instance;
  }

  public boolean isEnabled(RewardType type) {
    GameContext gc = GameContext.instance();
    // Example: with flags 3, Cash (1) and Experience (2) animate while Karma (8) does not.
    return (gc.appConstants.rewardEnableFlags & type.flag())!=0;
  }


  public void addReward(RewardType type, int amount, Cell origin) {
    Item item = origin.getItem();
    Rect originRect = new Rect();
    Vertex p = origin.getPoint();
    // The cell's grid point and the item's size become a rect in grid units. The point's z becomes
    // the rect's y, and the sizes are divided by 120, so an item 240 wide spans 2 units.
    originRect.x = p.x;
    originRect.y = p.z;
    originRect.width = item.width/120.0f;
    originRect.height = item.height/120.0f;
    addReward(type, amount, originRect);
  }


  public void addReward(RewardType type, int amount, Rect originRect) {
    // Zero or negative amounts are ignored entirely: nothing is granted, shown or reported.
    if(amount <=0) return;

    GameContext gc = GameContext.instance();
    UserInfo ui = gc.userInfo;

    // immediately add reward
    if(type==RewardType.Experience) {
      ui.setExperience(ui.experience+amount, false);
    } else if (type==RewardType.Item) {
      BoardManager.instance().storeItem(amount);
    }

    // A null rect forces the direct delegate path even for an enabled type.
    if(isEnabled(type) && originRect != null) {
      interactiveRewardDriveStar().showReward(type, amount, originRect);
    } else {
      delegate.rewardCollected(type, amount);
    }
  }

  /**
   * Collection is not included here.
   */
  public void collectAll() {
    collectAll(RewardType.Cash);
    collectAll(RewardType.Experience);
    collectAll(RewardType.Karma);
    collectAll(RewardType.Food);
    collectAll(RewardType.Item);
  }

  public void collectAll(RewardType type) {
    interactiveRewardDriveStar().collectAll(type);
  }

  public void instantlyCollectAll() {
    instantlyCollectAll(RewardType.Cash);
    instantlyCollectAll(RewardType.Experience);
    instantlyCollectAll(RewardType.Karma);
    instantlyCollectAll(RewardType.Food);
    instantlyCollectAll(RewardType.Item);
  }

  public void instantlyCollectAll(RewardType type) {
    interactiveRewardDriveStar().instantlyCollectAll(type);
  }

  public void cancelAll() {
    cancelAll(RewardType.Cash);
    cancelAll(RewardType.Experience);
    cancelAll(RewardType.Karma);
    cancelAll(RewardType.Food);
    cancelAll(RewardType.Item);
  }

  public void cancelAll(RewardType type) {
    interactiveRewardDriveStar().cancelAll(type);
  }



  //=========================================================================================================
  // PROPERTIES
  //=========================================================================================================

  public InteractiveRewardDriveStar interactiveRewardDriveStar() {
    // Valid only because driveStarInstanceForThisModel supplies an InteractiveRewardDriveStar.
    return (InteractiveRewardDriveStar)associatedView();
  }



  /**
   * 
   * @return amount of coins to be dropped for one cash pile
   */
  public static int cashRewardPileAmount() {
    int ret = DEFAULT_CASH_REWARD_PILE_AMOUNT;
    GameContext gctx = GameContext.instance();
    // Zero counts as unset, so the default of 2000 is used.
    if(gctx.appConstants.cashRewardPileAmount != 0) {
      ret = gctx.appConstants.cashRewardPileAmount;
    }
    return ret;
  }

  public static float rewardShowingPeriod() {
    float ret = DEFAULT_REWARD_SHOWING_PERIOD;
    GameContext gctx = GameContext.instance();
    // Only a positive value overrides the default of 15000.
    if(0 < gctx.appConstants.rewardShowingPeriod) {
      ret = gctx.appConstants.rewardShowingPeriod;
    }
    return ret;
  }

  // required override
  @Override
  public InteractiveRewardDriveStar driveStarInstanceForThisModel() {
    return new InteractiveRewardDriveStar(this);
  }
  
}
