/*
 * Produces ExtendedSubHeading objects from the same ExtendedTextData that UFContentProvider
 * formats as headings, in its own per-instance cache. getContent is inherited unchanged, so
 * results come back typed as FormattedBaseData.
 */
package com.talronix.pepoandroid.helpers.formattedContentProviders.providers.feed;

import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseData;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.feed.ExtendedSubHeading;
import com.talronix.pepoandroid.helpers.formattedContentProviders.providers.FormattedContentProvider;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.uf.ExtendedTextData;

public class UFSummaryContentProvider extends FormattedContentProvider {
    public UFSummaryContentProvider() {
    }

    @Override
    protected BaseData loadEntity(String id) {
        // Loads fresh data on every getContent call, even when a subheading for that entity is
        // already cached.
        return loadUFData(id);
    }

    protected ExtendedTextData loadUFData(String id) {
        return CachedEntityGetter.getInstance().getUFContentData(id);
    }

    @Override
    protected FormattedBaseData createContent(BaseData data) {
        ExtendedSubHeading summary;
        if (data == null) {
            summary = null;
        } else {
            // Other BaseData types throw ClassCastException here.
            ExtendedTextData textData = (ExtendedTextData) data;
            summary = new ExtendedSubHeading(textData);
        }
        return summary;
    }
}
