/*
 * Models one restaurant customer as an integer state machine on the board, plus the special host
 * figure. act() runs once per tick and moves the avatar through entering, searching, walking and
 * leaving. It returns true when the state changed so the caller can refresh the view.
 * processActionAnimation() ends the timed actions (sitting, eating, dancing, socializing) and sets
 * their Done states, which the next act() turns into a new choice through nextAvatarState(). Tile
 * occupancy on the board, chair links, counter reservations and door opening or closing are
 * claimed on entry to each step and released by leaveRestaurant(). getTextures() needs
 * randomizeType() to have filled texturesDictionary for every state except the host state.
 */
package com.belratix.app.model;

import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.view.AvatarDriveStar;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.PathFinder;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.AvatarBase;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.model.Wall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Every instance shares the static randomizer, so seeding it fixes the sequence of types, action
 * times and action choices for all avatars together.
 */
public class Avatar extends AvatarBase{
	
    /**
     * The field state holds one of these codes. isActive() is false only for AvatarStateOut, and
     * walking() counts codes 7, 10, 11, 12 and 13 as walking states.
     */
    public static final int AvatarStateOut						= 0;
    public static final int AvatarStateFresh					= 1;
    public static final int AvatarStateWaitingForTable			= 2;
    public static final int AvatarStateWalkingToTable			= 3;
    public static final int AvatarStateWaitingForFood			= 4;
    public static final int AvatarStateEating					= 5;
    public static final int AvatarStateDoneEating				= 6;
    public static final int AvatarStateWalkingOut				= 7;
    public static final int AvatarStateLeaving					= 8;    
    public static final int AvatarStateIsHost					= 9;
    public static final int AvatarStateWalkingToCounter         = 10;
    public static final int AvatarStateWalkingForSocializing    = 11;
    public static final int AvatarStateWalkingForDancing        = 12;
    public static final int AvatarStateWalkingForSitting        = 13;
    public static final int AvatarStateSitting                  = 14;
    public static final int AvatarStateDoneSitting              = 15;
    public static final int AvatarStateSocializing              = 16;
    public static final int AvatarStateDoneSocializing          = 17;
    public static final int AvatarStateDancing                  = 18;
    public static final int AvatarStateDoneDancing              = 19;
    public static final int AvatarStateFindingSpotForDancing    = 20;
    public static final int AvatarStateFindingSpotForSocializing = 21;
    public static final int AvatarStateFindingChairForSitting     = 22;
    public static final int AvatarStateWaitingForCompanion        = 23;
    public static final int AvatarStateWaitingForCounter          = 24; 
    public static final int AvatarStateOnDoorToLeave              = 25; 
    
    /**
     * lastAction holds one of these codes after an action finishes, and nextAvatarState() uses it
     * to avoid picking the same activity twice in a row.
     */
    public static final int AvatarActionNone                    = 0;
    public static final int AvatarActionSit                     = 1;
    public static final int AvatarActionEat                     = 2;
    public static final int AvatarActionDance                   = 3;
    public static final int AvatarActionSocialize               = 4;
    
    /**
     * Delay in seconds passed to setCloseDoorTimer() after entering and after leaving.
     */
    private static final float CLOSE_DOOR_DELAY = 0.8f;
    
    /**
     * A single random source for all avatars, used for the texture type, action durations, counter
     * choice and next-action choice.
     */
    private static final Random randomizer = new Random();
    
    /**
     * Texture name prefixes read from the "avatarTextures" array. randomizeType() picks one
     * uniformly.
     */
    protected List<String> avatarTypes;
	
	protected int state;
	
	protected Item dishOrdered;
	
	protected Cell chair;
	
	protected Cell counter;

	protected Avatar companionAvatar;
	
	protected boolean instantDanceAvatar;
	
	/**
	 * Value of gc.now() when the state last changed. Every wait timeout and action duration is
	 * measured from it.
	 */
	private int   timeStateChanged;
	
	/**
	 * Set by randomizeType(). dance() ends dancing after this much elapsed time, or after a tenth
	 * of it when no music plays.
	 */
	protected float dancingTime;

    /**
     * Set in setupSocializing() and copied to the companion, so both partners use the same
     * duration.
     */
    protected float socializingTime;
    
    protected int lastAction;

    /**
     * Count of finished actions. nextAvatarState() sends the avatar out once it reaches
     * appConstants.maxAvatarActions.
     */
    private int numActionsDone;
   
    /**
     * Only AvatarStateDoneEating increments this. nextAvatarState() checks it against
     * minAvatarDrinks to force a counter visit and against maxAvatarDrinks to exclude one.
     */
    private int numDrinksDrunk;
    
    /**
     * Door chosen on entry. It limits the seat, dance-floor, wait-spot and companion searches, and
     * walkOut() reuses it. leaveRestaurant() clears it.
     */
    protected Wall.RestaurantDoor door;
    
    /**
     * Target tile of the current walk. act() claims it on the board when a walking state starts.
     */
    protected Vertex destination;

    /**
     * Lookup from action name to orientation string to the ordered list of frame texture file
     * names. randomizeType() rebuilds it.
     */
    protected Map<String, Map<String, List<String>>> texturesDictionary;
    
    /**
     * Index order eat(counter), sit, dance, socialize. It must match the values in
     * lastActionToAvailableActionsMap and the frequency order in getRandomAvatarState().
     */
    private static final int[] availableStates = {AvatarStateWaitingForCounter, AvatarStateFindingChairForSitting,
        AvatarStateFindingSpotForDancing, AvatarStateFindingSpotForSocializing};
    
    /**
     * Built lazily on first use. It maps an AvatarAction code to an index into availableStates,
     * for example AvatarActionDance to 2, which is AvatarStateFindingSpotForDancing.
     */
    private static Map<Integer, Integer> lastActionToAvailableActionsMap = null;
    
    /**
     * Built once, on first host texture request, and shared by all avatars: gender key to
     * orientation to a single standing frame.
     */
    private static Map<String, Map<String, List<String>>> hostAvatarActionDictionary = null;
    
    private boolean isDoorOpen;
    
    /**
     * Guards unoccupy(), so pointTakenOnBoard is released only when this avatar actually claimed
     * it.
     */
    private boolean avatarTookUpSpaceOnBoard;
    
    private Vertex pointTakenOnBoard;
    
    /**
     * True while this avatar holds one unit of the counter's numTakenInAdvance. orderFood() or
     * setCounter() gives it back.
     */
    private boolean subtractedCounterFoodInAdvance;
    
    /**
     * Cycles 0 to 3. processActionAnimation() checks the non-dance actions only when it is 0.
     */
    private int frameCounter;
    
	/**
	 * The randomizer is static, so this reseeds the sequence for every avatar, not only one.
	 */
	public static void seedRandomizer(long seed){
		randomizer.setSeed(seed);
	}
	
    /**
     * Only the type list is loaded here. texturesDictionary stays null until randomizeType() runs.
     */
    public Avatar() {
        super();
        
        avatarTypes = (List<String>)GameContext.instance().driveStarData.getArray("avatarTextures");
        
        lastAction = AvatarActionNone;
    }
    
    public Vertex currentLocation() {
        return Vertex.make(x, 0, z);
    }
    
