/*
 * Builds heading-kind text from feed entity content data, replacing placeholders after the base
 * constructor sets the payload.
 */
package com.talronix.pepoandroid.helpers.formattedContentProviders.content.feed;

import com.talronix.pepoandroid.pojos.feed.FeedContentData;

public class FeedEntityHeading extends FormattedContentBase {

    public FeedEntityHeading(FeedContentData contentData)
    {
        super(contentData, TextKind.HEADING);
        super.replacePlaceholders();
    }
}
