/*
 * A sheet with Stop and Cancel actions that reports to a weakly held listener. Cancel, a click
 * with the stop_cancel_main_layout id, or any touch on the main view asks the listener to dismiss.
 * Stop signals loading, dismisses, and POSTs a go-offline request for the chat id given to
 * setmChatId. The response clears loading and calls onSuccess when its success flag is true. The
 * inflated view is not added to this layout, so callers fetch it with getMainView.
 */
package com.talronix.pepoandroid.customview.messageview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;

public class StopCancelBottomSheet extends FrameLayout implements View.OnClickListener, View.OnTouchListener
{
    public interface StopCancelListener
    {
        void onSuccess();

        void onLoadingChanged(boolean loading);

        void onDismiss();
    }

    /**
     * Stays 0 until setmChatId is called, and goOffline puts whatever it holds into the request
     * URL.
     */
    private long chatId;

    private View mainView;

    private WeakReference<StopCancelListener> listener;

    private TextView stopButton;

    private TextView cancelButton;

    public StopCancelBottomSheet(Context context)
    {
        super(context);
        // attachToRoot is false, so the inflated root is returned rather than added as a child of
        // this FrameLayout.
        this.mainView = LayoutInflater.from(context).inflate(R.layout.stop_cancel_bottom_sheet, this, false);
        this.mainView.setOnClickListener(this);
        stopButton = (TextView) mainView.findViewById(R.id.stop);
        cancelButton = (TextView) mainView.findViewById(R.id.cancel);

        stopButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // This listener returns false, so the click handling above still receives events.
        this.mainView.setOnTouchListener(this);
    }

    public View getMainView()
    {
        return mainView;
    }

    public void setmListener(StopCancelListener interactionListener)
    {
        this.listener = new WeakReference<>(interactionListener);
    }

    public void setmChatId(long chatId)
    {
        this.chatId = chatId;
    }

    private StopCancelListener getmListener()
    {
        return this.listener != null ? this.listener.get() : null;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.cancel:
                StopCancelListener stopCancelListener = getmListener();
                if (stopCancelListener != null)
                {

                    stopCancelListener.onDismiss();
                }
                break;
            case R.id.stop_cancel_main_layout:
                StopCancelListener stopCancelListener2 = getmListener();
                if (stopCancelListener2 != null)
                {

                    stopCancelListener2.onDismiss();
                }
                break;
            case R.id.stop:
                StopCancelListener stopCancelListener3 = getmListener();
                if (stopCancelListener3 != null)
                {
                    // Loading is signalled before the dismissal, and goOffline runs even when
                    // there is no listener.
                    stopCancelListener3.onLoadingChanged(true);
                    stopCancelListener3.onDismiss();
                }

                goOffline();
                break;
        }
    }

    private void goOffline()
    {
        try
        {
            RequestQueue requestQueue = VolleyManager.getRequestQueue();
            JSONObject jsonObject = new JSONObject();
            // For example, chatId 42 gives api/v1/conversation/42/go-offline-for-ama-post;
            // Locale.US keeps the digits ASCII.
            String url = String.format(Locale.US, "api/v1/conversation/%d/go-offline-for-ama-post", this.chatId);
            requestQueue.add(new ApiJsonRequest(com.android.volley.Request.Method.POST, url, jsonObject,
                    null, createResponseListener(), null));
        }
        catch (Exception e)
        {
            // onLoadingChanged(false) is only called from a response, so an exception here only
            // prints a stack trace.
            e.printStackTrace();
        }
    }
    private Response.ResponseListener<JSONObject> createResponseListener()
    {
        return new Response.ResponseListener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                handleResponse(response);
            }

            public void handleResponse(JSONObject response)
            {
                try
                {
                    // The listener is looked up when the response arrives, not when the request
                    // was sent.
                    StopCancelListener stopCancelListener = getmListener();
                    if(stopCancelListener != null) {
                        // Loading is cleared before the success check, so both outcomes reset it.
                        stopCancelListener.onLoadingChanged(false);
                    }
                    // getBoolean throws when the key is missing or is not a boolean, and the catch
                    // below handles that.
                    if(response.getBoolean("success"))
                    {
                        if(stopCancelListener != null) {
                            stopCancelListener.onSuccess();
                        }
                    }
                    else
                    {
                        response.getJSONObject("err");
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
    }


    /**
     * Every touch event on the main view, including down, move and up, calls onDismiss, so one
     * gesture can dismiss several times. Returning false leaves click handling active.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        StopCancelListener stopCancelListener = getmListener();
        if (stopCancelListener != null)
        {

            stopCancelListener.onDismiss();
        }
        return false;
    }
}
