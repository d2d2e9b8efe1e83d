/*
 * Drive model for one wall along the x or z axis, made of a fixed number of tiles. Each tile holds
 * an item id, a decoration item id and a door state. Setting a tile's door marks it toggled only
 * when the state really changes. doorsToggled reports whether any tile changed and clears every
 * mark, so callers can poll it for door changes. Drawing goes through WallDriveStar.
 */
package com.belratix.dolphin.model;

import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.view.WallDriveStar;

import java.util.ArrayList;
import java.util.List;

public class Wall extends DriveModel {
    /**
     * wallTypeToString shows these as "x" and "z".
     */
    public static final int WALL_TYPE_X = 1;
    public static final int WALL_TYPE_Z = 2;
    
    protected int wallType;
    protected int width;
    /**
     * Holds exactly width tiles, indexed 0 to width-1; any other index makes List.get throw
     * IndexOutOfBoundsException.
     */
    protected List<RestaurantWallTile> tiles;
    
    public static class RestaurantWallTile {
        protected int itemId;
        protected int decorationItemId;
        protected boolean openDoor;
        /**
         * Set when openDoor actually changes, and stays set until cleared through setDoorToggled
         * or Wall.doorsToggled.
         */
        protected boolean doorToggled;
        
        public RestaurantWallTile(int itemId, int decorationItemId) {
            this.itemId = itemId;
            this.decorationItemId = decorationItemId;
        }
        
        /**
         * Setting the same state again does nothing, e.g. closed to open marks a toggle, but open
         * to open does not.
         */
        public void setOpenDoor(boolean open) {
            if (open != openDoor) {
                openDoor = open;
                doorToggled = true;
            }
        }
        
        public void setItemId(int itemId) {
            this.itemId = itemId;
        }
        
        public int getItemId() {
            return itemId;
        }
        
        public void setDecorationItemId(int decorationItemId) {
            this.decorationItemId = decorationItemId;
        }
        
        public int getDecorationItemId() {
            return decorationItemId;
        }
        
        public boolean isOpenDoor() {
            return openDoor;
        }
        
        public void setDoorToggled(boolean doorToggled) {
            this.doorToggled = doorToggled;
        }
        
        public boolean isDoorToggled() {
            return doorToggled;
        }
        
        /**
         * Same as calling the constructor.
         */
        public static RestaurantWallTile getWallTile(int itemId, int decorationItemId) {
            return new RestaurantWallTile(itemId, decorationItemId);
        }
        
        public String toString() {
            return "(" + itemId + "," + decorationItemId + ")";
        }
    }
    
    /**
     * Plain record for one door, where wallType takes the WALL_TYPE constants and indexOnWall is a
     * tile position.
     */
    public static class RestaurantDoor {
        public int itemId;
        public int wallType;
        public int indexOnWall;
        public boolean isBlocked;
        
        @Override
        public String toString() {
            return "RestaurantDoor[itemId=" + itemId + ",wallType=" + wallTypeToString(wallType) + ",indexOnWall=" + indexOnWall + ",isBlocked=" + isBlocked + "]";
        }
    }
    
    /**
     * Fills every position with a (0,0) tile whose door is closed. Width 0 gives an empty wall,
     * and a negative width makes the ArrayList constructor throw IllegalArgumentException.
     */
    public Wall(int wallType, int width) {
        this.wallType = wallType;
        this.width = width;
        this.tiles = new ArrayList<RestaurantWallTile>(width);
        for (int i = 0; i < width; i++) {
            tiles.add(RestaurantWallTile.getWallTile(0, 0));
        }
    }
    
    public int getWallType() {
        return wallType;
    }
    
    public int getWidth() {
        return width;
    }
    
    public RestaurantWallTile getWallTile(int wallIndex) {
        return tiles.get(wallIndex);
    }
    
    public int getItemId(int wallIndex) {
        RestaurantWallTile tile = tiles.get(wallIndex);
        return tile.getItemId();
    }
    
    public int getDecorationItemId(int wallIndex) {
        RestaurantWallTile tile = tiles.get(wallIndex);
        return tile.getDecorationItemId();
    }
    
    /**
     * The two item ids come before the tile index; they go into the tile's itemId and
     * decorationItemId.
     */
    public void setItem(int wallpaperItemId, int trimItemId, int wallIndex) {
        RestaurantWallTile tile = tiles.get(wallIndex);
        tile.setItemId(wallpaperItemId);
        tile.setDecorationItemId(trimItemId);
    }
    
    /**
     * Read and reset: the loop does not stop at the first toggled tile, so every flag is cleared.
     * A second call returns false unless a door has changed again in between.
     */
    public boolean doorsToggled() {
        boolean toggled = false;
        for (RestaurantWallTile tile : tiles) {
            if (tile.isDoorToggled()) {
                toggled = true;
                tile.setDoorToggled(false);
            }
        }
        return toggled;
    }
    
    /**
     * Returns the wall's own list, so changes made through it affect this wall.
     */
    public List<RestaurantWallTile> getTiles() {
        return tiles;
    }

    @Override
    public DriveStar driveStarInstanceForThisModel() {
        return new WallDriveStar(this);
    }
    
    /**
     * Any value other than the two constants shows as "unknown".
     */
    protected static String wallTypeToString(int wallType) {
        String wallTypeStr;
        
        switch (wallType) {
        case WALL_TYPE_X:
            wallTypeStr = "x";
            break;
        case WALL_TYPE_Z:
            wallTypeStr = "z";
            break;
        default:
            wallTypeStr = "unknown";
            break;
        }
        
        return wallTypeStr;
    }
    
    /**
     * E.g. a new x wall of width 2 prints "Wall[type=x,width=2,tiles=[(0,0), (0,0)]]".
     */
    public String toString() {
        return "Wall[type=" + wallTypeToString(wallType) + ",width=" + width + ",tiles=" + tiles + "]";
    }
}
