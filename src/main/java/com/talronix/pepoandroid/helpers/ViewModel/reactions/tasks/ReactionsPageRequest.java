/*
 * Request action bound to a MessageReactionsViewModel: after the base success handling runs, the
 * response is forwarded to that parent's handleReactionResponse.
 */
package com.talronix.pepoandroid.helpers.ViewModel.reactions.tasks;

import com.talronix.pepoandroid.helpers.ViewModel.PagedListViewModel;
import com.talronix.pepoandroid.helpers.ViewModel.request.ActionViewModel;
import com.talronix.pepoandroid.helpers.ViewModel.reactions.MessageReactionsViewModel;

import org.json.JSONObject;

public class ReactionsPageRequest extends ActionViewModel {
    public ReactionsPageRequest(PagedListViewModel viewModel) {
        super(viewModel);
    }

    @Override
    public PagedListViewModel getParent() {
        return register();
    }


    /**
     * Casts the parent given at construction, so building this with any other PagedListViewModel
     * makes this method and getParent throw ClassCastException.
     */
    public MessageReactionsViewModel register() {
        return (MessageReactionsViewModel) super.getParent();
    }



    @Override
    public void notifySuccess(JSONObject jsonObject) {
        super.notifySuccess(jsonObject);
        register().handleReactionResponse(jsonObject);
    }
}
