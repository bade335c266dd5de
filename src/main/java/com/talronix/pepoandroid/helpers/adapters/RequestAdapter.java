/*
 * Lists request profiles, each in a shared user row whose two action buttons become Accept and
 * Reject and whose body opens the requester's page. addRequest, removeRequest and clearRequests
 * edit the caller's list directly and trigger no redraw themselves. The view holder rides in the
 * row's tag, so recycled rows skip inflation. Each click hands the listener the ProfileSummary
 * bound at that moment, and a null listener makes every click a no-op.
 */
package com.talronix.pepoandroid.helpers.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talronix.pepoandroid.pojos.ProfileSummary;

import java.util.ArrayList;

/**
 * Pending co-host or participation requests of a channel, each with Accept and Reject. The list is
 * the caller's, kept by reference; the caller notifies after changing it.
 */
public class RequestAdapter extends BaseAdapter {

    private ArrayList<ProfileSummary> requests;
    private RequestAdapterListener listener;

    public RequestAdapter(ArrayList<ProfileSummary> requests, RequestAdapterListener listener) {
        this.requests = requests;
        this.listener = listener;
    }

    public void addRequest(ProfileSummary request) {
        requests.add(request);
    }

    public void removeRequest(ProfileSummary request) {
        // Removal relies on ProfileSummary equality and drops only the first match; no match
        // leaves the list unchanged.
        requests.remove(request);
    }

    public void clearRequests() {
        requests.clear();
    }

    @Override
    public int getCount() {
        return requests.size();
    }

    @Override
    public Object getItem(int position) {
        return requests.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is the profile id, not the position.
        return requests.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserRowViewHolder holder;
        if (convertView == null) {
            convertView = UserRowViewHolder.inflate(parent);
            holder = new UserRowViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // A recycled row reuses the holder stored in its tag when it was first inflated.
            holder = (UserRowViewHolder) convertView.getTag();
        }
        final ProfileSummary request = requests.get(position);
        holder.bind(request.getId());
        // Both buttons are made visible and relabelled on every bind, so the row never depends on
        // whatever state the holder was left in.
        holder.primaryAction.setVisibility(View.VISIBLE);
        holder.primaryAction.setText("Accept");
        // Listeners are recreated on every bind because they capture this row's request; a
        // recycled row would otherwise act on its earlier request.
        holder.primaryAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRequestAccepted(request);
                }
            }
        });
        holder.secondaryAction.setVisibility(View.VISIBLE);
        holder.secondaryAction.setText("Reject");
        holder.secondaryAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRequestRejected(request);
                }
            }
        });
        // A tap on the row body passes the profile id as the page id.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPageRequested(request.getId());
                }
            }
        });
        return convertView;
    }

    public interface RequestAdapterListener {
        void onRequestAccepted(ProfileSummary request);

        void onRequestRejected(ProfileSummary request);

        void onPageRequested(long pageId);
    }
}
