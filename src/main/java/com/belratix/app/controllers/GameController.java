/*
 * Extends the base game controller with the club's game rules: refreshing and tearing down board
 * views, spawning customer and host avatars, running an offline cash simulation, driving the music
 * meter, and mapping music genres to tracks. A single instance reached through instance() is
 * driven from outside by login, board switches, state flushes, resume and two repeating game-loop
 * selectors that call addAvatarToWorld and handleMeter. processLoginResponse and
 * checkSimulationState both call runFastSimulation for the time since
 * GameContext.lastSimulationTime or the saved logoff time, then move lastSimulationTime to now so
 * the same span is not paid twice. cachedUserRating is set at login and compared on each flush to
 * decide whether to emit happiness and logoff-time change events. knownAvatars and
 * instantDanceAvatars are reusable pools that resetAvatars resets on every board switch without
 * emptying them.
 */
package com.belratix.app.controllers;

import android.content.SharedPreferences;
import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.Avatar;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.app.view.WelcomeBackView;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.GameActivityBase;
import com.belratix.dolphin.controllers.GameControllerBase;
import com.belratix.dolphin.controllers.MusicController;
import com.belratix.dolphin.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.PathFinder;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.DjSet;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.model.Wall;

import java.util.LinkedList;
import java.util.List;

/**
 * The game-loop selectors registered in setupGameLoopTimer call back through instance(), so they
 * act on whatever object the static field holds rather than on the one that registered them.
 */
public class GameController extends GameControllerBase {

    /**
     * Preferences key for the board's music genre as an int; loadGenreMusicFromDisk falls back to
     * 0 (pop) when it is absent.
     */
    private static final String kUserDefaultsGenreKey = "nightclub_genre";

    /**
     * Created lazily by instance() on the first call and reused after that.
     */
    protected static GameController instance = null;

    protected static final int AVATAR_STEP_FREQUENCY = 33;

    /**
     * GameContext.now() value of the last customer spawn. -1 means unset, and the first spawn pass
     * replaces it with now, so the first customer waits a full interval. It is static and not
     * touched by resetAvatars, so the interval carries across board switches.
     */
    private static int lastAvatarEntrance = -1;
    /**
     * Static, so the avatar randomizer is seeded at most once for the lifetime of the class, not
     * once per board.
     */
    private static boolean seedInitialized = false;

    /**
     * Happiness value as last reported or clamped at login; a difference from userInfo.happiness
     * forces change events in flushPendingStateChanges.
     */
    protected int cachedUserRating;
    /**
     * Written only by handleMeter and read through animateFloor(): true off the home board or
     * while the meter has time left, false once the smooth meter is empty outside the tutorial.
     */
    protected boolean animateFloor;

    /**
     * Customers and the placed host for the current board. Inactive entries are reused before new
     * ones are made, and the list's size, host included, is capped by maxAvatars.
     */
    protected List<Avatar> knownAvatars;
    /**
     * Separate pool for addInstantDanceAvatar, reused the same way but without a size cap.
     */
    protected List<Avatar> instantDanceAvatars;

    public static GameController instance() {
        if (instance == null) {
            instance = new GameController();
        }
        return instance;
    }

    /**
     * Configures DriveEngine.currentScene directly, so that scene must already exist when
     * instance() is first called.
     */
    protected GameController() {
        // Scene viewport and camera setup
        DriveEngine.currentScene.setFovD(1.f);
        DriveEngine.currentScene.drawBorder = false;
        DriveEngine.currentScene.setZoom(200.f);
        DriveEngine.currentScene.setAnimateToZoom(200.f);
        DriveEngine.currentScene.setMaxBoundsModifier(11.f);
        DriveEngine.currentScene.setMinBoundsModifier(15.f);

        knownAvatars = new LinkedList<Avatar>();
        instantDanceAvatars = new LinkedList<Avatar>();
    }

    @Override
    public void addBoardToWorld(Board newBoard) {
        super.addBoardToWorld(newBoard);

        newBoard.getGround().refreshView();
        newBoard.getWallx().refreshView();
        newBoard.getWallz().refreshView();
        newBoard.getLand().refreshView();
        newBoard.lightShow().refreshView();

        // Refresh views of cells with item id 2.
        List<Cell> cells = newBoard.getCells();
        for (Cell cell : cells) {
            if (cell.itemId == Item.ITEM_ID_CLEARED) {
                cell.refreshView();
            }
        }
    }