    public void randomizeType() {   
        // The type is chosen uniformly. An empty avatarTypes list makes nextInt(0) throw an
        // IllegalArgumentException.
        String avatarType = (String)avatarTypes.get(randomizer.nextInt(avatarTypes.size()));
        
        GameContext gc = GameContext.instance();
        // A null dictionary means no view has shown this avatar's textures yet, so the forced view
        // update at the end is skipped on the first call.
        boolean firstCall = false;
        if (this.texturesDictionary == null)
            firstCall = true;
            
        // A fresh map each call drops every entry of the previous type, so a re-randomized avatar
        // never mixes textures of two types.
        this.texturesDictionary = new HashMap<String, Map<String, List<String>>>();
        
        List<StormHashMap> avatarActions = (List<StormHashMap>)GameContext.instance().driveStarData.getArray("avatarActions");
        // Without action data the method returns early, leaving the dictionary empty and
        // dancingTime and the view unchanged.
        if (avatarActions == null)
            return;
        
        // Each entry gives the action key, an optional alias used in file names, and the first
        // frame number and frame count.
        for (StormHashMap actionAndFrames : avatarActions) {
            
            String action = (String)actionAndFrames.getString("action");
            String alias = (String)actionAndFrames.getString("alias");
            int baseFrame = actionAndFrames.getInt("baseFrame");
            int numFrames = actionAndFrames.getInt("numFrames");
            
            createTexturesDictionary(avatarType, action, alias, baseFrame, numFrames);
        }
                    
        // calculate time avatar has to dance
        dancingTime = calculateRandomActionTime( gc.appConstants.avatarDancingTime,
                                            gc.appConstants.avatarDancingTimeNumVariation,
                                            gc.appConstants.avatarDancingTimeVariationSize);
        
        // the view is only refreshed when the textures are being replaced
        if (!firstCall) {           
            // The cast assumes the attached view is the AvatarDriveStar created by
            // driveStarInstanceForThisModel().
            AvatarDriveStar view = (AvatarDriveStar)associatedView();
            view.forceAvatarUpdate();
        }
    }
    
    /**
     * Builds the frame lists for one action in every rotation. For example, baseFrame 12 and
     * numFrames 3 give frames "0012", "0013" and "0014", each formatted as
     * type_name_orientation_frame.s8i. The name is the alias when it is non-empty, otherwise the
     * action. The map key is always the action, so lookups like get("walk") still work with an
     * alias. numFrames 0 gives empty lists.
     */
    private void createTexturesDictionary( String type, String action, String alias, int baseFrame, int numFrames) {
        List<String> frames = new ArrayList<String>(numFrames);
        for (int i = 0; i < numFrames; i++)
            frames.add(String.format("%04d", baseFrame + i));
        
        HashMap<String, List<String>> orientationsDictionary = new HashMap<String, List<String>>();
        for (String orientation : Item.ROTATION_STRINGS) {
            List<String> texs = new ArrayList<String>();
            for (String frame : frames) {
                if (alias != null && alias.length() > 0)
                    texs.add(String.format("%s_%s_%s_%s.s8i", type, alias, orientation, frame));  
                else
                    texs.add(String.format("%s_%s_%s_%s.s8i", type, action, orientation, frame)); 
            }
            orientationsDictionary.put(orientation, texs);
        }
        
        this.texturesDictionary.put(action, orientationsDictionary);
    }
     
    /**
     * Host textures do not depend on the randomized type. There are two gender entries, each
     * mapping every rotation string to a one-element list holding a standing frame.
     */
    private Map<String, Map<String, List<String>>> createTexturesDictionaryForHostAvatar() {
        
        /* <genderDictionary> 
         *          |
         *      <orientation dictionary> 
         */
        Map<String, Map<String, List<String>>> dict = new HashMap<String, Map<String, List<String>>>();
        
        // for each gender create orientation dictionary
        for (int i = 0; i < 2; i++) {
            
            // The gender key is what getTextures() looks up, while genderAvatar is the file name
            // prefix.
            String gender = i == 0 ? "male" : "female";
            String genderAvatar = i == 0 ? "boy" : "girl";
            
            HashMap<String, List<String>> orientationsDictionary = new HashMap<String, List<String>>();
            for (String orientation : Item.ROTATION_STRINGS) {
                List<String> textures = new ArrayList<String>();
                /*
                 * host avatar textures has a pattern like: 
                 * boy_chef_01_stand_e_0001.s8i
                 */
                textures.add(String.format("%s_chef_01_stand_%s_0001.s8i", genderAvatar, orientation));
                orientationsDictionary.put(orientation, textures);
            }
            
            dict.put(gender, orientationsDictionary);
        }
        
        return dict;
    }

