/*
 * Builds and keeps up to date the billboards drawn over a cell that can hold a primary item and a
 * secondary item placed on it: the primary image, two status icons, the secondary image, a gold
 * halo for the selected cell and a watered marker. Each billboard is created lazily by its
 * accessor, cached in a field and released by dealloc. refresh runs the updates in a fixed order,
 * and the halo update depends on the secondary frame index that updateSecondaryFrame stores just
 * before it. The "showing" fields remember what was last applied, so textures and visibility
 * change only when the state actually moves.
 */
package com.belratix.app.view;

import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;
import com.belratix.dolphin.view.FarmBillboardPrimitive;
import com.belratix.dolphin.view.FarmDriveStar;

import java.util.List;

public class MultiItemDriveStar extends FarmDriveStar {

	protected FarmBillboardPrimitive primaryItemBB;
	protected FarmBillboardPrimitive primaryStatusBB;
	protected FarmBillboardPrimitive secondaryHalo;
	protected boolean secondaryHaloVisible;
	/**
	 * Secondary frame index that the halo texture was last chosen for; starting at -1 makes the
	 * first comparison in updateSecondaryHalo differ.
	 */
	protected int secondaryHaloFrameShowing = -1;
	protected FarmBillboardPrimitive secondaryItemBB;
	protected FarmBillboardPrimitive secondaryStatusBB;
	protected FarmBillboardPrimitive waterBillboard;
	/**
	 * Cell's secondaryItemId as last seen by updateSecondaryFrame; when it changes, the frame is
	 * reset and all secondary offsets are recomputed.
	 */
	protected int secondaryId = -1;
	/**
	 * Index into the secondary item's textures last applied, or -1 to force a reload;
	 * updateSecondaryHalo reads it to pick the halo texture.
	 */
	protected int secondaryFrameShowing = -1;
    protected int primaryFrameShowing = -1;
	/**
	 * Starts false to match the water billboard, which is created hidden.
	 */
	protected boolean showingWater = false;
    
    public MultiItemDriveStar(DriveModel drive) {
        super(drive);
    }

    /**
     * Releases every billboard that was created and nulls its field, so an accessor called later
     * would build a fresh one.
     */
    public void dealloc() {
        if(primaryItemBB != null) {
            primaryItemBB.dealloc();
            primaryItemBB = null;
        }
        if(primaryStatusBB != null) {
            primaryStatusBB.dealloc();
            primaryStatusBB = null;
        }
		if(secondaryItemBB != null) {
			secondaryItemBB.dealloc();
			secondaryItemBB = null;
		}
		if(secondaryStatusBB != null) {
			secondaryStatusBB.dealloc();
			secondaryStatusBB = null;
		}
		if(secondaryHalo != null) {
			secondaryHalo.dealloc();
			secondaryHalo = null;
		}
		if(waterBillboard != null) {
			waterBillboard.dealloc();
			waterBillboard = null;
		}
        super.dealloc();
    }

    /**
     * The offsetZ value goes into the vertex z axis. A width or height of 0 leaves the billboard's
     * own default. The first entry of "textures" is required, because get(0) on an empty list
     * throws.
     */
    public FarmBillboardPrimitive primaryItemBB() {
        if(primaryItemBB == null) {
            StormHashMap theItemView = itemView();
            primaryItemBB = new FarmBillboardPrimitive(this);

            float x = theItemView.getFloat("offsetX");
            float y = theItemView.getFloat("offsetZ");
            float width = theItemView.getFloat("width");
            float height = theItemView.getFloat("height");

            primaryItemBB.setOffset(Vertex.make(x, 0, y));
            if (width != 0) {
                primaryItemBB.width = width;
            }
            if(height != 0) {
                primaryItemBB.height = height;
            }
            List<? extends Object> texList = theItemView.getArray("textures");
            Object texture = texList.get(0);
            String zeroTex = texture.toString();
            primaryItemBB.setTextureFile(zeroTex);
            primaryItemBB.priority = 1;
            primaryItemBB.setLayer(100);
        }
        return primaryItemBB;
    }
	
