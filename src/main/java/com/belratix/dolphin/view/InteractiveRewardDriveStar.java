/*
 * Keeps the on-screen reward billboards spawned for an interactive reward, grouped into lists
 * keyed by the reward type's string form, and reports their values to the model's delegate.
 * showReward creates billboards and starts their popup animation. animationEnded, run on the UI
 * thread, either starts the collect animation of a rewarded billboard or reports a collected one
 * and zeroes its value. removeCollectedRewards later reports any value still above zero and
 * disposes billboards that can be removed, so each value is reported by at most one of those two
 * paths. Static helpers pick a texture, landing point, size, duration and collect target per
 * reward type, and rewardTargetPoint keeps landing points inside rewardTargetWindow and out of
 * rewardBlockWindow.
 */
package com.belratix.dolphin.view;

import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.InputHandling.InteractiveReward;
import com.belratix.dolphin.controllers.InputHandling.InteractiveReward.RewardType;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.ScreenMetrics;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Rect;
import com.belratix.dolphin.drive.geometry.Size;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/*
 TODO: wrap up the source of each reward into this class
 TODO: Maybe make this class generic to all interactive rewards? 
 */
public class InteractiveRewardDriveStar extends SelfRefreshDriveStar implements AnimatedBillboardPrimitive.Delegate {

    /**
     * Screen distance limit for selectRewardAtScreenPoint: if the nearest collectable billboard is
     * farther than 40 from the tap, nothing is selected.
     */
    private static final int REWARD_SELECTION_RADIUS = 40; // pixels
    
    /*
     * Key is string representation of type, and the value is a list of RewardBillboardPrimitive(s) of that type.
     */
    protected StormHashMap rewardBillboards;
    
    /**
     * Screen-space rectangle that rewardTargetPoint clamps landing points into; it starts as
     * ScreenMetrics.orientedRect(), and while it is empty isPointInTargetWindow accepts every
     * point.
     */
    public Rect rewardTargetWindow;
    /**
     * Screen-space rectangle that rewardTargetPoint pushes landing points out of; while it is
     * empty isPointInBlockWindow reports no hit, so nothing is pushed.
     */
    public Rect rewardBlockWindow;
    
    /**
     * Starts with the position at Vertex.make() and no billboard lists; a list for a type is
     * created on the first showReward for that type.
     */
    public InteractiveRewardDriveStar(InteractiveReward model) {
        super(model, 15);
        
        position = Vertex.make();
        rewardBillboards = new StormHashMap();
        rewardTargetWindow = ScreenMetrics.orientedRect();
        rewardBlockWindow = new Rect();
    }

    /**
     * Marks the current scene dirty so it is redrawn with the billboards' latest animation state.
     */
    public void selfRefresh() {
        DriveEngine.currentScene.dirtyScene();
    }
    
    /**
     * The list for the type is created and stored even when no billboard is added, such as for
     * Collection or a value of zero or less.
     */
    public void showReward(InteractiveReward.RewardType type, int value, Rect source) {
        List<RewardBillboardPrimitive> list = getBillboards(type);
        
        if (list == null) {
            list = new ArrayList<RewardBillboardPrimitive>();
            rewardBillboards.put(type.toString(), list);
        }
        
        // Cash is split into piles that double in size. With a pile amount of 10 and a value of
        // 75, the piles hold 10, 20, 40 and then the remaining 5, which adds up to 75. A negative
        // pile amount means a single pile holding the whole value.
        if (type == RewardType.Cash) {            
            int pileSize = InteractiveReward.cashRewardPileAmount();
            int amount;

            if (pileSize < 0) {
                pileSize = value;
            }
            
            int remaining = value;
            
            while (remaining > 0) {
                if (remaining < pileSize) {
                    amount = remaining;
                }
                else {
                    amount = pileSize;
                }
                
                RewardBillboardPrimitive billboard = new RewardBillboardPrimitive(this, type, amount, source);
                billboard.constantSize = true;
                billboard.delegate = this;
                list.add(billboard);
                billboard.startRewardAnimation();
                
                // The full pile size is subtracted even when the last pile held less, so remaining
                // drops to zero or below and the loop ends after that pile. In the example, 5 - 80
                // gives -75.
                remaining -= pileSize;
                pileSize *= 2;
            }
        }
        else if (type != RewardType.Collection) {
            RewardBillboardPrimitive billboard = new RewardBillboardPrimitive(this, type, value, source);
            billboard.constantSize = true;
            billboard.delegate = this;
            list.add(billboard);
            billboard.startRewardAnimation();            
        }
    }
    
