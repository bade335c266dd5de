/*
 * Builds heading-kind formatted text from extended text data, replacing placeholders once the base
 * constructor has run.
 */
package com.talronix.pepoandroid.helpers.formattedContentProviders.content.feed;

import com.talronix.pepoandroid.pojos.uf.ExtendedTextData;

public class ExtendedHeading extends FormattedContentBase {

    public ExtendedHeading(ExtendedTextData contentData)
    {
        super(contentData, TextKind.HEADING);
        super.replacePlaceholders();
    }
}
