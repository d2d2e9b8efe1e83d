/*
 * Feeds the message center list in sections. Section 0 has no rows and a text header with the
 * total message count. Sections 1 to 3 show received gifts, group invites and part requests under
 * image headers. RPG builds add sections 4 to 6 for attacks, protection events and hit list news.
 * Row counts and row data both come from the shared MessageSources lists, read by position, and
 * row views are reused from convertView when the list supplies one.
 */
package com.belratix.dolphin.activity;

import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.app.view.NeighborRequestRowView;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.TableViewAdapter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.ReceivedGiftItem;
import com.belratix.dolphin.view.PartRequestRowView;
import com.belratix.dolphin.view.ReceivedGiftRowView;

class MessageCenterActivityAdapter extends TableViewAdapter {
    private MessageCenterActivity messageCenterActivity;
    private MessageSources messageSources;
    
    MessageCenterActivityAdapter(MessageCenterActivity activity) {
        messageCenterActivity = activity;
        messageSources = MessageCenterActivity.messageSources();
    }

    @Override
    protected int getSections() {
        // RPG builds add the attack, protection and hit list sections, giving seven sections
        // instead of four.
        return (AppBase.RPG_STORY()) ? 7 : 4;
    }

    @Override
    protected View getHeader(int section, View convertView, ViewGroup parent) {
        View view;
        // Section 0's header is a plain TextView; a recycled header is cast back and restyled on
        // every call.
        if (section == 0) {
            TextView textView;
            if (convertView == null) {
                textView = new TextView(messageCenterActivity);
                view = textView;
                textView.setClickable(true);
            } else {
                textView = (TextView)convertView;
                view = textView;
	        }
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            // CRIME_STORY builds use white text and all others black; background 0 makes the
            // header transparent.
            int textColor = AppBase.CRIME_STORY()? Color.WHITE : Color.BLACK;
            textView.setTextColor(textColor);
            textView.setBackgroundColor(0);
            // newMessagesCount adds the sizes of all six lists, read or not, so 2 gifts and 1
            // invite give "  You have 3 messages.".
            textView.setText(String.format("  You have %d messages.", messageCenterActivity.newMessagesCount()));
        } else {
            ImageView imageView;
            if (convertView == null) {
                imageView = new ImageView(messageCenterActivity);
                imageView.setClickable(true);
            } else {
                imageView = (ImageView)convertView;
            }
            // Sections above 3 get an ImageView but no image resource here.
            if (section == 1) {
                imageView.setImageResource(R.drawable.section_header_pending_gifts);
            } else if (section == 2) {
                imageView.setImageResource(R.drawable.section_header_neighbor_requests);
            } else if (section == 3) {
                imageView.setImageResource(R.drawable.section_header_materials_requests);
            }
            view = imageView;
        }
        return view;
    }

    @Override
    protected int getRows(int section) {
        // Section 0 always reports zero rows and relies on showHeaderForEmptySection to stay
        // visible; any unknown section also returns 0.
        return (section == 0) ? 0 : 
               (section == 1) ? messageSources.receivedGifts.size() : 
               (section == 2) ? messageSources.groupInvites.size() : 
               (section == 3) ? messageSources.partRequests.size() : 
               (section == 4) ? messageSources.attacks.size() : 
               (section == 5) ? messageSources.protectionEvents.size() : 
               (section == 6) ? messageSources.hitlistNews.size() : 0;
    }
    
    @Override
    protected boolean showHeaderForEmptySection(int section) {
        // Only the count header is shown while empty, so gift and request sections with no items
        // show no header.
        return section == 0;
    }

    @Override
    protected View getView(int section, int row, View convertView, ViewGroup parent) {
        View cell = convertView;
        if (section == 1) {
            if (cell == null) {
                cell = new ReceivedGiftRowView(messageCenterActivity); 
            }
            ReceivedGiftRowView giftRow = (ReceivedGiftRowView)cell;
            // Set on every bind so a recycled gift row always calls back to this activity for
            // dismissed and pageNameToReturn.
            giftRow.pageSource = messageCenterActivity;
            ReceivedGiftItem receivedGiftItem = (ReceivedGiftItem)messageSources.receivedGifts.get(row);
            
            giftRow.setWithReceivedGiftItem(receivedGiftItem);
        } else if (section == 2) {
            if (cell == null)
                cell = new NeighborRequestRowView(messageCenterActivity);
            NeighborRequestRowView neighborRow = (NeighborRequestRowView)cell;
            StormHashMap requestItem = (StormHashMap)messageSources.groupInvites.get(row);
            neighborRow.setWithRequestItem(requestItem);
        } else if (section == 3) {
            if (cell == null)
                cell = new PartRequestRowView(messageCenterActivity);
            PartRequestRowView partRow = (PartRequestRowView)cell;
            StormHashMap requestItem = (StormHashMap)messageSources.partRequests.get(row);
            partRow.setWithRequestItem(requestItem);
        } else if (section == 4) {
            Log.d(AppConfig.LOG_TAG, "MessageCenterActivity.getView: section 4. ReceivedAttackRowView has not yet implemented.");
        } else if (section == 5) {
            Log.d(AppConfig.LOG_TAG, "MessageCenterActivity.getView: section 5. ProtectionRowView has not yet implemented.");
        } else if (section == 6) {
            Log.d(AppConfig.LOG_TAG, "MessageCenterActivity.getView: section 6. HitListNewsRowView has not yet implemented.");
        }

        return cell;
    }
}