	/**
	 * Offsets come from the item view's "status" dictionary and default to 0. A stove shifts them
	 * by (+0.2, -0.3) and a counter by (+0.25, +0.25). When the item is taller than it is wide, x
	 * and z are swapped: status (0.1, 0.4) on a stove with height 2 and width 1 becomes (0.3,
	 * 0.1), then is placed at (0.1, 0, 0.3). The secondary offset helpers repeat this shift and
	 * swap, so a change must be made in all of them.
	 */
	public FarmBillboardPrimitive primaryStatusBB() {
		if(primaryStatusBB == null) {
			StormHashMap status = itemView().getDictionary("status");
			primaryStatusBB = new FarmBillboardPrimitive(this);
			primaryStatusBB.priority = 4;
            primaryStatusBB.setLayer(100);
			float statusX = 0;
			float statusY = 0;
			if (status != null) {
				statusX = status.getFloat("offsetX");
				statusY = status.getFloat("offsetZ");
			}
            
            Item item = cell().getItem();
            if(item != null) {
                if(item.isStove()) {
                    statusX += 0.2;
                    statusY += -0.3;
                }
                else if(item.isCounter()) {
                    statusX += 0.25;
                    statusY += 0.25;
                }
                if(item.height <= item.width) {
                    primaryStatusBB.setOffset(Vertex.make(statusX, 0, statusY));
                }
                else {
                    primaryStatusBB.setOffset(Vertex.make(statusY, 0, statusX));
                }
            }
            else {
                primaryStatusBB.setOffset(Vertex.make(statusX, 0, statusY));
            }
		}
		return primaryStatusBB;
	}

	/**
	 * The field is assigned before updateSecondaryItemOffset runs because that helper does nothing
	 * while secondaryItemBB is null.
	 */
	public FarmBillboardPrimitive secondaryItemBB() {
		if(secondaryItemBB == null) {
			secondaryItemBB = new FarmBillboardPrimitive(this);
			secondaryItemBB.priority = 3;
            secondaryItemBB.setLayer(100);
            updateSecondaryItemOffset();	
		}
		return secondaryItemBB;
	}

	/**
	 * Created hidden, and as with the item billboard the field is set before the offset helper,
	 * which checks it for null.
	 */
	public FarmBillboardPrimitive secondaryStatusBB() {
		if(secondaryStatusBB == null) {
			secondaryStatusBB = new FarmBillboardPrimitive(this);
			secondaryStatusBB.priority = 5;
			secondaryStatusBB.setHidden(true);
            secondaryStatusBB.setLayer(100);
            updateSecondaryStatusOffset();
		}
		return secondaryStatusBB;
	}
    
    /**
     * Action icons are suppressed in market tab mode and on a foreign board.
     */
    protected boolean showActionIcon() {
        return !CallCenter.getGameActivity().isMarketTabMode() && !GameContext.instance().isCurrentBoardForeign();
    }
	
	/**
	 * Always hides the icon first and shows it only when a texture name was chosen, so any case
	 * that does not match leaves it hidden. It calls cell.getItem() without a null check, so it
	 * assumes the cell has a primary item.
	 */
	protected void updateSecondaryStatus() {
		secondaryStatusBB().setHidden(true);
		if (showActionIcon())
		{
			String texName = null;
			Cell cell = cell();
			if(cell.getItem().isStove() && cell.secondaryItemId > 0 && !cell.isDead()) {
				// Until preprocessing finishes, the icon is the image of the preparation stage
				// indexed by the cell's state. Once percentCompleted reaches 1 it is
				// "contractReady" if the cell is ready to serve, otherwise the stage image while
				// the state still indexes a stage.
				if (!cell.isPreprocessingCompleted()) {
					texName = cell.getSecondaryItem().preparationStages.get(cell.getState()).getString("image");
				} else if (cell.percentCompleted() >= 1) {
                    if(cell.readyToServe()) {
					    texName = GameContext.instance().driveStarData.getDictionary("contractReady").getString("texture");
                    }
                    else if (cell.getState() < cell.getSecondaryItem().preparationStages.size()) {
                        texName = cell.getSecondaryItem().preparationStages.get(cell.getState()).getString("image");
                    }
				}
			} else if (cell.getItem().isStove() && cell.isDead()) {
				texName = GameContext.instance().driveStarData.getDictionary("contractExpired").getString("texture");
			}
			if (texName != null) {
				secondaryStatusBB().setTextureFile(texName);
				secondaryStatusBB().setHidden(false);
			}
		}
	}

