/*
 * Collects four optional action strings into an analytics Bundle under the keys listed below.
 * Values come from the setters or all at once from an ActionData via populateFrom. Each setter
 * marks the event dirty, so the next TrackedEvent.build clears the bundle and calls writeToBundle
 * again.
 */
package com.talronix.pepoandroid.helpers.analytics.events;

import android.os.Bundle;

/**
 * Bundle keys:
 * "action_e_id",
 * "action_e_kind",
 * "action_e_subkind",
 * "action_extra_data"
 */
public class ActionEvent extends TrackedEvent {
    private String actionId = null;
    private String actionKind = null;
    private String actionSubkind = null;
    private String actionExtraData = null;

    public interface ActionData extends EventData {
        String getActionExtraData();

        String getActionId();

        String getActionKind();

        String getActionSubkind();
    }

    /**
     * Casts data to ActionData, so any other EventData type throws ClassCastException and null
     * throws NullPointerException. A null getter result clears that field.
     */
    public void populateFrom(EventData data) {
        setActionId(((ActionData) data).getActionId());
        setActionKind(((ActionData) data).getActionKind());
        setActionSubkind(((ActionData) data).getActionSubkind());
        setActionExtraData(((ActionData) data).getActionExtraData());
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
        setDirty(true);
    }

    public void setActionKind(String actionKind) {
        this.actionKind = actionKind;
        setDirty(true);
    }

    public void setActionSubkind(String actionSubkind) {
        this.actionSubkind = actionSubkind;
        setDirty(true);
    }

    public void setActionExtraData(String actionExtraData) {
        this.actionExtraData = actionExtraData;
        setDirty(true);
    }

    @Override
    public void writeToBundle(Bundle bundle) {
        // Null and empty values are skipped, so a cleared field leaves its key out of the rebuilt
        // bundle.
        if (isNotEmpty(actionId)) {
            bundle.putString("action_e_id", actionId);
        }
        if (isNotEmpty(actionKind)) {
            bundle.putString("action_e_kind", actionKind);
        }
        if (isNotEmpty(actionSubkind)) {
            bundle.putString("action_e_subkind", actionSubkind);
        }
        if (isNotEmpty(actionExtraData)) {
            bundle.putString("action_extra_data", actionExtraData);
        }
    }
}
