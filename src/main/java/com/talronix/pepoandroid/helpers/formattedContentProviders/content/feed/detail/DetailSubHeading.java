/*
 * Builds sub-heading formatted text from search message data, which goes to the base class
 * directly as the payload, then replaces placeholders in it.
 */
package com.talronix.pepoandroid.helpers.formattedContentProviders.content.feed.detail;

import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseDataWithPayload;
import com.talronix.pepoandroid.pojos.chat.SearchMessageData;

public class DetailSubHeading extends FormattedBaseDataWithPayload {

    public DetailSubHeading(SearchMessageData searchMessageData)
    {
        super(searchMessageData, TextKind.SUB_HEADING);
        super.replacePlaceholders();
    }
}
