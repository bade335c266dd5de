/*
 * Describes where an action came from as five optional strings, written to an analytics Bundle
 * under the keys below. The values are set one at a time or copied from a SourceData by
 * populateFrom. Each setter marks the event dirty, so TrackedEvent.build rebuilds the bundle from
 * scratch, and writeToBundle copies only non-empty values.
 */
package com.talronix.pepoandroid.helpers.analytics.events;

import android.os.Bundle;

/**
 * Bundle keys:
 * "source",
 * "source_id",
 * "source_position",
 * "source_view_id",
 * "source_extra_data"
 */
public class SourceEvent extends TrackedEvent {
    private String source = null;
    private String sourceId = null;
    private String sourcePosition = null;
    private String sourceViewId = null;
    private String sourceExtraData = null;

    public interface SourceData extends EventData {

        String getSource();

        String getSourceExtraData();

        String getSourceId();

        String getSourcePosition();

        String getSourceViewId();
    }

    /**
     * Casts to SourceData, so other EventData types throw ClassCastException. Null getter results
     * overwrite earlier values.
     */
    public void populateFrom(EventData data) {
        setSource(((SourceData) data).getSource());
        setSourceId(((SourceData) data).getSourceId());
        setSourcePosition(((SourceData) data).getSourcePosition());
        setSourceExtraData(((SourceData) data).getSourceExtraData());
        setSourceViewId(((SourceData) data).getSourceViewId());
    }

    public void setSource(String source) {
        this.source = source;
        setDirty(true);
    }

    public void setSourcePosition(String sourcePosition) {
        this.sourcePosition = sourcePosition;
        setDirty(true);
    }

    /**
     * sourceViewId is the only field here with a getter; the other values are readable only
     * through the built bundle.
     */
    public String getSourceViewId() {
        return sourceViewId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
        setDirty(true);
    }

    public void setSourceViewId(String sourceViewId) {
        this.sourceViewId = sourceViewId;
        setDirty(true);
    }

    public void setSourceExtraData(String sourceExtraData) {
        this.sourceExtraData = sourceExtraData;
        setDirty(true);
    }

    @Override
    public void writeToBundle(Bundle bundle) {
        // Each key is written only for a non-null, non-empty value. For example, source "feed"
        // with an empty sourceId yields a bundle holding just "source".
        if (isNotEmpty(source)) {
            bundle.putString("source", source);
        }
        if (isNotEmpty(sourceId)) {
            bundle.putString("source_id", sourceId);
        }
        if (isNotEmpty(sourcePosition)) {
            bundle.putString("source_position", sourcePosition);
        }
        if (isNotEmpty(sourceViewId)) {
            bundle.putString("source_view_id", sourceViewId);
        }
        if (isNotEmpty(sourceExtraData)) {
            bundle.putString("source_extra_data", sourceExtraData);
        }
    }
}
