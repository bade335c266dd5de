/*
 * Points the shared feed logic at the my-activity endpoint and its own content store; pending
 * messages stay off because supportsPending is not overridden.
 */
package com.talronix.pepoandroid.helpers.ViewModel.feed;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.BaseContentEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.MyActivityContentEM;

public class MyActivityViewModel extends FeedViewModel {

    @Override
    protected String getApiPath() {
        return "api/v1/feed/my-activity";
    }

    @Override
    protected BaseContentEM getContentEM() {
        return MyActivityContentEM.getInstance();
    }
}
