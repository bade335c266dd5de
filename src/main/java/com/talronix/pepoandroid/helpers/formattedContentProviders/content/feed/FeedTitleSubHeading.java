/*
 * Builds sub-heading text from activity content data, replacing its placeholders after the base
 * constructor has set the payload.
 */
package com.talronix.pepoandroid.helpers.formattedContentProviders.content.feed;

import com.talronix.pepoandroid.pojos.feed.MyActivityContentData;

public class FeedTitleSubHeading extends FormattedContentBase {

    public FeedTitleSubHeading(MyActivityContentData contentData)
    {
        super(contentData, TextKind.SUB_HEADING);
        super.replacePlaceholders();
    }
}
