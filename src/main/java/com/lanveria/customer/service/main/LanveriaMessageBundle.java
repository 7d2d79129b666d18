package com.lanveria.customer.service.main;

import android.os.Bundle;

/**
 * This pairs an action type with its bundle. The bundle is held by reference, not copied.
 */
public class LanveriaMessageBundle {
    private Bundle mBundle;
    private LanveriaConversation.ActionType mType;

    public LanveriaMessageBundle(LanveriaConversation.ActionType type, Bundle bundle) {
        mBundle = bundle;
        mType = type;
    }

    public Bundle getmBundle() {
        return mBundle;
    }

    public void setmBundle(Bundle mBundle) {
        this.mBundle = mBundle;
    }

    public LanveriaConversation.ActionType getmType() {
        return mType;
    }

    public void setmType(LanveriaConversation.ActionType mType) {
        this.mType = mType;
    }
}