    @Override
    public void removeBoardFromWorld(final Board board) {
        super.removeBoardFromWorld(board);

        final Board removedBoard = board;
        AppBase.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                removedBoard.getGround().clearAssociatedView();
                removedBoard.getWallx().clearAssociatedView();
                removedBoard.getWallz().clearAssociatedView();
                removedBoard.getLand().clearAssociatedView();
                removedBoard.lightShow().clearAssociatedView();
            }
        });
    }

    @Override
    public void switchToNewBoard(Board newBoard, boolean saveCamera) {
        // Done before the base switch so old avatars are reset and the host flag cleared, which
        // lets addAvatarToWorld place a new host on the incoming board.
        resetAvatars();

        super.switchToNewBoard(newBoard, saveCamera);

        // We now have our board, so resume the music
        GameActivity ga = CallCenter.getGameActivity();
        ga.resumeMusic();

        // Runs after the base switch, so these BoardManager passes act on the new board.
        BoardManager.instance().processWateredTilesHiddenByDecoration();

        if (ga.isMarketTabMode()) {
            BoardManager.instance().removeDanceTileCellsFromBoard();
        }
    }

    @Override
    public void processLoginResponse(StormHashMap callResult) {
        super.processLoginResponse(callResult);

        // Run the simulation for the time since the user logged off
        int loggedOffTime;

        StormHashMap savedState = GameContext.instance().userInfo.savedState;
        if (savedState == null) {
            loggedOffTime = 0;
        }
        else {
            loggedOffTime = savedState.getInt("loggedOffTime");
        }

        if (loggedOffTime != 0) {
            int timeElapsed = GameContext.instance().now() - loggedOffTime;
            // A zero or negative span, such as a clock that went backwards, runs no simulation.
            if (timeElapsed > 0) {
                runFastSimulation(timeElapsed);
                // Refresh this time after computing the cash earned since loggedOffTime
                GameContext.instance().lastSimulationTime = GameContext.instance().now();
            }
        }

        // This tracks when happiness changes (so we create a change
        // event for it when flushing state).
        cachedUserRating = GameContext.instance().userInfo.happiness;
        // Limit rating to min and max
        if (cachedUserRating < GameContext.instance().appConstants.baseRating) {
            // Example: baseRating 10, maxRating 100, happiness 5 gives cachedUserRating 10. The
            // raw happiness then differs from the cache, so the first flush emits change events.
            cachedUserRating = GameContext.instance().appConstants.baseRating;
        }
        else if (cachedUserRating > GameContext.instance().appConstants.maxRating) {
            cachedUserRating = GameContext.instance().appConstants.maxRating;
        }
    }

    @Override
    public void flushPendingStateChanges() {
        saveGenreMusicToDisk();

        super.flushPendingStateChanges();

        GameContext gc = GameContext.instance();

        int oldCount = gc.getNumberOfChangeEvents();

        // We also check to flush boardUpgrade changes as well.
        BoardManager.instance().flushCachedQuantityChanges();

        int newCount = gc.getNumberOfChangeEvents();

        if (oldCount!=newCount  || (gc.userInfo!=null && gc.userInfo.happiness!=cachedUserRating)) {
            // Updating the cache stops the same happiness value from being sent again on later
            // flushes unless the event count changes.
            cachedUserRating = gc.userInfo.happiness;

            int now = GameContext.instance().now();

            // Force a change event for "happiness" on the user info.
            // Also force a change event for savedState.loggedOffTime.
            ChangeEvent.UserInfo ui = new ChangeEvent.UserInfo();
            ui.setting = "happiness";
            ui.value = String.valueOf(GameContext.instance().userInfo.happiness);
            // Both events share one now value. The loggedOffTime written here is what
            // processLoginResponse reads at the next login to size the offline simulation.
            ui.time = now;
            GameContext.instance().addChangeEvent(ui);

            ChangeEvent.UserInfo ui2 = new ChangeEvent.UserInfo();
            ui2.setting = "savedState.loggedOffTime";
            ui2.value = String.valueOf(now);
            ui2.time = now;
            GameContext.instance().addChangeEvent(ui2);
        }
    }

    @Override
    public void updateGameState(double secondsPassed) {
        super.updateGameState(secondsPassed);

        // The light show is advanced after the base update, with the elapsed seconds narrowed to
        // float.
        Board.currentBoard().lightShow().updateLightShow((float)secondsPassed);
    }

    @Override
    public void setupGameLoopTimer() {
        // Registers two repeating selectors after the base ones: customer spawning and the meter
        // handler, each calling through instance().
        super.setupGameLoopTimer();

        // Avatar add
        this.addGameLoopTimerSelector(GameLoopTimerSelector.timerSelector("GameController.addAvatarToWorld()",
                new Runnable() {
                    public void run() {
                        GameController.instance().addAvatarToWorld();
                    }
                },
                1.0,
                1.0,
                true));

        // Musical meter logic
        this.addGameLoopTimerSelector(GameLoopTimerSelector.timerSelector("GameController.handleMeter()",
                new Runnable() {
                    public void run() {
                        GameController.instance().handleMeter();
                    }
                },
                0.0,
                0.5,
                true));
    }

    protected void addAvatarToWorld() {
        // While the tutorial forbids avatars, nothing happens, including the lastSimulationTime
        // refresh below.
        if (!TutorialParser.instance().avatarsAllowed()) {
            return;
        }

        int now = GameContext.instance().now();

        // Keep the last simulation time current while the game is running on the home board
        if (!GameContext.instance().isCurrentBoardForeign() && !isGameStopped() && !isScreenOff()) {
            // Keeping lastSimulationTime near now while the home board is live means
            // checkSimulationState's 30-unit threshold only counts time when this timer was not
            // advancing it: stopped game, screen off or a foreign board.
            GameContext.instance().lastSimulationTime = now;
        }

        // Seed the avatar randomizer once
        if (!seedInitialized) {
            // The multiply is done in long, so a large now cannot overflow int before seeding.
            Avatar.seedRandomizer(now * 17L);
            seedInitialized = true;
        }

        GameActivity ga = CallCenter.getGameActivity();

        // The host is placed once per board; addHostAvatar sets hostAvatarAdded and resetAvatars
        // clears it.
        if (!hostAvatarAdded && !ga.isMarketTabMode()) {
            // On the call that places the host, no customer is spawned. In market tab mode the
            // host is skipped and customers can spawn at once.
            addHostAvatar();
        }
        else if (ga.mode == 0 || 3 == ga.mode || 12 == ga.mode) {

            // The first pass only records the time; with a positive frequency, timeToNextAvatar
            // then equals the full interval, so nothing spawns yet.
            if (lastAvatarEntrance < 0) {
                lastAvatarEntrance = GameContext.instance().now();
            }

            // Avatar time frequency
            AppConstants ac = GameContext.instance().appConstants;
            float baseAvatarFrequency = ac.avatarFrequency;
            float maxAvatarFrequency = ac.maxAvatarFrequency;
            float baseRating = ac.baseRating;
            float maxRating = ac.maxRating;
            float rating = baseRating;
            // In the tutorial the rating stays at baseRating, giving the slowest spawn interval.
            if (!TutorialParser.instance().isUserInTutorial()) {
                if(GameContext.instance().isCurrentBoardForeign())
                {
                    rating = GameContext.instance().foreignProfileInfo.rating;
                }
                else
                {
                    rating = GameContext.instance().userInfo.happiness;
                }
            }

            // Linear interpolation from avatarFrequency at baseRating toward maxAvatarFrequency at
            // maxRating. Example: 10 and 2 seconds, ratings 0..100, rating 50 gives 10 - 8 * 50 /
            // 100 = 6.
            float currentAvatarFrequency = baseAvatarFrequency - (baseAvatarFrequency - maxAvatarFrequency) * (rating - baseRating) / (maxRating  - baseRating);

            // Limit frequency to min and max
            if (currentAvatarFrequency < maxAvatarFrequency) {
                currentAvatarFrequency = maxAvatarFrequency;
            }
            else if (currentAvatarFrequency > baseAvatarFrequency) {
                currentAvatarFrequency = baseAvatarFrequency;
            }

            // Example: interval 6 and 7 elapsed since the last entrance give -1, so a customer is
            // due.
            float timeToNextAvatar = currentAvatarFrequency - (float)(now - lastAvatarEntrance);

            // Once the interval has elapsed, we can add another avatar
            if (!(timeToNextAvatar > 0)) {
                // Reset before the cap check, so a spawn blocked by maxAvatars still restarts the
                // full interval.
                lastAvatarEntrance = now;

                Avatar nextCustomer = null;

                // Reuse any available customers that might be around
                for (Avatar avatar : knownAvatars) {
                    if (!avatar.isActive()) {
                        nextCustomer = avatar;
                        break;
                    }
                }

                // If we don't have a customer, make one if we haven't reached our max limit
                if (nextCustomer == null) {
                    // The cap counts every pooled avatar, including the host and inactive ones
                    // that could not be reused.
                    if (ac.maxAvatars <= knownAvatars.size()) {
                        return;
                    }

                    nextCustomer = new Avatar();
                    nextCustomer.hide = true;

                    knownAvatars.add(nextCustomer);
                }

                // Reused and new customers are configured the same way: bound to the current
                // board, given a random type, put in state 1 and refreshed while hidden.
                nextCustomer.setAssociatedBoard(Board.currentBoard());
                nextCustomer.randomizeType();
                nextCustomer.setState(1);
                nextCustomer.hide = true;
                nextCustomer.refreshView();
            }
        }
    }

    /**
     * Placement needs both a usable door and a DJ cell; otherwise no host is created.
     * hostAvatarAdded is set even when placement fails, so no retry happens until resetAvatars
     * clears it.
     */
    protected void addHostAvatar() {
        // Find an available door
        Board board = Board.currentBoard();
        Wall.RestaurantDoor door = board.findFirstUsableDoor();
        if (door != null) {
            Cell djSetCell = board.currentDjCell();

            if (djSetCell != null) {
                Avatar hostAvatar = new Avatar();
                hostAvatar.setAssociatedBoard(board);
                hostAvatar.setState(9);
                hostAvatar.setLocationToFaceCell(djSetCell);

                // Check to make sure we are on valid tile
                Vertex point = Vertex.make(hostAvatar.x, 0, hostAvatar.z);
                hostAvatar.hide = true;
                if (board.isOnBoard(point, null)
                    && !board.isOnLeftEdgeOfBoard(point) && !board.isOnRightEdgeOfBoard(point)
                    && !board.isBoardTakenByCell((int)point.x, (int)point.z)) {
                    // Only a host on a free, non-edge tile is shown, occupies its tile and joins
                    // knownAvatars. A rejected host is still refreshed, but hidden, and is not
                    // pooled.
                    hostAvatar.hide = false;
                    hostAvatar.occupyCurrentLocation();
                    knownAvatars.add(hostAvatar);
                }

                hostAvatar.refreshView();
            }
        }

        hostAvatarAdded = true;
    }

    /**
     * Puts a dancing customer at the given floor position facing orientation 0. It reuses the
     * first inactive pooled avatar or makes a new one, with no limit on the pool's size.
     */
    public void addInstantDanceAvatar(float x, float z) {
        boolean addToAvatar = false;

        Avatar nextCustomer = null;

        // Reuse any available customers that might be around
        for (Avatar avatar : instantDanceAvatars ) {
            if (!avatar.isActive()) {
                nextCustomer = avatar;
                break;
            }
        }

        // If we don't have a customer, make one
        if (nextCustomer == null) {
            addToAvatar = true;
            nextCustomer = new Avatar();
            nextCustomer.hide = true;
        }

        nextCustomer.setAssociatedBoard(Board.currentBoard());
        nextCustomer.setState(1);
        nextCustomer.randomizeType();

        nextCustomer.setInstantDanceAvatar(true);
        nextCustomer.x = x;
        nextCustomer.z = z;
        nextCustomer.avatarOrientation = 0;

        // Only a newly made avatar is appended, and only after it is fully configured.
        if (addToAvatar) {
            instantDanceAvatars.add(nextCustomer);
        }

        nextCustomer.refreshView();
    }

    @Override
    public void resetAvatars() {
        for (Avatar avatar : knownAvatars) {
            avatar.reset();
        }

        hostAvatarAdded = false;

        for (Avatar avatar : instantDanceAvatars) {
            avatar.reset();
        }
    }

    // Returns the cash pending from avatars in state 5 that have ordered a dish
    public int pendingAvatarCash() {

        // Each qualifying avatar adds one unit of its dish's incomePerUnit.
        int pendingCash = 0;

        for (Avatar avatar : knownAvatars) {
            if (5 == avatar.state() && avatar.dishOrdered() != null) {
                pendingCash += avatar.dishOrdered().incomePerUnit();
            }
        }

        return pendingCash;
    }

    public void checkSimulationState() {
        if (AppConfig.INFO_LOGGING)
            Log.d(AppConfig.LOG_TAG, "GameController.checkSimulationState() - now = " + GameContext.instance().now() + ", lastSimulationTime = " + GameContext.instance().lastSimulationTime);
        // A lastSimulationTime of 0 means no baseline has been recorded yet, so no catch-up runs.
        if (GameContext.instance().lastSimulationTime != 0) {
            // Catch-up runs only for gaps of 30 or more in now() units. Example: last 1000 and now
            // 1045 run runFastSimulation(45) and move the baseline to 1045. The header is
            // refreshed either way.
            if ( GameContext.instance().now() - GameContext.instance().lastSimulationTime >= 30) {
                int timeElapsed = GameContext.instance().now() - GameContext.instance().lastSimulationTime;
                runFastSimulation(timeElapsed);
                // Refresh this time after computing the cash earned
                GameContext.instance().lastSimulationTime = GameContext.instance().now();
            }
        }

        GameActivity gameActivity = CallCenter.getGameActivity();
        gameActivity.refreshHeader();
    }

    /**
     * Returns the number of points on a path-finder route between two tiles, or 0 when none is
     * found. Endpoint coordinates are truncated to ints.
     */
    protected int lengthOfPath(Vertex point1, Vertex point2) {
        int length = 0;

        PathFinder pathfinder = Board.currentBoard().getPathFinder();

        boolean oldSolid1 = pathfinder.getMap((int)point1.x, (int)point1.z);
        boolean oldSolid2 = pathfinder.getMap((int)point2.x, (int)point2.z);

        // Hack, set both start and end vertices to be non-solid.
        pathfinder.setMap((int)point1.x, (int)point1.z, false);
        pathfinder.setMap((int)point2.x, (int)point2.z, false);

        PathFinder.Path path = new PathFinder.Path();
        if (pathfinder.findPath((int)point1.x, (int)point1.z, (int)point2.x, (int)point2.z, path)) {
            length= path.points.size();
        }

        // Restore map cells.
        pathfinder.setMap((int)point1.x, (int)point1.z, oldSolid1);
        pathfinder.setMap((int)point2.x, (int)point2.z, oldSolid2);

        return length;
    }

    /**
     * Estimates customers served over timeElapsed from average walking distance, chair count,
     * spawn rate and the avatar cap. It then takes that many units from counter stock, credits
     * their income to the user's cash and shows a welcome-back view. Nothing happens when it is
     * disabled in config or during the tutorial.
     */
    public void runFastSimulation(int timeElapsed) {
        if (AppConfig.INFO_LOGGING)
            Log.d(AppConfig.LOG_TAG, "GameController.runFastSimulation(" + timeElapsed + ")");

        AppConstants ac = GameContext.instance().appConstants;
        if (ac.fastSimulationDisabled || TutorialParser.instance().isUserInTutorial()) {
            return;
        }

        Board board = Board.currentBoard();

        // Calculate average path length pre-seating of each avatar. From each door we compute
        // the distance to every counter near it, and from each one of those counters the distance
        // to each chair for that door. Then, we average over all those distances.

        // Refresh path-finding info when the board has no doors
        if(board.doorCount() == 0)
            board.refreshPathFindingInfo();

        // How many chairs in the board.
        int availableChairs = board.numberOfChairs();

        // If no counters, then 0 profit.
        List<Cell> counters = BoardManager.instance().nonEmptyCounters();
        // With no stocked counters there is nothing to sell, so no cash is earned.
        if (counters.size() > 0) {
            // Getting average path lengths.
            float totalDistanceToTable = 0;
            float numTablesWithChairsForDoors = 0;

            for (Wall.RestaurantDoor door : board.doors()) {
                Vertex doorLocation = board.getDoorLocation(door);

                // Ignore doors where a cell is blocking direct access!
                if (board.isBoardTakenByCell((int)doorLocation.x, (int)doorLocation.z)) {
                    continue;
                }

                List<Cell> countersNearDoor = board.findCountersForLocation(doorLocation);

                List<Cell> chairsForDoor = board.chairsForDoor(door);

                for (Cell counter : countersNearDoor) {
                    Vertex counterLocation = counter.getPoint();

                    // Path length from door to location at counter.
                    float distanceToCounter = lengthOfPath(doorLocation, counterLocation);

                    for (Cell chair : chairsForDoor) {
                        Vertex chairLocation = chair.getPoint();

                        // Path length from location at counter to chair.
                        float distanceToTable = lengthOfPath(counterLocation, chairLocation);

                        // Each (door, counter, chair) triple adds one sample. Example: one door,
                        // two nearby counters and three chairs give six samples.
                        totalDistanceToTable += distanceToCounter + distanceToTable;
                        numTablesWithChairsForDoors += 1;
                    }
                }
            }

            // With no samples, such as no chairs for any open door, nothing is earned.
            if (numTablesWithChairsForDoors > 0) {
                float avgDistanceToTable = totalDistanceToTable / numTablesWithChairsForDoors;

                // Simulate it.
                AppConstants appConstants = GameContext.instance().appConstants;
                float baseAvatarFrequency = appConstants.avatarFrequency;
                float maxAvatarFrequency = appConstants.maxAvatarFrequency;
                float baseRating = appConstants.baseRating;
                float maxRating = appConstants.maxRating;
                float rating = GameContext.instance().userInfo.happiness;
                float maxAvatars = appConstants.maxAvatars;
                // Avoid division by zero.
                if (maxRating == baseRating) {
                    maxRating += 1;
                }
                // Same interpolation as the live spawn interval, but without the clamp.
                float avatarSpawnRate = baseAvatarFrequency - (baseAvatarFrequency - maxAvatarFrequency) * (rating - baseRating) / (maxRating  - baseRating);
                int avatarEatingTime = appConstants.avatarEatingTime;
                int avatarWaitTime = appConstants.maxAvatarWaitTime;

                // So, we assume avgDistanceToTable / (Avatar Step Size * Avatar Step Frequency) time to get to the
                // table, and add the time for waiting for food and eating.

                float avatarAverageTimeInRestaurantUntilDoneEating = avatarWaitTime + avgDistanceToTable / (appConstants.avatarStepSize * appConstants.avatarStepFrequency) + avatarEatingTime;
                // The total time counts the walk twice, in and out. Example: wait 20, average
                // distance 12, step size 0.5, step frequency 4 give a walk of 6; with eating time
                // 30 this is 56 until done eating and 62 in total.
                float avatarAverageTotalTimeInRestaurant = avatarWaitTime + 2 * (avgDistanceToTable / (appConstants.avatarStepSize * appConstants.avatarStepFrequency)) + avatarEatingTime;

                // Zero or negative times and rates are raised to 1 so the divisions below stay
                // positive and finite.
                if (avatarAverageTimeInRestaurantUntilDoneEating <= 0) {
                    avatarAverageTimeInRestaurantUntilDoneEating = 1;
                }
                if (avatarAverageTotalTimeInRestaurant <= 0) {
                    avatarAverageTotalTimeInRestaurant = 1;
                }
                if (avatarSpawnRate <= 0) {
                    avatarSpawnRate = 1;
                }

                // People served by Chair
                int cashFromChair = (int)(timeElapsed / avatarAverageTimeInRestaurantUntilDoneEating * availableChairs);
                // People served by spawn rate
                int cashFromSpawnRate = (int)(timeElapsed / avatarSpawnRate);
                // People served by max avatars
                int cashFromMaxAvatars = (int)(timeElapsed / avatarAverageTotalTimeInRestaurant * maxAvatars);

                int peopleServed = Math.min(cashFromSpawnRate, cashFromChair);
                peopleServed = Math.min(peopleServed, cashFromMaxAvatars);

                peopleServed *= appConstants.fastSimulationMultiplier;

                // Now, let us compute how much each person paid.

                int cashEarned = 0;
                // Integer split: 257 over 3 counters gives 85 each, and the remainder of 2 is
                // dropped. A counter with only 40 in stock sells 40 and adds 45 to carryOver.
                int amtEaten = peopleServed / counters.size();
                int carryOver = 0;
                for (Cell counter : counters) {
                    int eaten = Math.min(amtEaten, counter.getState());
                    carryOver += amtEaten - eaten;
                    cashEarned += eaten * counter.getSecondaryItem().incomePerUnit();
                    BoardManager.instance().updateCounter(counter, counter.getState() - eaten);
                }

                // Spread the remainder over the other counters
                for (int i = 0; i < counters.size() && carryOver > 0; ++i) {
                    Cell counter = counters.get(i);
                    int eaten = Math.min(carryOver, counter.getState());
                    carryOver -= eaten;
                    cashEarned += eaten * counter.getSecondaryItem().incomePerUnit();
                    BoardManager.instance().updateCounter(counter, counter.getState() - eaten);
                }


                // The welcome-back view appears only when something was earned.
                if (cashEarned > 0) {
                    GameContext.instance().userInfo.cash += cashEarned;

                    WelcomeBackView wbView = new WelcomeBackView(AppBase.instance().currentActivity(), cashEarned, 0);
                    wbView.show();
                }
            }
        }
    }

    @Override
    protected void gameDidResume() {
        // The catch-up simulation runs only after the app has loaded, and before the base resume
        // handling.
        if(AppBase.hasLoaded) {
            checkSimulationState();
        }
        super.gameDidResume();
    }

    // Awards coins from the current board's dj set for the given number of meter ticks
    public void awardCoinsForTicks(int ticks) {
        // Give coins based on the current dj set for the current board
        Cell djSetCell = Board.currentBoard().currentDjCell();
        if (djSetCell != null && djSetCell.getDjSet() != null) {
            int coins = ticks * djSetCell.getDjSet().earningPerPeriod;

            if (coins > 0) {
                GameContext.instance().userInfo.cash += coins;

                GameActivity gameActivity = CallCenter.getGameActivity();

                gameActivity.showAnimatedLabel(coins, 0, 0, 0, djSetCell.getPoint());
            }
        }
    }

    /** callback - anybody using the current dj set can trap the change */
    public void currentDjSetDidChange() {
    }

    // Musical meter display and handling (not music handling)
    protected void handleMeter() {
        GameContext gcontext = GameContext.instance();

        // Off the home board the floor always animates and the meter is not tracked
        if (!gcontext.isCurrentBoardHome()) {
            animateFloor = true;
        }
        else {
            UserInfo userInfo = gcontext.userInfo;

            int oldMeter = userInfo.meterLeft;
            int tickMeter = userInfo.getMeter();
            float smoothMeter = userInfo.getSmoothMeter();

            // Award coins when the meter has ticked
            if (oldMeter != tickMeter) {
                int ticks = userInfo.getTicksWhenUpdatedMeter();

                awardCoinsForTicks(ticks);
            }

            DjSet currentDjSet = Board.currentBoard().currentDjSet();

            // Use the smooth meter in the calculations here so that we avoid abrupt changes to the meter display
            if (currentDjSet != null) {
                // Example: smooth meter 7.5, meterPeriod 60, consumption rate 1 give 450 seconds,
                // shown as "07:30"; 3725 seconds show as "1:02:05". Zero or less shows "0:00".
                int secondsLeft = (int)(smoothMeter * currentDjSet.meterPeriod / currentDjSet.meterConsumptionRate);

                // Calculate meter string format
                String amountLeft;
                if (secondsLeft > 0) {
                    int hours = secondsLeft / (60 * 60);
                    secondsLeft %= (60 * 60);
                    int minutes = secondsLeft / 60;
                    int seconds = secondsLeft % 60;
                    if (hours > 0) {
                        amountLeft = String.format("%d:%02d:%02d", hours, minutes, seconds);
                    }
                    else {
                        amountLeft = String.format("%02d:%02d", minutes, seconds);
                    }
                }
                else {
                    amountLeft = "0:00";
                }

                GameActivity gvc = CallCenter.getGameActivity();
                gvc.updateMeter(amountLeft, userInfo.maxMeter, smoothMeter);

                // When the music goes from on to off, play the background again so music can be heard.
                if (oldMeter > 0 && tickMeter == 0) {
                    gvc.playBg();
                }

                // Outside the tutorial, an empty meter stops the floor animation, and the arrow is
                // shown only in the Home display state.
                if (smoothMeter <= 0 && !TutorialParser.instance().isUserInTutorial()) {
                    if (gvc.displayState() == GameActivityBase.GameDisplayState.Home) {
                        gvc.setMeterArrowHidden(false);
                    }

                    animateFloor = false;
                }
                else {
                    // Leave the arrow alone while in the tutorial
                    if (!TutorialParser.instance().isUserInTutorial()) {
                        gvc.setMeterArrowHidden(true);
                    }
                    animateFloor = true;
                }
            }
        }
    }

    /**
     * The genre argument is ignored; every genre gets the same artist string.
     */
    public static String artistForGenre(int genre) {
        String artist = "DJ Moonbeam";
        return artist;
    }

    /**
     * Genres 0 to 5 map to their tracks; any other value falls back to the pop track.
     */
    public static int resourceForGenre(int genre) {
        int id = R.raw.storm8_pop_v1;

        switch(genre) {
            case 0: {   // "pop"
                id = R.raw.storm8_pop_v1;
                break;
            }
            case 1: {   // "electro"
                id = R.raw.storm8_techno_v1;
                break;
            }
            case 2: {   // "dance"
                id = R.raw.storm8_dance_v1;
                break;
            }
            case 3: {   // "hiphop"
                id = R.raw.storm8_hiphop_v2;
                break;
            }
            case 4: {   // "country"
                id = R.raw.storm8_country_v1;
                break;
            }
            case 5: {   // "rnb"
                id = R.raw.storm8_rnb_v1;
                break;
            }
        }

        return id;
    }

    /**
     * Out-of-range genres get "Pop", matching the fallback in resourceForGenre.
     */
    public static String songNameForGenre(int genre) {
        String name = "Pop";

        switch(genre) {
            case 0: {   // "pop"
                name = "Pop";
                break;
            }
            case 1: {   // "electro"
                name = "Electro";
                break;
            }
            case 2: {   // "dance"
                name = "Dance";
                break;
            }
            case 3: {   // "hiphop"
                name = "HipHop";
                break;
            }
            case 4: {   // "country"
                name = "Country";
                break;
            }
            case 5: {   // "rnb"
                name = "R&B";
                break;
            }
        }

        return name;
    }

    /**
     * Loads the genre's track as the secondary source and switches playback to it.
     */
    public static void playGenreMusic(int type) {
        MusicController mc = MusicController.instance();
        int resId = resourceForGenre(type);
        if (resId != 0) {
            // Music system
            mc.setSecondary(resId);
            mc.setPlayState(MusicController.PlayState.Secondary);
        }
    }

    public static void loadGenreMusicFromDisk() {
        int type = AppBase.instance().getPreferences().getInt(kUserDefaultsGenreKey, 0);
        playGenreMusic(type);
    }

    /**
     * Called at the start of every flushPendingStateChanges. commit() writes synchronously, and
     * its success result is not checked.
     */
    public static void saveGenreMusicToDisk() {
        int type = BoardManager.instance().getBoardMusicGenre();
        SharedPreferences myDefaults = AppBase.instance().getPreferences();
        SharedPreferences.Editor editor = myDefaults.edit();
        editor.putInt(kUserDefaultsGenreKey, type);
        editor.commit();
    }

    public boolean animateFloor() {
        return animateFloor;
    }
}
