/*
 * Integer codes for input modes and for queued game actions, plus reflection lookups that turn a
 * code back into its constant name for logging. The two sets are numbered independently, so the
 * same number means different things in each; ActionTransitionsBase converts between them.
 */
package com.belratix.dolphin.controllers.helpers;

import java.lang.reflect.Field;

public class GameMode
{
	///////////////////////////////////////////////////////////////////////////////////////////////
	// * game modes
	///////////////////////////////////////////////////////////////////////////////////////////////

  static public final int GameModeNone            = 0;
  /**
   * Mode codes run from 0 to 21 with no gaps or repeats, so modeToString can stop at the first
   * matching field.
   */
  static public final int GameModeShowMarket      = 1;
  static public final int GameModeMarket          = 2;
  static public final int GameModeHarvest         = 3;
  static public final int GameModeShowActions     = 4;
  static public final int GameModePrepare         = 5;
  static public final int GameModePutInWorld      = 6;
  static public final int GameModeClear           = 7;
  static public final int GameModeSell            = 8;
  static public final int GameModeStorage         = 9;
  static public final int GameModeMove            = 10;
  static public final int GameModeFertilize       = 11;
  static public final int GameModeWater           = 12;
  static public final int GameModeSearchTreasure  = 13;
  static public final int GameModeShowOrderSlots  = 14;
  static public final int GameModeOrderSlots      = 15;
  static public final int GameModeStartContract   = 16;
  static public final int GameModeFeed            = 17;
  static public final int GameModeDoMission       = 18;
  static public final int GameModeFight           = 19;
  static public final int GameModeUseService      = 20;
  static public final int GameModeRob             = 21;

  ///////////////////////////////////////////////////////////////////////////////////////////////
	// * game actions, wrapped using the ActionWrapper
  ///////////////////////////////////////////////////////////////////////////////////////////////

  static public final int GameActionNone                  = 0;
  /**
   * Action codes run from 0 to 22, each one unique, and from 5 upward they no longer line up with
   * the mode codes: GameModeClear is 7 while GameActionClear is 8.
   */
  static public final int GameActionShowMarket            = 1;
  static public final int GameActionMarket                = 2;
  static public final int GameActionHarvest               = 3;
  static public final int GameActionShowActions           = 4;
  static public final int GameActionStartContract         = 5;
  static public final int GameActionPrepare               = 6;
  static public final int GameActionPutInWorld            = 7;
  static public final int GameActionClear                 = 8;
  static public final int GameActionSell                  = 9;
  static public final int GameActionStorage               = 10;
  static public final int GameActionFertilize             = 11;
  static public final int GameActionWater                 = 12;
  static public final int GameActionSearchTreasure        = 13;
  static public final int GameActionShowOrderSlots        = 14;
  static public final int GameActionOrderSlots            = 15;
  static public final int GameActionFeed                  = 16;
  static public final int GameActionBuyAnimal             = 17;
  static public final int GameActionCollectAnimal         = 18;
  static public final int GameActionDoMission             = 19;
  static public final int GameActionFight                 = 20;
  static public final int GameActionUseService            = 21;
  static public final int GameActionRob                   = 22;

	/**
	 * Scans the public fields whose names start with GameMode and returns the name of the one
	 * whose value equals the mode, so 7 gives "GameModeClear". An unknown value or a reflection
	 * failure falls back to the decimal string, so 99 gives "99".
	 */
	public static String modeToString(int mode) {
    
    try {
      
      Field[] fields = GameMode.class.getFields();
      
      for (int i = 0; i < fields.length; i++) {
        
        Field field = fields[i];
        
        if (field.getName().startsWith("GameMode") && (field.getInt(null) == mode)) {
          return field.getName();
        }
        
      }
    }
    catch (Exception e) {
    }

    return String.valueOf(mode);
  }

	/**
	 * Runs the same scan over the GameAction fields, so the same number gives a different name: 7
	 * gives "GameActionPutInWorld" here but "GameModeClear" from modeToString.
	 */
	public static String actionToString(int action) {
    
    try {
      
      Field[] fields = GameMode.class.getFields();
      
      for (int i = 0; i < fields.length; i++) {
        
        Field field = fields[i];
        
        if (field.getName().startsWith("GameAction") && (field.getInt(null) == action)) {
          return field.getName();
        }
        
      }
    }
    catch (Exception e) {
    }

    return String.valueOf(action);
  }

}
