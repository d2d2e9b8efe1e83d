/*
 * Shows an overlay with an item's name and growth status, centred on the screen point of a board
 * cell's item. update stores the cell and calls refresh. refresh either fills the labels, stamps
 * lastUpdated in seconds and moves the view, or hides it. show and hide switch visibility and
 * track it in canSeeMe, and show also needs a cell and detailsShouldShow to be true.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.util.StringUtil;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;

public class ItemDetailsViewBase extends FrameLayout {
	
	protected boolean onlyDetails;
	protected boolean canSeeMe;
	protected int lastUpdated;
	
	protected Cell cell;
	
	protected TextView nameLabel;
	protected TextView visitorNameLabel;
	protected TextView percentLabel;

	public ItemDetailsViewBase(Context context) {
		super(context);

		// TODO We might need to inflate the subclass's layout instead
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	    inflater.inflate( R.layout.item_details_view, this, true);
	    
	    nameLabel = (TextView) findViewById( R.id.name_label );
	    visitorNameLabel = (TextView) findViewById( R.id.visitor_name_label );
	    percentLabel = (TextView) findViewById( R.id.percentage_label );
        
    }
	
	/**
	 * Width in dp, multiplied by screen density in updatePosition to centre the view.
	 */
	protected int getLayoutWidth() {
		return 146;
	}
	
	protected int getLayoutHeight() {
		return 51;
	}

	/**
	 * The cell point plus the item's detail height and offset is projected to the screen, then
	 * moved up and left by half the layout size. With density 2 that is 146 px left and 51 px up,
	 * and the result is used as the top and left margins.
	 */
	protected void updatePosition() {
		
		Vertex p = Vertex.make( 0, cell.getItem().getOffsetDetail(), 0 );
		float density = getResources().getDisplayMetrics().density;
		
		CGPoint cgpoint = 
			DriveEngine.currentScene.screenCoordinatesForVertex( cell.getPoint().add(p).add(cell.getItem().getOffset() ) );
		cgpoint.x -= ( getLayoutWidth() * density / 2f );
		cgpoint.y -= ( getLayoutHeight() * density / 2f );
		
		RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT,
																			RelativeLayout.LayoutParams.WRAP_CONTENT);
		 
		p2.setMargins( (int) (cgpoint.x), (int) (cgpoint.y), 0, 0);
		
		setLayoutParams( p2);
		
	}

	public void update( Cell c ) { update( c, false ); }
	public void update( Cell c, boolean onlyDetails ) {
		this.cell = c;
		this.onlyDetails = onlyDetails;
		
		refresh();
	}
	
	
	/**
	 * On a foreign board, the details show for a cell that is neither cleared nor harvested when
	 * it can't be watered or the visitor has no water left. On the player's own board, the cell
	 * must also not be harvestable and must have either no secondary item or finished
	 * preprocessing below 100% without being dead, and ConfirmModel must have no attached cell.
	 */
	protected boolean detailsShouldShow() {
		
		boolean res = false;
		
		if ( cell != null ) {
			if ( GameContext.instance().isCurrentBoardForeign() ) {
				if ( !cell.canWater() || GameContext.instance().foreignProfileInfo.water <= 0 ) {
					if ( cell.itemId != Item.ITEM_ID_CLEARED ) if ( cell.itemId != Item.ITEM_ID_HARVESTED ) res = true;
				}
			} else {
				if ( cell.itemId != Item.ITEM_ID_CLEARED ) {
					if ( cell.itemId != Item.ITEM_ID_HARVESTED ) {
				if ( !cell.canHarvest() ) {
					if ( cell.secondaryItemId == 0 || ( cell.isPreprocessingCompleted() && cell.percentCompleted() < 1.0 && !cell.isDead() )) {
				if ( ConfirmModel.instance().getAttachedCell() == null ) {
					res = true;
				}}}}}}
		}
		
		return res;
		
	}
	
	protected void refreshData() {
		
		// Status is chosen in order: ready, withered, under construction, then time remaining.
		// Under construction needs flag bit 8 and less than 30 seconds since start. If none
		// applies the label is empty.
		String pct = "";
		
		if ( cell.percentCompleted() >= 1.0 ) {
			pct = "Ready to Harvest";
		} else if ( cell.isDead() ) {
			pct = "Withered";
		} else if ( cell.getItem().showsConstruction() &&
				( cell.flags & 8 ) != 0 &&
				cell.secondsSinceStart() < 30 ) {
			pct = "Under construction";
		} else if ( cell.getItem().maturity > 0 ) {
			pct = StringUtil.shortTimeRemainingString( cell.secondsToMaturity() );	
		}

        // Only the visitor name label shows in details-only mode. Otherwise only the name and
        // status labels show.
        if ( onlyDetails ) {
        	
        	visitorNameLabel.setVisibility( View.VISIBLE );
        	nameLabel.setVisibility( View.INVISIBLE );
        	percentLabel.setVisibility( View.INVISIBLE );
        	
        } else {
        	
        	visitorNameLabel.setVisibility( View.INVISIBLE );
        	nameLabel.setVisibility( View.VISIBLE );
        	percentLabel.setVisibility( View.VISIBLE );
        	
        }
        
		nameLabel.setText( cell.getItem().name );
		visitorNameLabel.setText( cell.getItem().name );
		percentLabel.setText( pct );
		
	}
	
	public boolean canRefresh() {
		return cell != null;
	}
	
	public void refresh() {
		
		if ( this.canRefresh() ) {
			if ( detailsShouldShow() ) {
				refreshData();
				// Stored in whole seconds, which timeSinceLastUpdate compares against the current
				// time in seconds.
				lastUpdated = (int) ( System.currentTimeMillis() / 1000 );
				updatePosition();
			} else {
				hide();
			}
		} else {
			hide();
		}
		
	}
	
	public int timeSinceLastUpdate() {
		return (int) ( System.currentTimeMillis() / 1000 - lastUpdated );
	}
	
	public void show() {
		// Acts only when the view is not already marked visible and has a cell whose details
		// should show.
		if ( !canSeeMe && detailsShouldShow() && canRefresh() ) {
			this.setVisibility( View.VISIBLE );
			canSeeMe = true;
		}
	}
	
	public boolean showing() {
		return canSeeMe;
	}
	
	public void hide() {
		// Only a view that show marked visible is hidden, so visibility set by other means is not
		// changed here.
		if ( canSeeMe ) {
			this.setVisibility( View.GONE );
			canSeeMe = false;
		}
	}

}
