/*
 * Presents the recipient list as a single section of rows with two neighbors per row.
 * giftableNeighbors and the selection map are read from the activity on every call, so reloadData
 * picks up a replaced list. The header shows the chosen item and the activity's label image.
 */
package com.belratix.dolphin.activity;

import android.view.View;
import android.view.ViewGroup;

import com.belratix.base.StormHashMap;
import com.belratix.base.view.TableViewAdapter;
import com.belratix.dolphin.view.PairRecipientsRowView;
import com.belratix.dolphin.view.RecipientsHeaderView;

class GiftRecipientActivityAdapter extends TableViewAdapter {
	
	private GiftRecipientActivity giftRecipientActivity;
	
	GiftRecipientActivityAdapter (GiftRecipientActivity activity) {
		giftRecipientActivity = activity;
	}
	
	@Override
	protected int getSections() {
		return 1;
	}

	@Override
	protected int getRows(int section) {
		int giftableNeighborsCount = giftRecipientActivity.giftableNeighbors.size();
		// Rounds up: 5 neighbors give (5+1)/2 = 3 rows, with the last row holding only a left
		// entry; 0 neighbors give 0 rows.
		int rows = (giftableNeighborsCount + 1) / 2; // There'll be 2 per row
		return rows;
	}

	@Override
	protected View getHeader(int section, View convertView, ViewGroup parent) {
		if (section == 0) {
			if (convertView == null) {
				convertView = new RecipientsHeaderView(giftRecipientActivity);
			}
			((RecipientsHeaderView)convertView).setWithItemIdAndLabelImage(giftRecipientActivity.itemId, giftRecipientActivity.labelImageId());
			return convertView;
		} else {
			return null;
		}
	}
	
	@Override
	protected boolean showHeaderForEmptySection(int section) {
		return false;
	}

	@Override
	protected View getView(int section, int row, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = new PairRecipientsRowView(giftRecipientActivity);
		}
		
		// Row r shows neighbors 2r and 2r+1. For example, row 2 shows indices 4 and 5, and with 5
		// neighbors index 5 does not exist, so the right entry is null.
		int nthGiftableNeighbor = row * 2;
		StormHashMap leftNeighborItem = (StormHashMap) giftRecipientActivity.giftableNeighbors.get(nthGiftableNeighbor);
		StormHashMap rightNeighborItem = null;
		if (nthGiftableNeighbor + 1 < giftRecipientActivity.giftableNeighbors.size()) {
			rightNeighborItem = (StormHashMap) giftRecipientActivity.giftableNeighbors.get(nthGiftableNeighbor + 1);
		}
		
		PairRecipientsRowView prrw = (PairRecipientsRowView) convertView;
		
		String leftProfileId = leftNeighborItem.getString("profileId");
		// A neighbor is drawn as selected exactly when its profile id is a key in the selection
		// map.
		String leftRecipient = (String) giftRecipientActivity.allSelectedRecipientProfileIds.get(leftProfileId);
		prrw.left.setUp(leftProfileId, leftNeighborItem.getInt("level"), leftNeighborItem.getString("name"), leftNeighborItem.getString("avatar"), leftRecipient != null);
		
		if (rightNeighborItem == null) {
			prrw.right.setVisibility(View.GONE);
		} else {
			// Needed because a recycled row may have had its right half hidden by an earlier
			// odd-sized last row.
			prrw.right.setVisibility(View.VISIBLE);
			String rightProfileId = rightNeighborItem.getString("profileId");
			String rightRecipient = (String) giftRecipientActivity.allSelectedRecipientProfileIds.get(rightProfileId);
			prrw.right.setUp(rightProfileId, rightNeighborItem.getInt("level"), rightNeighborItem.getString("name"), rightNeighborItem.getString("avatar"), rightRecipient != null);
		}
		
		return convertView;
	}

}