    /**
     * Advances the state machine by one tick. The timed states (Sitting, Eating, Dancing,
     * Socializing), Out and IsHost fall to default here because processActionAnimation() ends
     * them. After the switch, a state change resets timeStateChanged and, for a walking state,
     * claims the destination tile. The return value tells the caller to refresh the view.
     */
    public boolean act() {
        
        GameContext gc = GameContext.instance();
        int now = gc.now();
        // Compared after the switch to detect a transition, so time reset, occupancy and refresh
        // happen only once per change.
        int oldState = state;
        boolean needForceRefresh = false;
        // Set only when sitting down, so the chair view is redrawn after the switch with the
        // avatar now shown in it.
        boolean updateChair = false;
        Board board = associatedBoard();
       
        switch(state) {
            // Instant dance avatars appear on their current tile already dancing, or vanish if
            // another avatar holds that tile. All other avatars walk in through a door.
            case AvatarStateFresh:
                // start of avatar life
                if (instantDanceAvatar) {
                    Vertex currentTile = currentLocation();
                    if (board.isBoardTakenByAny((int)currentTile.x, (int)currentTile.z)) {
                        state = AvatarStateOut;
                    } else {
                        state = AvatarStateDancing;
                        hide = false;
                        // Claimed by hand because the post-switch block claims tiles only for
                        // walking states, and Dancing is not one.
                        occupyCurrentLocation();
                    }
                } else {
                    if (enter())
                        state = nextAvatarState();
                    else
                        state = AvatarStateOut; // avatar could not find a usable restaurant door
                }
                break;
                
            // Reached one tick after the avatar opens the door from inside. leaveRestaurant() ends
            // in AvatarStateOut.
            case AvatarStateOnDoorToLeave:
                leaveRestaurant();
                break;
                
            case AvatarStateWalkingOut:
                if (reachedDestination) {
                    // Opens the door at the current wall tile facing outward (orientation 2 or 3),
                    // and the next tick removes the avatar.
                    openDoorToEnter(false);
                    state = AvatarStateOnDoorToLeave;
                }
                break;
                
            case AvatarStateLeaving:
                if (chair != null)
                    standUp();
                // Reset before walkOut(), which may set it back to true when the avatar is already
                // at the door or has no path.
                reachedDestination = false;
                // walkOut() is false only when no usable door exists. Then the avatar is removed
                // on the spot rather than walking.
                if (walkOut())
                    state = AvatarStateWalkingOut;
                else
                    leaveRestaurant();
                break;
                
            case AvatarStateDoneEating:
                // Eating counts both as an action and as a drink. Payment and rating already
                // happened in eat().
                numActionsDone = numActionsDone + 1;
                ++numDrinksDrunk;
                lastAction = AvatarActionEat;
                dishOrdered = null;
                state = nextAvatarState();
                break;
                
            // Takes a dish from the counter if one is there. Otherwise it moves to another counter
            // that has unreserved dishes. Failing both, it waits up to maxAvatarWaitTime and then
            // leaves unhappy.
            case AvatarStateWaitingForFood:
                if (orderFood()) {
                    emotionState = AvatarEmotionState.None;
                    counter = null;
                    
                    state = AvatarStateEating;
                } else if (goToRandomCounter(true)) {
                    emotionState = AvatarEmotionState.None;
                    state = AvatarStateWalkingToCounter;
                } else {
                    // Strictly greater, so for example a state changed at 100 with a limit of 30
                    // triggers leaving only once now reaches 131.
                    if (timeStateChanged + gc.appConstants.maxAvatarWaitTime < now) {
                        emotionState = AvatarEmotionState.Unhappy;
                        state = AvatarStateLeaving;
                        // With emotionState Unhappy this applies noFoodRating instead of showing
                        // an income label.
                        avatarRatingAnimation();
                    } else {
                        emotionState = AvatarEmotionState.WaitingForDrink;
                    }
                }
                break;
                
            case AvatarStateWalkingToCounter:
                // The chair is released on the first walking tick. Later ticks find chair null and
                // do nothing.
                if (null != chair)
                    standUp();
                if (reachedDestination) {
                    // facing a counter now
                    turnToCell(counter);
                    state = AvatarStateWaitingForFood;
                }
                break;
                
            case AvatarStateWaitingForCounter:
                // Passing false accepts any reachable counter. Counters with dishes are still
                // preferred when any exist.
                if (goToRandomCounter(false)) {
                    state = AvatarStateWalkingToCounter;
                } else {
                    if (timeStateChanged + gc.appConstants.maxAvatarWaitTime < now) {
                        emotionState = AvatarEmotionState.Unhappy;
                        state = AvatarStateLeaving;
                        avatarRatingAnimation();
                    } else {
                        emotionState = AvatarEmotionState.Waiting;
                    }
                }
                break;
                
            // On arrival, if the chosen partner is already waiting, both start socializing.
            // Otherwise this avatar becomes the one that waits.
            case AvatarStateWalkingForSocializing:
                if (chair != null)
                    standUp();
                if (reachedDestination) {
                    Avatar companion = companionAvatar();
                    if (companion != null && companion.state() == AvatarStateWaitingForCompanion) {
                        // Must run before the states change, because it sets the shared
                        // socializingTime and turns both avatars to face each other.
                        setupSocializing();
                        
                        state = AvatarStateSocializing;
                        companion.setState(AvatarStateSocializing);
                        // The companion's own act() will not see a state change, since its state
                        // was set here, so its start time and view refresh are set by hand.
                        companion.setTimeStateChanged(now);
                        companion.emotionState = AvatarEmotionState.None;
                        
                        board.removeAvatarWaitingForCompanion(companion);
                        companion.refreshView();
                        
                    } else {
                        state = AvatarStateWaitingForCompanion;
                        
                        // Orientation 3 at x == 0 and orientation 2 at z == 0 are the directions
                        // openDoorToEnter() uses for leaving through those walls. A waiting avatar
                        // on those edges is turned to the inward direction instead.
                        if (0 == x && 3 == avatarOrientation)
                            avatarOrientation = 1;
                        
                        if (0 == z && 2 == avatarOrientation)
                            avatarOrientation = 0;
                        
                        // Registers with the board so that board.findFreeAvatarToSocialize() can
                        // offer this avatar to others.
                        board.addAvatarWaitingForCompanion(this);
                    }
                }   
                break;
                
            case AvatarStateWalkingForSitting:
                if (reachedDestination) {
                    // sitDown() hides the avatar and shows it in the chair, and updateChair
                    // triggers the chair redraw after the switch.
                    updateChair = sitDown();
                    state = AvatarStateSitting;
                }
                break;
                
            case AvatarStateWalkingForDancing:
                if (chair != null)
                    standUp();
                if (reachedDestination)
                    state = AvatarStateDancing;
                break;
                
            case AvatarStateDoneDancing:
                // Instant dance avatars leave after a single dance without counting it as an
                // action.
                if (instantDanceAvatar) {
                    state = AvatarStateLeaving;
                    break;
                }
                numActionsDone = numActionsDone + 1;
                lastAction = AvatarActionDance;
                state = nextAvatarState();
                break;
                
            case AvatarStateDoneSocializing:
                numActionsDone = numActionsDone + 1;
                lastAction = AvatarActionSocialize;
                // Cleared here as well as in socialize(), so no later lookup sees the old partner.
                companionAvatar = null;
                state = nextAvatarState();
                break;
                
            case AvatarStateDoneSitting:
                numActionsDone = numActionsDone + 1;
                lastAction = AvatarActionSit;
                state = nextAvatarState();
                break;
                
            case AvatarStateFindingChairForSitting:
                if (findSeat()) {
                    state = AvatarStateWalkingForSitting;
                    emotionState = AvatarEmotionState.None;
                } else {
                    // A timeout without a free chair moves on to another activity instead of
                    // leaving.
                    if (timeStateChanged + gc.appConstants.maxAvatarWaitTime < now) {
                        state = nextAvatarState();
                        emotionState = AvatarEmotionState.None;
                    } else {
                        emotionState = AvatarEmotionState.Waiting;
                    }
                }
                break;
                
            case AvatarStateFindingSpotForDancing:
                if (findEmptyDanceFloorTile()) {
                    state = AvatarStateWalkingForDancing;
                    emotionState = AvatarEmotionState.None;
                } else {
                    if (timeStateChanged + gc.appConstants.maxAvatarWaitTime < now) {
                        state = nextAvatarState();
                        emotionState = AvatarEmotionState.None;
                    } else {
                        emotionState = AvatarEmotionState.Waiting;
                    }
                }
                break;
                
            case AvatarStateFindingSpotForSocializing:
                if (findPersonToSocialize()) {
                    state = AvatarStateWalkingForSocializing;
                    emotionState = AvatarEmotionState.None;
                } else {
                    // Socializing uses its own, separate wait limit, maxAvatarSocializingWaitTime.
                    if (timeStateChanged + gc.appConstants.maxAvatarSocializingWaitTime < now) {
                        state = nextAvatarState();
                        emotionState = AvatarEmotionState.None;
                    } else {
                        emotionState = AvatarEmotionState.Waiting;
                    }
                }
                break;
                
            case AvatarStateWaitingForCompanion:
                // Searches only while no partner has linked to this avatar. Once another avatar
                // calls setCompanionAvatar() on it, it just waits for that avatar to arrive and
                // switch it to Socializing.
                if (companionAvatar == null && findPersonToSocialize()) {
                    board.removeAvatarWaitingForCompanion(this);
                    state = AvatarStateWalkingForSocializing;
                    emotionState = AvatarEmotionState.None;
                } else if (companionAvatar == null && 
                           timeStateChanged + gc.appConstants.maxAvatarSocializingWaitTime < now) {
                    // Leaves the board's waiting list before changing state, so no other avatar
                    // picks a partner that has stopped waiting.
                    board.removeAvatarWaitingForCompanion(this);
                    state = nextAvatarState();
                    emotionState = AvatarEmotionState.None;
                } else {
                    emotionState = AvatarEmotionState.Waiting;
                }
                break;
                
            default:
                break;
        }
       
        // refresh view if the avatar changed states - only refresh once
        if (oldState != state) {
            
            timeStateChanged = now;
            needForceRefresh = true;
            // The destination tile is claimed when the walk starts, not on arrival, so two avatars
            // cannot pick the same target. occupyLocation() releases the previous tile first.
            if (walking())
                occupyLocation((int) destination.x, (int) destination.z);
        }
        
        if (updateChair && chair != null)
            chair.refreshView();
        
        return needForceRefresh;
    }
    
