/*
 * Builds sub-heading text from feed entity content data, replacing placeholders after the base
 * constructor has set the payload.
 */
package com.talronix.pepoandroid.helpers.formattedContentProviders.content.feed;

import com.talronix.pepoandroid.pojos.feed.FeedContentData;

public class FeedEntitySubHeading extends FormattedContentBase {

    public FeedEntitySubHeading(FeedContentData contentData)
    {
        super(contentData, TextKind.SUB_HEADING);
        super.replacePlaceholders();
    }
}