    /**
     * Each type's removable billboards are gathered in a separate list first and removed
     * afterwards, so no list is changed while it is being iterated.
     */
    public void removeCollectedRewards() {
        Set<String> types = rewardBillboards.keySet();
        Iterator typeit = types.iterator();
        
        while (typeit.hasNext()) {
            String type = (String)typeit.next();
            List<RewardBillboardPrimitive> list = (List<RewardBillboardPrimitive>)rewardBillboards.getArray(type);
            List<RewardBillboardPrimitive> removeBBs = new ArrayList<RewardBillboardPrimitive>();

            Iterator it = list.iterator();
            
            while (it.hasNext()) {
                RewardBillboardPrimitive billboard = (RewardBillboardPrimitive)it.next();
                
                if (billboard.canRemove()) {
                    removeBBs.add(billboard);
                }
            }
            
            it = removeBBs.iterator();
            
            while (it.hasNext()) {
                RewardBillboardPrimitive billboard = (RewardBillboardPrimitive)it.next();
                
                // A value of zero means animationEnded has already reported this billboard, so it
                // is not reported twice.
                if (billboard.value > 0) {
                    InteractiveReward model = (InteractiveReward)this.model;
                    model.delegate.rewardCollected(billboard.rewardType, billboard.value);
                }
                
                // Each billboard is disposed before the list drops it, after its value has been
                // passed on.
                billboard.dealloc();
            }
            
            list.removeAll(removeBBs);
        }   
    }
    
    // AnimatedBillboardPrimitive.Delegate
    
    public void animationStarted(AnimatedBillboardPrimitive billboard) {        
    }
    
    /**
     * The work is posted to the UI thread. A collected billboard still in its list reports its
     * value once and is set to zero. A billboard that is only rewarded starts its collect
     * animation, which ends in another call here.
     */
    public void animationEnded(final AnimatedBillboardPrimitive billboard) {
        AppBase.runOnUiThread(new Runnable() {
            public void run() {
               RewardBillboardPrimitive rewardBillboard = (RewardBillboardPrimitive)billboard;
                
                if (rewardBillboard.collected) {
                    List<RewardBillboardPrimitive> list = getBillboards(rewardBillboard.rewardType);
                    
                    // A billboard already dropped by removeCollectedRewards, instantlyCollectAll
                    // or cancelAll is no longer in the list, so it is not reported again.
                    if (list.contains(billboard)) {
                        if (rewardBillboard.value > 0) {
                            InteractiveReward model = (InteractiveReward)InteractiveRewardDriveStar.this.model;
                            model.delegate.rewardCollected(rewardBillboard.rewardType, rewardBillboard.value);
                            rewardBillboard.value = 0;
                        }
                    } 
                }
                else if (rewardBillboard.rewarded) {
                    rewardBillboard.startCollectAnimation();
                }
            }
        });
    }

    /**
     * Only starts the collect animations. The values reach the delegate when each animation ends
     * in animationEnded, or later in removeCollectedRewards.
     */
    public void collectAll(InteractiveReward.RewardType type) {
        List<RewardBillboardPrimitive> list = getBillboards(type);
        
        if (list != null) {
            Iterator it = list.iterator();
            
            while (it.hasNext()) {
                RewardBillboardPrimitive rewardBillboard = (RewardBillboardPrimitive)it.next();
                rewardBillboard.startCollectAnimation();
            }
        }
    }
    
    /**
     * Reports each billboard's current value straight to the delegate, with no check for values
     * above zero, then disposes every billboard and empties the list without any animation.
     */
    public void instantlyCollectAll(InteractiveReward.RewardType type) {
        List<RewardBillboardPrimitive> list = getBillboards(type);
        
        if (list != null) {
            Iterator it = list.iterator();
            
            while (it.hasNext()) {
                RewardBillboardPrimitive rewardBillboard = (RewardBillboardPrimitive)it.next();
                InteractiveReward model = (InteractiveReward)this.model;
                model.delegate.rewardCollected(type, rewardBillboard.value);
                rewardBillboard.dealloc();
            }
            
            list.clear();
        }
    }
    
