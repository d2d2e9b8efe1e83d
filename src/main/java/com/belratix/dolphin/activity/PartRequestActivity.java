/*
 * Reuses the gift recipient screen to ask group members for an item. Every group member in
 * GameContext is offered as a recipient. Sending calls the part request API with the selected
 * profile ids and passes the reply to the same handler the gift flow uses. Going back flips to the
 * ConstructableActivity screen.
 */
package com.belratix.dolphin.activity;

import android.content.Intent;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;

import java.util.ArrayList;

public class PartRequestActivity extends GiftRecipientActivity {

    @Override
    protected void setPotentialRecipients() {
        ArrayList<Object> neighbors = GameContext.instance().groupMembers;
        // Builds a new list on each call, copying the group members into it; with no members it
        // stays empty.
        this.giftableNeighbors = new ArrayList<Object>();
        if (neighbors != null) {
            this.giftableNeighbors.addAll(neighbors);
        }
    }

    @Override
    protected void performSend() {
        StormApi.instance()
                .requestPart(this.itemId,
                        this.allSelectedRecipientProfileIds.keySet(),
                        new StormApiRequestDelegate() {
                            public void apiCalledWithResult(StormHashMap result) {
                                didReceiveSendGiftsResponse(result);
                            }
                        });
    }

    @Override
    protected int getContentViewId() {
        return R.layout.part_request_activity;
    }

    @Override
    protected void goBack() {
        Intent intent = CallCenter.getActivityIntent(this,
                "ConstructableActivity");
        transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide,
                AppBase.menuFlipOverSound);
    }

    @Override
    public int labelImageId() {
        return R.drawable.label_request_from_neighbors;
    }
}