    /**
     * Places the avatar on a random usable door tile, opens that door facing inward, and schedules
     * it to close. It returns false when the board has no usable door or the state is not Fresh.
     */
    private boolean enter() {
        
        boolean result = true;
        if (state == AvatarStateFresh) {
            Board board = associatedBoard();
            
            // find a usable door
            door = board.findARandomUsableDoor();
            if (null != door) {
                // try to walk in the restaurant with the newly found door
                Vertex doorLocation = board.getDoorLocation(door);
                emotionState = AvatarEmotionState.None;
                x = doorLocation.x;
                z = doorLocation.z;
                
                openDoorToEnter(true);
                hide = false;
                
                // openDoorToEnter() sets isDoorOpen and this call clears it again, so
                // leaveRestaurant() will not schedule a second close for the entry door.
                setCloseDoorTimer(CLOSE_DOOR_DELAY);
            } else {
                // this avatar could not find a door to enter
                
                result = false;
            }
        } else {
            Log.e(AppConfig.LOG_TAG, "Tried to enter restaurant from invalid state");
            result = false;
        }
        
        return result;
    }
    
    /**
     * Claims a free chair reachable from the current tile. The chair is set only when a path
     * exists, so a failed search leaves no link behind.
     */
    private boolean findSeat() {
        
        boolean result = false;
        if (state == AvatarStateFindingChairForSitting) {       
            Board board = associatedBoard();
            
            // see if a chair is available to sit for this avatar
            Cell newChair = board.findFreeChairForDoor(door);
            if (newChair != null) {
                
                // get the path to the chair
                stepProgress = 0.0f;
                Vertex p1 =  Vertex.make(x, 0, z);
                // Cell coordinates are divided by 120 to get tile indices for the path finder. For
                // example, a chair cell at x 360 is tile 3.
                Vertex p2 =  Vertex.make(newChair.x / 120, 0, newChair.z / 120);
                if (setPath(p1, p2, board.getPathFinder())) {
                    chair = newChair;
                    
                    // The avatar stays hidden in the chair view until sitDown() flips this flag on
                    // arrival.
                    chair.setHideAvatar(true);
                    chair.setAvatar(this);
                    reachedDestination = false;
                    destination = p2;
                    result = true;
                }
            }
        } else {
            Log.e(AppConfig.LOG_TAG, "Tried to find seat for avatar from invalid state");
        }
        
        return result;
    }
    
    private boolean findEmptyDanceFloorTile() {
        
        boolean result = false;
        if (state == AvatarStateFindingSpotForDancing) {        
            Board board = associatedBoard();
            
            // Dance-floor tiles already use tile coordinates, so unlike chairs and counters they
            // are not divided by 120.
            Ground.DanceGroundTile dest = board.findFreeDanceFloorForDoor(door);
            if (null != dest) {
                
                // get the path to the dance floor tile
                stepProgress = 0.0f;
                Vertex p1 =  Vertex.make(x, 0, z);
                Vertex p2 =  Vertex.make(dest.x, 0, dest.z);
                if (setPath(p1, p2, board.getPathFinder())) {
                    reachedDestination = false;
                    destination = p2;
                    
                    result = true;
                }
            }
        } else {
            Log.e(AppConfig.LOG_TAG, "Tried to find a place to dance for avatar from invalid state");
        }
        
        return result;
    }
    
    /**
     * Steps around the four orthogonal neighbours of origin, assuming currentPoint is one of them.
     * For origin (5,5) the sequence is (5,6), (4,5), (5,4), (6,5) and back to (5,6), so four calls
     * visit every neighbour once.
     */
    private static Vertex nextPoint(Vertex origin, Vertex currentPoint) {
    	
    	Vertex next = Vertex.make(0, 0, 0);
    	if (currentPoint.x == origin.x) {
    		
    		next.z = origin.z;
    		if (currentPoint.z > origin.z)
    			next.x = origin.x - 1;
    		else
    			next.x = origin.x + 1;
    	
    	} else {
    		
    		next.x = origin.x;
    		if (currentPoint.x > origin.x)
    			next.z = origin.z + 1;
    		else
    			next.z = origin.z - 1;
    	}
    	
    	return next;
    }
    
    /**
     * With a free avatar found, it picks a reachable free tile next to it and links both partners.
     * Without one, and only from FindingSpotForSocializing, it walks to a wait spot. Only a found
     * partner or a reachable wait spot returns true.
     */
    private boolean findPersonToSocialize() {
        
        boolean result = false;
        int curState = state;
        
        if (curState != AvatarStateFindingSpotForSocializing && 
			curState != AvatarStateWaitingForCompanion) {
            
            Log.e(AppConfig.LOG_TAG, "Tried to find a place to socialize for avatar from invalid state");
            
        } else {
        	
        	// find a free avatar to socialize with
        	Board board = associatedBoard();
        	Avatar companion = board.findFreeAvatarToSocialize(this, door);
        	
        	Vertex dest;
        	if (companion != null) {
        		
        		Vertex p1 = Vertex.make(x, 0, z);
        		Vertex p2 = Vertex.make(companion.x, 0, companion.z);
        		
        		if (setPath(p1, p2, board.getPathFinder())) {
                	
                	// A path of one point or none means the partner shares this tile, so there is
                	// no neighbouring tile on the path to use.
                	if (path.points.size() <= 1)
                		return false;
                	
                	// don't give this avatar his companion tile, give an adjacent one
                	PathFinder.PathPoint adjacentPoint = path.get(path.points.size() - 2);
                	
                	dest = Vertex.make(adjacentPoint.x, 0, adjacentPoint.y);
		            
		            Ground ground = board.getGround();
		            final int groundHeight = ground.height();
		            final int groundWidth = ground.width();
		            
		            int numTry = 0;
		            
		            // try up to 4 points to find a free point adjacent to the companion point
		            for (; numTry < 4; ++numTry) {
		            	
		            	// Out-of-bounds neighbours are skipped but still use up one of the four
		            	// tries.
		            	if (dest.x < 0 || dest.x >= groundWidth || dest.z < 0 || dest.z >= groundHeight) {
		            		dest = nextPoint(p2, dest);
		            		continue;
		            	}
		            	
		            	// A neighbour is accepted only if no avatar holds it, it is not a
		            	// dance-floor tile, and a path reaches it.
		            	if (!board.isBoardTakenByAny((int)dest.x, (int)dest.z) &&
		            		!ground.isDanceGroundTile((int)dest.x, (int)dest.z) &&
		            		setPath(p1, dest, board.getPathFinder()))
		            		break;
		            	
		            	dest = nextPoint(p2, dest);
		            }
		            
		            // Reaching 4 means every neighbour was rejected, so no link is made.
		            if (numTry == 4) // couldn't find a point
		            	return false;
		            	
		            stepProgress = 0.0f;
		            
		            // Standing on the accepted tile already counts as arrived, so the next act()
		            // reacts right away. Otherwise the path to it is computed again.
		            if (p1.equals(dest))
		            	reachedDestination = true;
		            else {
		            	
		            	if (!setPath(p1, dest, board.getPathFinder()))
		            		return false;
		            	
		            	reachedDestination = false;
		            }
		            
		            result = true;
                	
                	// The link is two-way. Setting the partner's companionAvatar stops that
                	// partner's own search in AvatarStateWaitingForCompanion.
                	companion.setCompanionAvatar(this);
                	companionAvatar = companion;
                	destination = dest;
        		}
        	} else {
        		
        		// An avatar already waiting keeps its spot. Only a free partner can move it.
        		if (curState != AvatarStateWaitingForCompanion) {
        			
        			// see if there is a place to wait for a companion
                    dest = board.findFreePlaceToWaitForDoor(door);
                    // A negative x from findFreePlaceToWaitForDoor() means no wait place exists
                    // for this door.
                    if (dest.x >= 0) {
                        // walk to the wait point if a path exists
                        
                        stepProgress = 0.0f;
                        Vertex p1 =  Vertex.make(x, 0, z);
                        if (setPath(p1, dest, board.getPathFinder())) {
                        
	                        reachedDestination = false;
	                        destination = dest;
	                        
	                        result = true;
                        }
                    }
        		}
        	}
        }
        
        return result;
    }
    
