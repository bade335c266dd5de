/*
 * Builds heading-kind text from activity content data, replacing its placeholders after the base
 * constructor has set the payload.
 */
package com.talronix.pepoandroid.helpers.formattedContentProviders.content.feed;

import com.talronix.pepoandroid.pojos.feed.MyActivityContentData;

public class FeedTitleHeading extends FormattedContentBase {

    public FeedTitleHeading(MyActivityContentData contentData)
    {
        super(contentData, TextKind.HEADING);
        super.replacePlaceholders();
    }
}