    /**
     * Disposes every billboard of the type and empties its list without reporting any value to the
     * delegate.
     */
    public void cancelAll(InteractiveReward.RewardType type) {
        List<RewardBillboardPrimitive> list = getBillboards(type);
        
        if (list != null) {
            Iterator it = list.iterator();
            
            while (it.hasNext()) {
                RewardBillboardPrimitive rewardBillboard = (RewardBillboardPrimitive)it.next();
                rewardBillboard.dealloc();
            }
            
            list.clear();
        }
    }
    
    /**
     * The value of the billboards of the type not yet reported to the delegate.
     */
    public int uncollectedValue(InteractiveReward.RewardType type) {
        // Reported billboards were set to zero in animationEnded, so only values still pending
        // count. A type with no list yields 0.
        int value = 0;
        List<RewardBillboardPrimitive> list = getBillboards(type);
        
        if (list != null) {
            for (RewardBillboardPrimitive rewardBillboard : list) {
                value += rewardBillboard.value;
            }
        }
        
        return value;
    }
    
    /**
     * Applies to the billboards of every type, hiding them when visible is false.
     */
    public void setVisible(boolean visible) {
        Iterator it = rewardBillboards.values().iterator();
        
        while (it.hasNext()) {
            List<RewardBillboardPrimitive> list = (List<RewardBillboardPrimitive>)it.next();
            Iterator it2 = list.iterator();
            
            while (it2.hasNext()) {
                RewardBillboardPrimitive rewardBillboard = (RewardBillboardPrimitive)it2.next();
                rewardBillboard.setHidden(!visible);
            }
        }
    }
    
    // TODO: optimize selection with a 2D grid like in DriveSector
    public RewardBillboardPrimitive selectRewardAtScreenPoint(CGPoint screenPoint) {
        // Finds the nearest billboard that is visible and collectable by projecting its position
        // plus offset to the screen. If none qualifies, the closest distance stays at
        // Float.MAX_VALUE and the radius check below returns null.
        RewardBillboardPrimitive rewardBillboard = null;
        float closesetDistance = Float.MAX_VALUE;
        
        Iterator it = rewardBillboards.values().iterator();
        
        while (it.hasNext()) {
            List<RewardBillboardPrimitive> list = (List<RewardBillboardPrimitive>)it.next();
            Iterator it2 = list.iterator();

            while (it2.hasNext()) {
                RewardBillboardPrimitive billboard = (RewardBillboardPrimitive)it2.next();
                
                if (billboard.visible && billboard.canCollect()) {
                    Vertex worldVertex = billboard.getPosition().add(billboard.getOffset());
                    com.belratix.dolphin.drive.geometry.CGPoint billboardScreenPoint = DriveEngine.currentScene.screenCoordinatesForVertex(worldVertex);
                    
                    float dx = billboardScreenPoint.x - screenPoint.x;
                    float dy = billboardScreenPoint.y - screenPoint.y;
                    float distance = (float) Math.sqrt(dx * dx + dy * dy);
                    
                    if (distance < closesetDistance) {
                        closesetDistance = distance;
                        rewardBillboard = billboard;
                    }
                }
            }
        } 
        
        // For example, a nearest billboard 30 away is returned, while one 50 away gives null.
        if (closesetDistance > REWARD_SELECTION_RADIUS) {
            rewardBillboard = null;
        }
        
        return rewardBillboard;
    }
    
    /**
     * Passes the call on to every billboard of every type, so each one recomputes its own
     * collection target.
     */
    public void updateCollectionTarget() {
        Iterator it = rewardBillboards.values().iterator();
        
        while (it.hasNext()) {
            List<RewardBillboardPrimitive> list = (List<RewardBillboardPrimitive>)it.next();
            Iterator it2 = list.iterator();

            while (it2.hasNext()) {
                RewardBillboardPrimitive billboard = (RewardBillboardPrimitive)it2.next();
                billboard.updateCollectionTarget();
            }
        }         
    }
    