    /**
     * whichTex stays 0, and because primaryFrameShowing starts at -1 the texture is set on the
     * first call only; later calls change nothing.
     */
    protected void updatePrimaryFrame() {
        int whichTex = 0;
        if(whichTex != primaryFrameShowing) {
            primaryFrameShowing = whichTex;
            StormHashMap theItemView = cell().getItem().itemView;
            List<? extends Object> texList = theItemView.getArray("textures");
            primaryItemBB().setTextureFile(texList.get(whichTex).toString());
        }
    }
    
	protected void updateSecondaryFrame() {
		Cell cell = cell();
		// A new secondary item invalidates the cached frame and the positions of all three
		// secondary billboards. Each offset helper skips a billboard that has not been created
		// yet.
		if(secondaryId != cell.secondaryItemId) {
				secondaryId = cell.secondaryItemId;
				secondaryFrameShowing = -1;
				updateSecondaryItemOffset();
				updateSecondaryStatusOffset();
				updateSecondaryHaloOffset();
		}
		if(cell.secondaryItemId > 0 && !CallCenter.getGameActivity().isMarketTabMode()) {
			secondaryItemBB().setHidden(false);
			int whichTex = 0;
			// A factory's frame varies only after preprocessing completes: 0 when nothing is done
			// yet, 1 while in progress, 6 when dead, 2 when finished. Before that it keeps frame
			// 0.
			if (cell.getItem().isFactory()) {
                if(cell.isPreprocessingCompleted()) {
				    if(cell.percentCompleted() == 0) {
					    whichTex = 0;
				    } else if(cell.percentCompleted() < 1) {
					    whichTex = 1;
				    } else if(cell.isDead()) {
					    whichTex = 6;
					    secondaryItemBB().setTextureFile(cell.getSecondaryItem().itemView.getString("witheredTexture"));
				    } else {
					    whichTex = 2;
    				}
                }
			} else if(cell.getItem().isCounter()) {
				whichTex = 3;
			} else if ((cell.flags & 0x2000) != 0) {
				whichTex = 5;
			} else {
				whichTex = 4;
			}
			// The texture is reloaded only on a frame change. An index past the end of the list
			// falls back to "empty".
			if(whichTex != secondaryFrameShowing) {
				secondaryFrameShowing = whichTex;
				List<? extends Object> texList = cell.getSecondaryItem().itemView.getArray("textures");
				if(texList != null && whichTex < texList.size()) {
				   secondaryItemBB().setTextureFile(texList.get(whichTex).toString());
                    // Because this sits inside the frame-change check, the suggestion is cleared
                    // only on the transition into frame 2, not on every refresh.
                    if(whichTex == 2 && cell == ConfirmModel.instance().getAttachedCell() &&
                       ConfirmModel.instance().suggestedMode == 4) {
                        ConfirmModel.instance().removeSuggestion();
                    }
                }
				else {
					secondaryItemBB().setTextureFile("empty");
                }
			}
		}
		else {
			secondaryItemBB().setHidden(true);
		}
	}
	
	/**
	 * Hidden by default. It is shown with the "factoryReady" texture only for a stove whose
	 * secondary item id is 0, the value this class treats as no secondary item.
	 */
	protected void updatePrimaryStatus() {
	    primaryStatusBB().setHidden(true);
		if (showActionIcon())
		{
            Cell cell = cell();
            if (cell.getItem().isStove() && cell.getSecondaryItem().id == 0) {
                primaryStatusBB().setHidden(false);
                String texName = GameContext.instance().driveStarData.getDictionary("factoryReady").getString("texture");
                primaryStatusBB().setTextureFile(texName);
			}
        }	
	}
	
	/**
	 * Returns the first "haloTextures" entry of the primary item, or "empty" when the list is
	 * missing or empty.
	 */
	public String haloTexture() {
		Cell cell = cell();
		StormHashMap theItemView = cell.getItem().itemView;
		List<? extends Object> texList = theItemView.getArray("haloTextures");
        if(texList != null && texList.size() != 0) {
		    Object texture = texList.get(0);
		    return texture.toString();
        }
        else {
            return "empty";
        }
	}
    
