/*
 * Base clickable span that holds its content weakly. On click it records getAction and getEntity
 * through the content's trackLink, with the content's source. Once the content is collected a
 * click records nothing; subclasses call super.onClick before notifying their own listeners.
 */
package com.talronix.pepoandroid.helpers.formattedContentProviders.spans;

import android.text.style.ClickableSpan;
import android.view.View;

import com.talronix.pepoandroid.helpers.analytics.events.ActionEvent;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseData;

import java.lang.ref.WeakReference;

public abstract class ClickableContentSpan extends ClickableSpan {

    WeakReference<FormattedBaseData> contentRef;

    protected FormattedBaseData getContent() {
        return contentRef == null ? null : contentRef.get();
    }

    public ClickableContentSpan(FormattedBaseData content) {
        contentRef = new WeakReference<>(content);
    }

    @Override
    public void onClick(View widget) {
        FormattedBaseData content = getContent();
        if (content != null) {
            content.trackLink(getAction(), getEntity(), content.getSource());
        }
    }

    protected abstract String getAction();
    protected abstract ActionEvent.ActionData getEntity();
}