    public boolean isPointInTargetWindow(CGPoint point) {
        // The shift is applied to a copy, so the shared rewardTargetWindow is left unchanged.
        Rect targetWindow = new Rect(rewardTargetWindow);
        
        // Float error in the coordinate transformation causes some point (the ones at bottom and right edge) to be marked as NOT in the window.
        // Minor hack here to shift the target window by one unit so that those points are counted as inside
        targetWindow.x += 1.0f;
        targetWindow.y += 1.0f;
        
        // An empty target window puts no limit on landing points.
        return targetWindow.isEmpty() || targetWindow.contains(point); 
    }
    
    public boolean isPointInBlockWindow(CGPoint point) {
        // Float error in the coordinate transformation causes some point (the ones at bottom and right edge) to be marked as NOT in the window.
        // Minor hack here to artifically increase the size of the block window to achieve a conservative result
        Rect blockWindow = new Rect(rewardBlockWindow);
        
        // The emptiness check comes before the one-unit growth, so an empty block window never
        // blocks, even after growing.
        if (blockWindow.isEmpty()) {
            return false;
        }
        
        // Only the copy grows, and rewardTargetPoint steps one unit past the real edges to land
        // just outside this grown area.
        blockWindow.width += 1.0f;
        blockWindow.height += 1.0f;
        
        return blockWindow.contains(point);
    }
    
    // Static functions
    // TODO: merge these functions from the same reward type into one function?
    
    public static String texture(RewardType type, int value) {
        // Types not listed in the switch return "empty".
        String texture = "empty";
        Item item = null;
        
        switch (type) {
            case Cash:
                texture = "coins_small.s8i";
                break;
                
            case Experience:
                texture = "exp_small.s8i";
                break;
                
            // For Collection and Item the value is an item id, and the item's first "textures"
            // entry is used. The treasure box texture is used when the item can't be loaded or has
            // no textures.
            case Collection:
            case Item:
                texture = null;
                item = Item.loadById(value);
                if (item != null) {
                    List textures = item.itemView.getArray("textures");
                    if (textures != null && !textures.isEmpty()) {
                        texture = textures.get(0).toString();
                    }
                }
                if (texture == null) {
                    texture = "treasure_box_small.s8i";
                }
                break;
                
            case Karma:
                texture = "karma_small.s8i";
                break;
                
            case Food:
                texture = "food_small.s8i"; 
                break;
        }
        
        return texture;
    }
     