    /**
     * Routes the avatar to its entry door, or to a random usable one, and frees any chair. It
     * returns false only without a door or outside AvatarStateLeaving.
     */
    private boolean walkOut() {
        
        boolean result = true;
        if (state == AvatarStateLeaving) {
            Board board = associatedBoard();
            
            if (door == null) {
                
                // find a new door
                door = board.findARandomUsableDoor();
            } 
            
            if (door != null) {
                hide = false;
                if (chair != null) {
                    chair.setAvatar(null);
                    chair.refreshView();
                    chair = null;
                }
                
                reachedDestination = false;
                Vertex doorLocation = board.getDoorLocation(door);
               	stepProgress = 0.0f;
               	destination = doorLocation;
                boolean foundPath = setPath(currentLocation(), doorLocation, board.getPathFinder());
                // Already on the door tile, the door is opened at once and the next WalkingOut
                // tick removes the avatar.
                if (doorLocation.x == x && doorLocation.z == z) {
                    reachedDestination = true;
                    
                    openDoorToEnter(false);
                } else {
                    
                    // With no path to the door, the avatar counts as arrived where it stands, so
                    // the next tick goes on to leave from there.
                    if (!foundPath)
                        reachedDestination = true;
                }
            } else {
                // no usable door found
                result = false;
            }
        } else {
            Log.e(AppConfig.LOG_TAG, "Tried walking out from invalid state");
            result = false;
        }
        
        return result;
    }
    
    /**
     * Turns the avatar to the chair's rotation when the chair item can rotate, then lets the chair
     * draw the avatar while the avatar's own view is hidden.
     */
    private boolean sitDown() {
        
        boolean result = false;
        if (state == AvatarStateWalkingForSitting) {
            if (null == chair) {
                Log.e(AppConfig.LOG_TAG, "Tried to sit when chair is not set");
            } else {
                result = true;
                if (chair.getItem().isRotatable()) 
                    avatarOrientation = chair.getItem().getRotation();
                
                chair.setHideAvatar(false);
                hide = true;
            }
        } else  {
            Log.e(AppConfig.LOG_TAG, "Tried to sit avatar into chair from invalid state");
        }
        return result;
    }
    
    /**
     * Safe to call when no chair is held. It unlinks the chair, redraws it, and makes the avatar
     * visible again.
     */
    private void standUp() {
        
        if (null != chair) {
            chair.setAvatar(null);
            chair.refreshView();
            chair = null;
            hide = false;
        }
    }
    
    /**
     * Asks the Waiter for a dish from the current counter. The reservation is given back whether
     * or not a dish comes, and the result is true only when one does.
     */
    private boolean orderFood() {
        
        boolean result = false;
        if (state == AvatarStateWaitingForFood) {
            if (counter != null) {
                dishOrdered = Waiter.instance().orderFoodFromCounter(counter);
                
                if (subtractedCounterFoodInAdvance) {
                	subtractedCounterFoodInAdvance = false;
                	counter.changeNumTakenInAdvance(-1);
                }
                
                if (dishOrdered != null)
                    result = true;
            } else {
                Log.e(AppConfig.LOG_TAG, "Tried to order food but counter is null");
            }
        } else {
            
            Log.e(AppConfig.LOG_TAG, "Tried to order food from invalid state");
        }
        
        return result;
    }
    
    /**
     * Both partners get the same random duration and face each other. Their start times are set to
     * the same now in act(), so both finish on the same check.
     */
    private void setupSocializing() {
    	
    	AppConstants appConstants = GameContext.instance().appConstants;
        socializingTime = calculateRandomActionTime( appConstants.avatarSocializingTime,
                                                     appConstants.avatarSocializingTimeNumVariation,
                                                     appConstants.avatarSocializingTimeVariationSize);
        
        if (companionAvatar != null) {
        	turnToAvatar(companionAvatar);
        	
        	companionAvatar.setSocializingTime(socializingTime);
        	companionAvatar.turnToAvatar(this);
        	
        	AvatarDriveStar view = (AvatarDriveStar)companionAvatar.associatedView();
        	view.forceAvatarUpdate();
        }
    }
    
    /**
     * Dancing is checked on every call. Sitting, eating and socializing are checked when
     * frameCounter is 0, which is one call in four. The result ORs the flags returned by the
     * helpers.
     */
    public boolean processActionAnimation() {
        
        boolean needForceUpdate = dance();
        
        /*
         * sitting, eating and socializing are only checked
         * on every fourth frame
         */
        if (frameCounter == 0) {
            
            boolean tmpNeedForceUpdate = sit();
            needForceUpdate = (needForceUpdate || tmpNeedForceUpdate) ? true : false;
            
            tmpNeedForceUpdate = eat();
            needForceUpdate = (needForceUpdate || tmpNeedForceUpdate) ? true : false; 
            
            tmpNeedForceUpdate = socialize();
            needForceUpdate = (needForceUpdate || tmpNeedForceUpdate) ? true : false;
        }
        
        frameCounter = (frameCounter + 1) % 4;
        
        return needForceUpdate; 
    }
    
    /**
     * Ends sitting once the configured time has passed. For example, with avatarSittingTime 20 and
     * a start at 100, it ends at now 120 or later. act() then counts the action.
     */
    private boolean sit() {
        
        boolean needForceUpdate = false;
        if (state == AvatarStateSitting) {
            GameContext gc = GameContext.instance();
            int now = gc.now();
            if (gc.appConstants.avatarSittingTime <= now - timeStateChanged) {
                state = AvatarStateDoneSitting;
                timeStateChanged = now;
            }
        }
        
        return needForceUpdate;
    }
    
