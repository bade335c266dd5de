/*
 * Builds sub-heading formatted text from extended text data, replacing its placeholders right
 * after the base constructor stores it.
 */
package com.talronix.pepoandroid.helpers.formattedContentProviders.content.feed;

import com.talronix.pepoandroid.pojos.uf.ExtendedTextData;

public class ExtendedSubHeading extends FormattedContentBase {

    public ExtendedSubHeading(ExtendedTextData contentData)
    {
        super(contentData, TextKind.SUB_HEADING);
        super.replacePlaceholders();
    }
}
