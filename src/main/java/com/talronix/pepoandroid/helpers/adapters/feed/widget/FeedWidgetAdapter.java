/*
 * Base RecyclerView adapter and view holder for feed widgets that show a list of item ids, each
 * card bound from its id. onBindViewHolder drives every bind in a fixed order: it links the holder
 * to the adapter, clears it with unbind, stores the id, sets the remove button's visibility from
 * the listener, lets the subclass attachClickListeners, then sets margins. The adapter holds the
 * listener weakly, and each holder reaches it through a weak reference to its adapter. Click
 * callbacks therefore quietly stop once either object is collected. Clicks are forwarded as item
 * ids through FeedWidgetListener.
 */
package com.talronix.pepoandroid.helpers.adapters.feed.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.talronix.pepoandroid.customview.WrapContentLinearLayoutManager;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class FeedWidgetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static Long unsetId = -1L;

    /**
     * Weak, so the adapter does not keep the listener reachable; getListener returns null after
     * the listener is collected.
     */
    WeakReference<FeedWidgetListener> listenerRef;

    /**
     * Ids in display order: position n shows itemIds.get(n). This must be set before the
     * RecyclerView asks for the count, since getItemCount reads its size directly.
     */
    ArrayList<Long> itemIds = null;

    private WrapContentLinearLayoutManager layoutManager;

    public FeedWidgetListener getListener(){
        return null == listenerRef ? null : listenerRef.get();
    }

    public void setListener(FeedWidgetListener listener){
        this.listenerRef = new WeakReference<>(listener);
    }

    /**
     * The order matters. unbind must run before setItemId because it resets itemId to null.
     * attachClickListeners must come after setItemId because subclasses load their data by the
     * bound id. The remove button is hidden only when a listener exists and reports not removable;
     * with no listener it is shown.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        //Get the view holder
        FeedWidgetViewHolder viewHolder = (FeedWidgetViewHolder) holder;
        viewHolder.setAdapter(this);
        //Clean the view holder.
        viewHolder.unbind();
        //Bind the id to the view holder
        viewHolder.setItemId(itemIds.get(position));


        FeedWidgetListener listener = getListener();
        //Hide the delete option if item is not removable
        if(null != listener && !listener.isRemovable()){
            viewHolder.hideRemoveButton();
        }else{
            //Show the delete option
            viewHolder.showRemoveButton();
        }

        //Attach click listeners to the view holder
        viewHolder.attachClickListeners();
        viewHolder.applyItemMargins(position);
    }

    @Override
    public int getItemCount() {
        return getItemIds().size();
    }

    public ArrayList<Long> getItemIds() {
        return itemIds;
    }

    public void setItemIds(ArrayList<Long> itemIds) {
        this.itemIds = itemIds;
    }

    public void setLayoutManager(WrapContentLinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Returns -1 when no ids are set or the id is absent. indexOf compares with equals, so boxed
     * Long ids match by value.
     */
    public int indexOfItem(Long objectId) {
        return null == itemIds ? -1 : itemIds.indexOf(objectId);
    }

    /**
     * Every callback receives the bound item id. isRemovable is read on each bind to decide
     * whether the remove button shows.
     */
    public interface FeedWidgetListener{
        void onItemClicked(Long itemId);
        void onRemoveClicked(Long itemId);
        boolean isRemovable();
    }

    /**
     * Base holder that keeps its adapter weakly and gets the listener from it, so each callback
     * goes to the adapter's current listener.
     */
    public static abstract class FeedWidgetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        WeakReference<FeedWidgetAdapter> adapterRef = null;
        protected Long itemId;

        protected ViewGroup rootView = null;
        protected View removeButton = null;

        public FeedWidgetAdapter getAdapter(){
            return null == adapterRef ? null : adapterRef.get();
        }
        public void setAdapter(FeedWidgetAdapter adapter){
            this.adapterRef = new WeakReference<>(adapter);
        }


        /**
         * Subclasses rely on this running first: rootView and removeButton are set here, before
         * their own view lookups.
         */
        public FeedWidgetViewHolder(View view){
            super(view);
            this.rootView = (ViewGroup) view;
            initRemoveButton(rootView);
        }

        public FeedWidgetListener getListener(){
            FeedWidgetAdapter adapter = getAdapter();
            return null == adapter ? null : adapter.getListener();
        }

        public Long getBoundItemId() {
            return this.itemId;
        }

        public void setItemId(Long itemId) {
            this.itemId = itemId;
        }

        /**
         * Clearing itemId and both listeners means a recycled holder reports no clicks for its old
         * item until attachClickListeners runs again.
         */
        public void unbind() {
            this.itemId = null;

            if(null != this.rootView) {
                this.rootView.setOnClickListener(null);
            }

            if(null != this.removeButton) {
                this.removeButton.setOnClickListener(null);
            }
        }

        /**
         * The found view is passed to ToolbarHelper.expandTouchArea with 30. The methods below
         * check removeButton for null before using it.
         */
        protected void initRemoveButton(ViewGroup rootView){
            this.removeButton = rootView.findViewById(R.id.remove_button);
            ToolbarHelper.expandTouchArea(this.removeButton, 30);
        }

        public void hideRemoveButton(){
            if(null != this.removeButton) {
                this.removeButton.setVisibility(View.GONE);
            }
        }

        public void showRemoveButton(){
            if(null != this.removeButton) {
                this.removeButton.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Root taps report onItemClicked and remove taps report onRemoveClicked; any other view is
         * ignored here.
         */
        @Override
        public void onClick(View view) {
            if(rootView == view){
                notifyItemClicked();
            }else if(removeButton == view){
                notifyRemoveClicked();
            }
        }

        public void attachClickListeners(){
            if(null != rootView) {
                rootView.setOnClickListener(this);
            }

            if(null != removeButton){
                removeButton.setOnClickListener(this);
            }
        }

        protected void notifyItemClicked(){
            FeedWidgetListener listener = getListener();
            if(null != listener){
                listener.onItemClicked(getBoundItemId());
            }
        }

        protected void notifyRemoveClicked(){
           FeedWidgetListener listener = getListener();
            if(null != listener){
                listener.onRemoveClicked(getBoundItemId());
            }
        }

        /**
         * Every card gets a dp_10 left margin, and the last card also gets a dp_10 right margin.
         * With 3 items, for example, only position 2 (2 + 1 == 3) has both. This relies on the
         * adapter that onBindViewHolder set just before.
         */
        protected void applyItemMargins(int position){
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) rootView.getLayoutParams();
            if(position + 1 == getAdapter().getItemCount()){
                //If its the last item on the list
                layoutParams.setMargins(ResourceHelper.getDimensionValue(R.dimen.dp_10), 0, ResourceHelper.getDimensionValue(R.dimen.dp_10), 0);
            }else{
                //If its on other position
                layoutParams.setMargins(ResourceHelper.getDimensionValue(R.dimen.dp_10), 0, 0, 0);
            }
        }



    }
}