    /**
     * Keeps the avatar Happy while eating. When avatarEatingTime has passed it rates the
     * restaurant, collects the dish price and shows the income label, with the dish still set. The
     * chair is redrawn on every check so a seated eater stays up to date.
     */
    private boolean eat() {
        
        boolean needForceUpdate = false;
        if (state == AvatarStateEating) {
            GameContext gc = GameContext.instance();
            emotionState = AvatarEmotionState.Happy;
            int now = gc.now();
            if (gc.appConstants.avatarEatingTime <= now - timeStateChanged) {
                state = AvatarStateDoneEating;
                timeStateChanged = now;
                emotionState = AvatarEmotionState.None;
                rateRestaurant(gc.appConstants.goodRating);
                collectMoney();
                avatarRatingAnimation();
            }
            if (chair != null)
                chair.refreshView();
        }
        
        return needForceUpdate;
    }
    
    private boolean dance() {
        
        boolean needForceUpdate = false;
        if (state == AvatarStateDancing) {
            GameActivity gvc = CallCenter.getGameActivity();
            GameContext gc = GameContext.instance();
            int now = gc.now();
            // For example, with dancingTime 60, dancing ends after 6 units without music or after
            // 60 with music.
            int timeElapsed = now - timeStateChanged;
            if ((!gvc.isPlayingMusic() && dancingTime / 10.0f <= timeElapsed) || 
                 dancingTime <= timeElapsed ) {
                state = AvatarStateDoneDancing;
                timeStateChanged = now;
            }
        }
        
        return needForceUpdate;
    }
    
    private boolean socialize() {
        
        boolean needForceUpdate = false;
        if (state == AvatarStateSocializing) {
        	int now = GameContext.instance().now();
            // Compared with the shared socializingTime, so a companion started at the same now
            // ends on the same tick.
            if (now - timeStateChanged >= socializingTime){
                state = AvatarStateDoneSocializing;
                timeStateChanged = now;
                companionAvatar = null;
            }
        }
        
        return needForceUpdate;
    }
     
    /**
     * Only on the player's own board. The float sum is truncated to an int and clamped. For
     * example, happiness 95 plus rating 10 with maxRating 100 stores 100.
     */
    private void rateRestaurant(float rating) {
        
        if (!GameContext.instance().isCurrentBoardForeign()) {
            
            UserInfo userInfo = GameContext.instance().userInfo;
            int newRating = (int)(userInfo.happiness + rating);
            AppConstants appConstants = GameContext.instance().appConstants;
            if (newRating < appConstants.baseRating)
                userInfo.happiness = appConstants.baseRating;
            else if (newRating > appConstants.maxRating)
                userInfo.happiness = appConstants.maxRating;
            else
                userInfo.happiness = newRating;
            
            CallCenter.getGameActivity().refreshRating();
        }   
    }
    
    private void collectMoney() {
        
        // Foreign boards and avatars without a dish add nothing. Otherwise one unit of the dish's
        // income is added.
        if (!GameContext.instance().isCurrentBoardForeign() && dishOrdered != null) {
            UserInfo userInfo = GameContext.instance().userInfo;
            userInfo.cash += dishOrdered.incomePerUnit();
        }
    }
    
    /**
     * Picks the wall from the avatar's current position: z == 0 means the x wall tile at x, and x
     * == 0 means the z wall tile at z. It does nothing elsewhere or when the avatar has no board.
     */
    private void closeDoor() {
        Board board = associatedBoard();
        if (board != null) {
            Wall wallx = board.getWallx();
            Wall wallz = board.getWallz();
            if (z == 0) {
                wallx.getWallTile((int)x).setOpenDoor(false);
                wallx.refreshView();
                isDoorOpen = false;
            } else if (x == 0) {
                wallz.getWallTile((int)z).setOpenDoor(false);
                wallz.refreshView();
                isDoorOpen = false;
            }
        }
    }
    
    /**
     * Opens the door in the wall the avatar stands on and turns it through that door: 0 or 1 when
     * entering, 2 or 3 when leaving.
     */
    private void openDoorToEnter(boolean entering) {
        Board board = associatedBoard();
        Wall wallx = board.getWallx();
        Wall wallz = board.getWallz();
        if (0 == z) {
            avatarOrientation = entering ? 0 : 2;
            wallx.getWallTile((int)x).setOpenDoor(true);
            wallx.refreshView();
        } else if (0 == x) {
            avatarOrientation =  entering ? 1 : 3;
            wallz.getWallTile((int)z).setOpenDoor(true);
            wallz.refreshView();
        }
        
        isDoorOpen = true;
    }
    
    /**
     * Releases the chair, partner and board tile, schedules a door close if needed, and resets the
     * per-visit counters. It then hides the avatar, redraws it and detaches the view before
     * marking it Out.
     */
    private void leaveRestaurant() {
        
        if (chair != null) {
            chair.setAvatar(null);
            chair.refreshView();
            chair = null;
        }
        
        companionAvatar = null;
        unoccupy();
        
        if (isDoorOpen) {
            setCloseDoorTimer(CLOSE_DOOR_DELAY);
            isDoorOpen = false;
        }
        
        // reset to default values
        lastAction = AvatarActionNone;
        numActionsDone = 0;
        numDrinksDrunk = 0;
        door = null;
        counter = null;
        dishOrdered = null; 
        hide = true;
        // The hidden state is pushed to the view before clearAssociatedView() drops it, so the
        // avatar vanishes from the screen.
        refreshView();
        
        clearAssociatedView();
        
        if (TutorialParser.instance().isUserInTutorial())
            TutorialParser.instance().avatarDoneConsumming();
        
        state = AvatarStateOut;       
        emotionState = AvatarEmotionState.None;
    }
    
    public void reset() {
        
        // An avatar interrupted while eating still pays and rates as if it had finished.
        if (state == AvatarStateEating) {
            rateRestaurant(GameContext.instance().appConstants.goodRating);
            collectMoney();
        }
            
        // Cleared first so leaveRestaurant() schedules no door-close timer during a reset.
        isDoorOpen = false;
        leaveRestaurant();
        
        super.reset();
    }
    