    public static Vertex rewardTargetPoint(RewardType type, Rect source) {
        // The random fractions dx and dy lie in [0, 0.5), and source.y maps to the world z axis
        // with world y set to 0. For Cash this gives x from source.x + width/2 up to source.x +
        // width, and z in the first half of the height.
        Vertex target;
        float dx = (float)(Math.random() * 0.5);
        float dy = (float)(Math.random() * 0.5);
        
        switch (type) {
            case Cash:
                target = Vertex.make(source.x + source.width / 2 + source.width * dx, 0, source.y + source.height * dy);
                break;
                
            case Experience:
                target = Vertex.make(source.x + source.width * dx, 0, source.y + source.height / 2 + source.height * dy);
                break;
                
            case Collection:
                // Collection lands just past the source's far corner, with x in [x + w, x + 1.25w)
                // and z in [y + h, y + 1.25h).
                target = Vertex.make(source.x + source.width + source.width * dx / 2, 0, source.y + source.height + source.height * dy / 2);
                break;
                
            case Karma:
                target = Vertex.make(source.x + source.width * dx, 0, source.y + source.height / 2 + source.height * dy);
                break;
                
            case Food:
            case Item:
                // Food and Item land to the left of the source, with x in [x - w/2, x).
                target = Vertex.make(source.x - source.width / 2 + source.width * dx, 0, source.y + source.height * dy);                           
                break;
                
            default:
                target = Vertex.make(0, -1, 0);
                break;
        }
        
        // Reads the shared drive star's windows and projects the landing point through the current
        // scene, so both must exist when this is called.
        InteractiveRewardDriveStar rewardDriveStar = InteractiveReward.instance().interactiveRewardDriveStar();
        Rect targetWindow = rewardDriveStar.rewardTargetWindow;
        CGPoint point = DriveEngine.currentScene.screenCoordinatesForVertex(target);
        
        boolean checkForCollision = false;
        
        // Each axis is clamped to the window edge on its own. For example, with a window at x 0
        // and width 800, a point at x 850 becomes 800. The flag records that the screen point
        // changed and must be mapped back to the world.
        if (!rewardDriveStar.isPointInTargetWindow(point)) {
            if (point.x > targetWindow.x + targetWindow.width) {
                point.x = targetWindow.x + targetWindow.width;
                checkForCollision = true;
            }
            else if (point.x < targetWindow.x) {
                point.x = targetWindow.x;
                checkForCollision = true;
            }
            
            if (point.y > targetWindow.y + targetWindow.height) {
                point.y = targetWindow.y + targetWindow.height;
                checkForCollision = true;
            }
            else if (point.y < targetWindow.y) {
                point.y = targetWindow.y;
                checkForCollision = true;
            }
        }
        
        Rect blockWindow = rewardDriveStar.rewardBlockWindow;
        
        // A blocked point is moved one unit past the nearest block edge on the axis that needs the
        // shorter move. Each candidate move counts only if it lands in the target window. For a
        // block at x 100 and width 200 with the point at x 150, left is -51 and right is 151, so
        // left is picked.
        if (rewardDriveStar.isPointInBlockWindow(point)) {
            float leftDistance = blockWindow.x - 1.0f - point.x;
            float rightDistance = blockWindow.x + blockWindow.width + 1.0f - point.x;
            float horizontalShift = Float.MAX_VALUE;
            
            // First, move this dot to left, right, up, or down
            if (rewardDriveStar.isPointInTargetWindow(new CGPoint(point.x + leftDistance, point.y))) { 
                horizontalShift = leftDistance;
            }
            // The right edge replaces the left only when it is strictly closer and lands in the
            // target window. Otherwise the left shift stays, or horizontalShift stays at
            // Float.MAX_VALUE when no horizontal move is valid.
            if (Math.abs(leftDistance) > Math.abs(rightDistance) && 
                    rewardDriveStar.isPointInTargetWindow(new CGPoint(point.x + rightDistance, point.y))) {
                horizontalShift = rightDistance;
            }
            
            float topDistance = blockWindow.y - 1.0f - point.y;
            float bottomDistance = blockWindow.y + blockWindow.height + 1.0f - point.y;
            float verticalShift = Float.MAX_VALUE;
            
            if (rewardDriveStar.isPointInTargetWindow(new CGPoint(point.x, point.y + topDistance))) {
                verticalShift = topDistance;
            }
            // For a block at y 0 and height 100 with the point at y 90, top is -91 and bottom is
            // 11, so the bottom shift is picked if it lands in the target window.
            if (Math.abs(topDistance) > Math.abs(bottomDistance) && 
                    rewardDriveStar.isPointInTargetWindow(new CGPoint(point.x, point.y + bottomDistance))) {
                verticalShift = bottomDistance;
            }
            
            // The smaller move wins, so with -51 against 11 the point moves 11 vertically. If
            // neither move was valid, both stay at Float.MAX_VALUE and the point stays where it
            // is.
            if (Math.abs(horizontalShift) < Math.abs(verticalShift)) {
                point.x += horizontalShift;
                checkForCollision = true;
            }
            else if (verticalShift != Float.MAX_VALUE) {
                point.y += verticalShift;
                checkForCollision = true;
            }
        } // if (rewardDriveStar.isPointInBlockWindow(point))
        
        // The world point is recomputed only when the screen point was moved. Otherwise the random
        // world vertex is returned as it was built.
        if (checkForCollision) {
            target = DriveEngine.currentScene.worldPointFromScreenPoint(point);
        }
        
        return target;
    }
    