	/**
	 * The 1.1 scale on x and y makes the halo slightly larger than the item image it surrounds.
	 */
	public FarmBillboardPrimitive secondaryHalo() {
		if(secondaryHalo == null) {
			secondaryHalo = new FarmBillboardPrimitive(this);
			secondaryHalo.color = new Color (255, 215, 0, 255); // gold
            secondaryHalo.setScale(Vertex.make(1.1f, 1.1f, 0));
			secondaryHalo.priority = 0;
            secondaryHalo.setLayer(100);
			updateSecondaryHaloOffset();
		}
		return secondaryHalo;
	}
    
	/**
	 * The halo is shown only when this cell is GameController's selected cell. It is re-textured
	 * only when the visibility or secondaryFrameShowing has changed since the last call, which is
	 * why refresh must run updateSecondaryFrame first. The texture is the "haloTextures" entry at
	 * the current frame index; when the index is past the list, frame 6 uses "witheredHaloTexture"
	 * and any other frame uses "empty".
	 */
	public void updateSecondaryHalo() {
        Cell cell = cell();
		if(cell == null || cell.getSecondaryItem().id == 0 || CallCenter.getGameActivity().isMarketTabMode()) {
			secondaryHalo().setHidden(true);
			secondaryHaloVisible = false;
		}
		else {
			Cell selected = GameController.instance().selectedCell;
            boolean show = (selected != null && cell == selected);

			if(show != secondaryHaloVisible || secondaryHaloFrameShowing != secondaryFrameShowing) {
				secondaryHalo().setHidden(!show);
				secondaryHaloVisible = show;
                secondaryHaloFrameShowing = secondaryFrameShowing;
				if(show) {
					List<? extends Object> texList = cell.getSecondaryItem().itemView.getArray("haloTextures");
					if(texList != null && secondaryHaloFrameShowing < texList.size()) {
						secondaryHalo().setTextureFile(texList.get(secondaryHaloFrameShowing).toString());
					}
					else if(secondaryHaloFrameShowing == 6) {
						secondaryHalo().setTextureFile(cell.getSecondaryItem().itemView.getString("witheredHaloTexture"));
					}
					else {
						secondaryHalo().setTextureFile("empty");
					}
				}
				else {
					secondaryHalo().setTextureFile("empty");
				}
			}
		}
    }
	
	/**
	 * If driveStarData has no "watered" dictionary, the billboard keeps its default size and
	 * offset and gets no texture.
	 */
	protected FarmBillboardPrimitive waterBillboard() {
		if (waterBillboard == null) {
			waterBillboard = new FarmBillboardPrimitive(this);
			waterBillboard.priority = 6;
			waterBillboard.setHidden(true);
            waterBillboard.setLayer(100);
			StormHashMap watered = GameContext.instance().driveStarData.getDictionary("watered");
            if(watered != null) {
                waterBillboard.setOffset(Vertex.make(watered.getFloat("offsetX"), 0, watered.getFloat("offsetZ")));
				waterBillboard.width = watered.getFloat("width");
				waterBillboard.height = watered.getFloat("height");
				waterBillboard.setTextureFile(watered.getString("texture"));
            }
		}
		return waterBillboard;
	}
	
	/**
	 * Market tab mode forces the marker off. The billboard's visibility is touched only when the
	 * wet state differs from showingWater.
	 */
	protected void updateWaterState() {
		boolean wet = cell().isWatered();
		if (CallCenter.getGameActivity().isMarketTabMode()) {
			wet = false;
		}
		if (showingWater != wet) {
			waterBillboard().setHidden(!wet);
			showingWater = wet;
		}
	}
    
	/**
	 * The order matters: updateSecondaryFrame sets secondaryFrameShowing and secondaryId before
	 * updateSecondaryHalo reads them.
	 */
	public void refresh() {	
		updatePrimaryFrame();
		updateSecondaryFrame();
		updateSecondaryHalo();
		updatePrimaryStatus();
		updateSecondaryStatus();
		updateWaterState();
        super.refresh();
	}
	