    /**
     * Moves the avatar to a randomly chosen counter other than its current one and reserves a dish
     * there. When findNonEmptyCounter is true, only counters with unreserved dishes are accepted.
     * Otherwise those are preferred but any counter will do.
     */
    private boolean goToRandomCounter(boolean findNonEmptyCounter) {
        
        boolean result = false;
        Board board = associatedBoard();
        List <Cell>counters = board.findCountersForLocation(currentLocation());
        if (counters.size() != 0) {
            
            // prefer non empty counters
        	List<Cell> candidateCounters = new ArrayList<Cell>();
        	Iterator<Cell> itCells = counters.iterator();
        	while (itCells.hasNext()) {
        		Cell candidate = itCells.next();
        		// A counter qualifies when it holds an item and its dish count minus reservations
        		// is positive. For example, state 3 with 2 taken in advance leaves 1 available.
        		if (candidate.secondaryItemId > 0) {
        			int numDishesAvailable = candidate.getState() - candidate.numTakenInAdvance();
        			if (numDishesAvailable > 0)
        				candidateCounters.add(candidate);
        		}
        	}
        	
        	int numCounters = counters.size();
            int numCandidateCounters = candidateCounters.size();
            
            if (findNonEmptyCounter && numCandidateCounters == 0)
            	return false;
            
            if (numCandidateCounters > 0) {
            	counters = candidateCounters;
            	numCounters = numCandidateCounters;
            }
            
            Cell theCounter;
            // With more than one counter, the draw repeats until it differs from the current
            // counter. With one counter, the single draw is kept.
            do {
                
                theCounter = (Cell)counters.get(randomizer.nextInt(numCounters));
            } while (1 < numCounters && theCounter == counter);
            
            // The only reachable counter is the one already in use, so the avatar stays put and
            // the caller keeps waiting.
            if (theCounter == counter)
                return false;
            
            // Replaced before the path is checked, so counter stays set to the new cell even when
            // this call returns false.
            counter = theCounter;

       	
            // get the path to the counter
            Vertex p1 = currentLocation();
            Vertex p2 = Vertex.make(theCounter.x / 120, 0, theCounter.z / 120);
            if (setPath(p1, p2, board.getPathFinder())) {
                
            	if (path.points.size() <= 0) {
            		 // the counter can't be reached...
            		return false;
            	}
            		
            	
            	// The last point is the counter tile itself. Dropping it makes the avatar stop on
            	// the neighbouring tile.
            	path.points.remove(path.points.size() - 1);
            	// A single remaining point means the avatar already stands next to the counter. It
            	// is turned toward the counter and marked as arrived. For example, z 4 with the
            	// counter tile at z 5 gives orientation 0.
            	if (path.points.size() == 1) {
            		// we are at the end of our path, point us to the counter
            		
            		if (z < theCounter.z / 120)
            			avatarOrientation = 0;
            		else if (x < theCounter.x / 120)
            			avatarOrientation = 1;
            		else if (z > theCounter.z / 120)
            			avatarOrientation = 2;
            		else if (x > theCounter.x / 120)
            			avatarOrientation = 3;
            		
            		AvatarDriveStar view = (AvatarDriveStar)associatedView();
                    view.forceAvatarUpdate();
                    
                    reachedDestination = true;
            	} else
            		reachedDestination = false;
            	
            	if (1 <= path.points.size()) {
            		
                	// p2 is reused as the destination and set to the last remaining path point,
                	// with its y value as z.
                	PathFinder.PathPoint point = path.get(path.points.size() - 1);
                	p2.x = point.x;
                	p2.z = point.y;
                	
                	destination = p2;
                	
                	result = true;
                	
                	// Reserves one dish so other avatars see it as taken. orderFood() or
                	// setCounter() releases it.
                	theCounter.changeNumTakenInAdvance(1);
                	subtractedCounterFoodInAdvance = true;
            	}
            }
        }
        
        return result;
    }
     
    /**
     * An avatar that is not Unhappy shows a floating label with its dish's income at its tile. An
     * Unhappy one instead lowers the rating by noFoodRating.
     */
    private void avatarRatingAnimation() {
        if (AvatarEmotionState.Unhappy != emotionState) {
            
            if (dishOrdered != null) {
                GameActivity ga = CallCenter.getGameActivity();
                ga.showAnimatedLabel(dishOrdered.incomePerUnit(), 0L, 0L, 0L, currentLocation());
            }
        } else {
            rateRestaurant(GameContext.instance().appConstants.noFoodRating);
        }
    }
    
    /**
     * Schedules closeDoor() on the game loop after delaySec. closeDoor() uses the avatar's x and z
     * at the moment the timer runs, not at scheduling.
     */
    private void setCloseDoorTimer(float delaySec){
        
        isDoorOpen = false;
        
        String timerName = "AvatarCloseDoorTimer";
        Runnable task = new Runnable(){
            public void run(){
                closeDoor();
            }
        };
        
        GameLoopTimerSelector timer = new GameLoopTimerSelector(timerName, task, delaySec, 0, true);
        GameController gameController = GameController.instance();
        gameController.addGameLoopTimerSelector(timer, true);
    }
    
    /**
     * Returns the frame list for the current state and avatarOrientation, or null for Out or for a
     * chair rotation with no texture. Sitting sets avatarOrientation to the chair's rotation as a
     * side effect. Dancing uses stand frames while no music plays.
     */
    public List<String> getTextures() {
        
        List<String> list = null;
        Map<String, List<String>> actionDictionary = null;
        int curState = state;
        
        if (AvatarStateIsHost == curState) {
            if (hostAvatarActionDictionary == null)
                hostAvatarActionDictionary = createTexturesDictionaryForHostAvatar();
            
            GameContext gc = GameContext.instance();
            String genderAvatarExpanded = gc.userInfo.avatar;
            if (gc.isCurrentBoardForeign())
                genderAvatarExpanded = gc.foreignProfileInfo.avatar;
            
            /*
             * the male textures are used when the avatar string
             * occurs in the male gender attribute
             */
            final String givenString = "\"gender\":\"male\"";
            // Male textures are used when the profile's avatar string occurs inside the literal
            // text, otherwise female ones.
            int firstIndex = givenString.indexOf(genderAvatarExpanded);
            if (-1 != firstIndex)
                actionDictionary = hostAvatarActionDictionary.get("male");
            else
                actionDictionary = hostAvatarActionDictionary.get("female");
            
        } else if (AvatarStateSitting == curState || AvatarStateDoneSitting == curState) {
            
            int chairOrientation = 0;
            if (chair != null && chair.getItem().isRotatable())
                chairOrientation = chair.getItem().getRotation();
            
            // A rotation past the rotation strings has no textures, so the method returns null
            // before indexing.
            if (chairOrientation >= Item.ROTATION_STRINGS.length)
                return list;
            
            actionDictionary = texturesDictionary.get("sit");
            avatarOrientation = chairOrientation;
            
        } else if (AvatarStateDancing == curState || AvatarStateDoneDancing == curState) { 
            
            GameActivity gvc= CallCenter.getGameActivity();
            if (gvc.isPlayingMusic()) 
                actionDictionary = texturesDictionary.get("dance");
            else
                actionDictionary = texturesDictionary.get("stand");
            
        } else if (AvatarStateEating == curState || AvatarStateDoneEating == curState) {
            
            actionDictionary = texturesDictionary.get("eat");
        
        } else if (AvatarStateSocializing == curState || AvatarStateDoneSocializing == curState) {
            
            actionDictionary = texturesDictionary.get("social");
            
        } else if (walking()) {
            
            actionDictionary = texturesDictionary.get("walk");
        } else if (AvatarStateOut != curState) {
            
            actionDictionary = texturesDictionary.get("stand");
        } 
        
        if (actionDictionary != null){
            // Orientations 0 and 1 both use ROTATION_STRINGS[1], and 2 and 3 both use
            // ROTATION_STRINGS[2]. For example, orientation 3 shows the same frames as 2.
            switch(avatarOrientation){
                case 0:     
                    list = actionDictionary.get(Item.ROTATION_STRINGS[1]); break;
                case 3:     
                    list = actionDictionary.get(Item.ROTATION_STRINGS[2]); break;
                default:
                    list = actionDictionary.get(Item.ROTATION_STRINGS[avatarOrientation]);
            }
        }
        
        return list;
    }
    
    public DriveStar driveStarInstanceForThisModel() {
        return new AvatarDriveStar(this);
    }
    
    /**
     * Only the five WalkingTo/WalkingFor/WalkingOut states count. These decide whether act()
     * claims the destination tile and whether walk textures are shown.
     */
    public boolean walking() {
        
        boolean result = true;
        switch(state) {
            case AvatarStateWalkingOut:
            case AvatarStateWalkingForSitting:
            case AvatarStateWalkingForSocializing:
            case AvatarStateWalkingForDancing:
            case AvatarStateWalkingToCounter:
                break;
            
            default:
                result = false;
                break;
        }
        
        return result;
    }
    