    public static Size rewardTargetSize(RewardType type) {
        // Each listed type gives the same size as collectTargetSize, read from the game activity.
        // Any other type gives (-1, -1).
        Size size;
        
        switch (type) {
            case Cash:
                size = CallCenter.getGameActivity().cashRewardSize();
                break;
                
            case Experience:
                size = CallCenter.getGameActivity().expRewardSize();
                break;
                
            case Collection:
                size = CallCenter.getGameActivity().collectionRewardSize();
                break;
                
            case Karma:
                size = CallCenter.getGameActivity().karmaRewardSize();
                break;
                
            case Food:
                size = CallCenter.getGameActivity().foodRewardSize();
                break;
                
            case Item:
                size = CallCenter.getGameActivity().itemRewardSize();
                break;
                
            default:
                size = new Size(-1, -1);
                break;
        }
        
        return size;
    }
    
    /*
     * Duration of the initial popup rewards animation, 
     * but the function also adds a little random offset so that all the rewars don't show up at the same time.
     */
    public static long rewardAnimationDuration(RewardType type) {
        // The stagger is a whole number from 0 to 99, so each listed type lasts 900 to 999 ms and
        // any other type lasts 0.
        final long kStaggerTime = ((long)(Math.random() * 100));
        long duration;
        
        switch (type) {
            case Cash:
                duration = 900 + kStaggerTime;
                break;
                
            case Experience:
                duration = 900 + kStaggerTime;
                break;
                
            case Collection:
                duration = 900 + kStaggerTime;
                break;
                
            case Karma:
                duration = 900 + kStaggerTime;
                break;
                
            case Food:
                duration = 900 + kStaggerTime;
                break;
                
            case Item:
                duration = 900 + kStaggerTime;
                break;
                
            default:
                duration = 0;
                break;
        }
        
        return duration;
    }
    
    public static CGPoint collectTargetPoint(RewardType type) {
        // A screen position taken from the game activity for each listed type, and (-1, -1) for
        // any other type.
        CGPoint point;
        
        switch (type) {
            case Cash:
                point = CallCenter.getGameActivity().cashRewardPosition();
                break;
                
            case Experience:
                point = CallCenter.getGameActivity().expRewardPosition();
                break;
                
            case Collection:
                point = CallCenter.getGameActivity().collectionRewardPosition();
                break;
                
            case Karma:
                point = CallCenter.getGameActivity().karmaRewardPosition();
                break;
                
            case Food:
                point = CallCenter.getGameActivity().foodRewardPosition();
                break;
                
            case Item:
                point = CallCenter.getGameActivity().itemRewardPosition();
                break;
                
            default:
                point = new CGPoint(-1, -1);
                break;
        }
        
        return point;
    }
    
    public static Size collectTargetSize(RewardType type) {
        // A size taken from the game activity for each listed type, and (-1, -1) for any other
        // type.
        Size size;
        
        switch (type) {
            case Cash:
                size = CallCenter.getGameActivity().cashRewardSize();
                break;
                
            case Experience:
                size = CallCenter.getGameActivity().expRewardSize();
                break;
                
            case Collection:
                size = CallCenter.getGameActivity().collectionRewardSize();
                break;
                
            case Karma:
                size = CallCenter.getGameActivity().karmaRewardSize();
                break;
                
            case Food:
                size = CallCenter.getGameActivity().foodRewardSize();
                break;
                
            case Item:
                size = CallCenter.getGameActivity().itemRewardSize();
                break;
                
            default:
                size = new Size(-1, -1);
                break;
        }
        
        return size;
    } 
  
    public static long collectAnimationDuration(RewardType type) {
        // Each listed type lasts 300 ms, and any other type lasts 0.
        long duration;
        
        switch (type) {
            case Cash:
                duration = 300;
                break;
                
            case Experience:
                duration = 300;
                break;
                
            case Collection:
                duration = 300;
                break;
                
            case Karma:
                duration = 300;
                break;
                
            case Food:
                duration = 300;
                break;
                
            case Item:
                duration = 300;
                break;
                
            default:
                duration = 0;
                break;
        }
        
        return duration;
    }
    
    /**
     * Returns null when no list has been stored for the type yet. Most callers check for this, and
     * showReward creates the list.
     */
    private List<RewardBillboardPrimitive> getBillboards(RewardType type) {
        return ((List<RewardBillboardPrimitive>)rewardBillboards.getArray(type.toString()));
    }
}