    /**
     * Uses four fixed slots. Slots 0 and 1 stay null until their accessors have created the
     * billboards, and slots 2 and 3 are filled only when the status billboard exists and is
     * visible. The halo and water billboards are never listed.
     */
    public BillboardPrimitive[] billboardList() {
        BillboardPrimitive[] list = new BillboardPrimitive[4];
        list[0] = primaryItemBB;
        list[1] = secondaryItemBB;
        if(primaryStatusBB != null && !primaryStatusBB.isHidden()) {
            list[2] = primaryStatusBB;
        }
        if(secondaryStatusBB != null && !secondaryStatusBB.isHidden()) {
            list[3] = secondaryStatusBB;
        }
		return list;
	}

	/**
	 * Does nothing until the billboard exists and a secondary item is present (id not 0). A null
	 * item view leaves both offsets at 0 before the stove or counter shift and the
	 * height-over-width swap are applied.
	 */
	private void updateSecondaryItemOffset() {
		if (secondaryItemBB != null && cell().getSecondaryItem().id != 0) {
            StormHashMap theItemView = cell().getSecondaryItem().itemView;
            float x = 0, y = 0;
            if (theItemView != null) {
                x = theItemView.getFloat("offsetX");
                y = theItemView.getFloat("offsetZ");
            }
            Item primaryItem = cell().getItem();
            if(primaryItem != null) {
                if(primaryItem.isStove()) {
                    x += 0.2;
                    y += -0.3;
                }
                else if(primaryItem.isCounter()) {
                    x += 0.25;
                    y += 0.25;
                }
                if(primaryItem.height <= primaryItem.width) {
                    secondaryItemBB.setOffset(Vertex.make(x, 0, y));
                }
                else {
                    secondaryItemBB.setOffset(Vertex.make(y, 0, x));
                }
            }
            else {
                secondaryItemBB.setOffset(Vertex.make(x, 0, y));
            }
		}
	}

	/**
	 * Uses the secondary item's "status" dictionary and falls back to 0 offsets without it.
	 * Positions are then adjusted the same way as for the secondary image.
	 */
	private void updateSecondaryStatusOffset() {
		if (secondaryStatusBB != null && cell().getSecondaryItem().id != 0) {
			StormHashMap status = cell().getSecondaryItem().itemView.getDictionary("status");
			float x = 0, y = 0;
			if (status != null) {
				x = status.getFloat("offsetX");
				y = status.getFloat("offsetZ");
			}
            Item item = cell().getItem();
            if(item != null) {
                if(item.isStove()) {
                    x += 0.2;
                    y += -0.3;
                }
                else if(item.isCounter()) {
                    x += 0.25;
                    y += 0.25;
                }
                if(item.height <= item.width) {
                    secondaryStatusBB.setOffset(Vertex.make(x, 0, y));
                }
                else {
                    secondaryStatusBB.setOffset(Vertex.make(y, 0, x));
                }
            }
            else {
                secondaryStatusBB.setOffset(Vertex.make(x, 0, y));
            }
		}
	}
    
	/**
	 * Unlike the other helpers, this one also copies width and height from the item view, and zero
	 * values are applied as they are. Checking width < height gives the same swap rule as height
	 * <= width elsewhere.
	 */
	private void updateSecondaryHaloOffset() {
		if(secondaryHalo != null && cell().getSecondaryItem() != null) {
            StormHashMap theItemView = cell().getSecondaryItem().itemView;
			if (theItemView != null) {
				float x = theItemView.getFloat("offsetX");
				float y = theItemView.getFloat("offsetZ");
                Item item = cell().getItem();
				
                if(item != null) {
                    if(item.isStove()) {
                        x += 0.2;
                        y += -0.3;
                    }
                    else if(item.isCounter()) {
                        x += 0.25;
                        y += 0.25;
                    }
                    if(item.width < item.height) {
                        float temp = y;
                        y = x;
                        x = temp;
                    }
                }
                secondaryHalo.setOffset(Vertex.make(x, 0, y));

				secondaryHalo.width = theItemView.getFloat("width");
				secondaryHalo.height = theItemView.getFloat("height");
			}
		}
    }
}