    public boolean isActive() {
        return state != AvatarStateOut;
    }
    
    /**
     * Returns baseTime plus or minus k times variationSize, with k from 0 to numVariation - 1. For
     * example, base 30, numVariation 3 and size 5 give a value from 20 to 40 in steps of 5.
     * numVariation must be positive or nextInt throws.
     */
    private float calculateRandomActionTime(float baseTime, int numVariation, float variationSize) {
        
        final float sign = (randomizer.nextInt(2) == 0 ? 1.f : -1.f);
        return baseTime + (sign * randomizer.nextInt(numVariation) * variationSize);
    }
    
    /**
     * Chooses the next activity. The avatar leaves when no actions remain and goes to a counter
     * when the remaining actions only just cover the drinks it still needs. Otherwise it picks a
     * weighted random activity other than the last one, and skips the counter once maxAvatarDrinks
     * is reached.
     */
    private int nextAvatarState() {
        
        if (null == lastActionToAvailableActionsMap) {
            
            lastActionToAvailableActionsMap = new HashMap<Integer, Integer>();
            lastActionToAvailableActionsMap.put(AvatarActionEat, 0);
            lastActionToAvailableActionsMap.put(AvatarActionSit, 1);
            lastActionToAvailableActionsMap.put(AvatarActionDance, 2);
            lastActionToAvailableActionsMap.put(AvatarActionSocialize, 3); 
        }
        
        int nextState;
        GameContext gc = GameContext.instance();
        AppConstants appConstants = gc.appConstants;
        final int numActionsLeft = appConstants.maxAvatarActions - numActionsDone;
        if (numActionsLeft <= 0) {
            
            // avatar is done with his actions
            nextState = AvatarStateLeaving;
        } else {
            
            final int numAvatarMustDrink = appConstants.minAvatarDrinks - numDrinksDrunk;
            // For example, maxAvatarActions 4 with 3 done and minAvatarDrinks 1 with 0 drunk
            // leaves 1 action and 1 required drink, so it must drink now.
            if (numActionsLeft <= numAvatarMustDrink) {
                
                // avatar must drink now
                nextState = AvatarStateWaitingForCounter;
                
            } else {
                
                // the next state should not repeat the state of the last action
	            int lastState = AvatarStateFresh;
                Integer newAction = lastActionToAvailableActionsMap.get(lastAction);
	            if (null != newAction)
	                lastState = availableStates[newAction];
                int maxAvatarDrinks = gc.appConstants.maxAvatarDrinks;
                
                // we can choose a random action to do
	            do {
	            	int randomIndex = getRandomAvatarState();
	                nextState = availableStates[randomIndex];
	            } while (nextState == lastState || 
	                    (nextState == AvatarStateWaitingForCounter && numDrinksDrunk >= maxAvatarDrinks));
            }
        }
        
        return nextState;
    }

    /**
     * Returns an availableStates index drawn with the configured weights, in the order eat, sit,
     * dance, socialize. For example, weights 2, 1, 3 and 4 become running totals 2, 3, 6 and 10. A
     * draw of 7 gives index 3, 4 gives 2, and 1 gives 0. The weights must sum to more than zero.
     */
    private int getRandomAvatarState() {
    	
    	int chosenIndex = 0;
    	AppConstants appConstants = GameContext.instance().appConstants;
    	final int[] avatarFrequencies = new int [] {
                appConstants.avatarActionEatFrequency,
                appConstants.avatarActionSitFrequency,
                appConstants.avatarActionDanceFrequency,
                appConstants.avatarActionSocializeFrequency };

    	// turn this into tiled frequencies, from lower value to higher
        final int numFreqs = 4;
        int freqSum = avatarFrequencies[0];
        int freqIndex;
        for (freqIndex = 1; freqIndex < numFreqs; ++freqIndex) {
        	freqSum += avatarFrequencies[freqIndex];
        	avatarFrequencies[freqIndex] = freqSum;
        }
        
        final int chosen = randomizer.nextInt(freqSum);
        
        // scan backwards and see what index this lands at...
        for (freqIndex = numFreqs - 2; freqIndex >= 0; --freqIndex) {
        	// Scanning down from the third total, the first total not above the draw marks the
        	// bucket below the chosen one.
        	if (avatarFrequencies[freqIndex] <= chosen) {
        		chosenIndex = freqIndex + 1;
        		break;
        	}
        }
        
        return chosenIndex;
    }
    
    /**
     * Marks the given tile as taken by this avatar, releasing the previously taken one.
     */
    public void occupyLocation(int x, int z) {
        
        // Releasing first keeps at most one board tile claimed per avatar.
        unoccupy();
        
        avatarTookUpSpaceOnBoard = true;
        pointTakenOnBoard = Vertex.make(x, 0, z);
        Board board = associatedBoard();
        board.setBoardTakenByAvatar(true, (int)pointTakenOnBoard.x, (int)pointTakenOnBoard.z);
    }
    
    private void unoccupy() {
        
        // Checking the flag first means pointTakenOnBoard is read only after occupyLocation() has
        // set it, and a repeated call does nothing.
        if (avatarTookUpSpaceOnBoard) {
            
            avatarTookUpSpaceOnBoard = false;
            Board board = associatedBoard();
            board.setBoardTakenByAvatar(false, (int)pointTakenOnBoard.x, (int)pointTakenOnBoard.z);
        }
    }
    
    public void occupyCurrentLocation() {
        occupyLocation((int)x, (int)z);
    }
    
    public int state() {
        return state;
    }
    /**
     * Sets the code only. timeStateChanged, the view and occupancy are left to the caller, as
     * act() does for a companion.
     */
    public void setState(int s) {
        state = s;
    }

    public void setDestination(Vertex dest) {
        destination = Vertex.make(dest);
    }
    public Vertex destination() {
        return destination;
    }

    public void setChair(Cell c) {
        chair = c;
    }
    public Cell chair() {
        return chair;
    }
    
    /**
     * Switching counters gives back any dish reserved on the old one and sets the flag, so the
     * next orderFood() decrements numTakenInAdvance on the new counter. Passing the current
     * counter does nothing.
     */
    public void setCounter(Cell c) {
    	if (c != counter) {
    		
    		if (counter != null && subtractedCounterFoodInAdvance)
    			counter.changeNumTakenInAdvance(-1);
    		
    		subtractedCounterFoodInAdvance = true;
    		counter = c;
    	}
    }
    public Cell counter() {
        return counter;
    }
    
    public void setCompanionAvatar(Avatar a) {
        companionAvatar = a;
    }
    public Avatar companionAvatar() {
        return companionAvatar;
    }
    
    public void setDishOrdered(Item i) {
        dishOrdered = i;
    }
    public Item dishOrdered() {
        return dishOrdered;
    }
    
    public void setInstantDanceAvatar(boolean instant) {
        instantDanceAvatar = instant;
    }
    public boolean instantDanceAvatar() {
        return instantDanceAvatar;
    }
    
    public void setTimeStateChanged(int timeChanged) {
        timeStateChanged = timeChanged;
    }
    public int timeStateChanged() {
        return timeStateChanged;
    }
    
    public void setSocializingTime(float time) {
        socializingTime = time;
    }
    public float socilizaingTime() {
        return socializingTime;
    }
    
}
