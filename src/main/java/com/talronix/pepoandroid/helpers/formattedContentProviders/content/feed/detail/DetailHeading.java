/*
 * Builds heading-kind formatted text from search message data, which goes to the base class
 * directly as the payload, then replaces placeholders in it.
 */
package com.talronix.pepoandroid.helpers.formattedContentProviders.content.feed.detail;

import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseDataWithPayload;
import com.talronix.pepoandroid.pojos.chat.SearchMessageData;

public class DetailHeading extends FormattedBaseDataWithPayload {

    public DetailHeading(SearchMessageData searchMessageData)
    {
        super(searchMessageData, TextKind.HEADING);
        super.replacePlaceholders();
    }
}
