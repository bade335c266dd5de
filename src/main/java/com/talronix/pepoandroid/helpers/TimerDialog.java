/*
 * Shows a dialog listing timer durations from a TimerAdapter and keeps the chosen number of
 * seconds, forwarding choices to a listener. The adapter is built with this object as its
 * callback, so a row tap reaches onTimerSelected, which stores the value and reports it through
 * onSecondsChanged. The mode string must be set before show(), because show() passes it to the
 * adapter and uses it to pick the OK label and whether the text line appears. The context and
 * listener are held weakly, so show() does nothing once the context has been collected, and
 * callbacks are skipped once the listener is gone.
 */
package com.talronix.pepoandroid.helpers;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.talronix.production.R;
import com.talronix.pepoandroid.helpers.adapters.TimerAdapter;

import java.lang.ref.WeakReference;

public class TimerDialog implements TimerAdapter.TimerListener{

    /**
     * Default of 2*60*60 = 7200 seconds, that is two hours.
     */
    int remainingSeconds = 2*60*60;
    boolean enabled = true;
    String mode = "";
    /**
     * Built during field initialisation, so it captures remainingSeconds 7200 and mode "" as they
     * are at that moment; a later setMode only reaches the adapter when show() calls setType.
     */
    private TimerAdapter adapter = new TimerAdapter(remainingSeconds, mode, this);
    private WeakReference<TimerListener> listenerRef;
    private WeakReference<Context> contextRef;
    /**
     * Starts as the subtitle and is shown only in live_qa mode; setText stores it even before the
     * dialog exists, so a later show() still displays it.
     */
    private CharSequence liveText;
    String title;
    String subtitle;
    private TextView timerText;

    public void setText(CharSequence text) {
        this.liveText = text;

        if(timerText != null)
            timerText.setText(text);
    }

    public int getRemainingSeconds() {
        return remainingSeconds;
    }

    /**
     * Unlike onTimerSelected, this also moves the adapter's selection so the list matches the
     * stored value.
     */
    public void setRemainingSeconds(int remainingSeconds) {
        this.remainingSeconds = remainingSeconds;
        adapter.setSelected(remainingSeconds);
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public TimerDialog(String title, String subtitle, Context context) {
        this.title = title;
        this.subtitle = subtitle;
        this.contextRef = new WeakReference<Context>(context);
        this.liveText = subtitle;

    }

    public void setListener(TimerListener listener){
        listenerRef = new WeakReference<TimerListener>(listener);
    }

    public String getFormattedTime(){
        return adapter != null ? adapter.getLabel(remainingSeconds) : "";
    }

    public Context getContext() {

        return contextRef != null ? contextRef.get() : null;
    }

    public TimerListener getListener() {

        return listenerRef != null ? listenerRef.get() : null;
    }

    /**
     * Builds a fresh Dialog on each call; timerText is rebound to the newest dialog's view, so
     * setText updates only that one.
     */
    public void show(){

        if(getContext() != null){
            adapter.setType(mode);
            final Dialog dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); //Remove title bar
            dialog.setContentView(R.layout.spotlight_timer_dialog);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); //Set transparent background
            ListView timerList = (ListView) dialog.findViewById(R.id.spotlight_timer_list);
            timerList.setAdapter(adapter);

            TextView title = (TextView) dialog.findViewById(R.id.title);
            TextView btnOK = (TextView) dialog.findViewById(R.id.btn_apply);
            TextView btnCancel = (TextView) dialog.findViewById(R.id.btn_cancel);

            title.setText(this.title);

            timerText = (TextView) dialog.findViewById(R.id.text);

            // Matching ignores case; any other mode leaves the OK text and the text line's
            // visibility as the layout defines them.
            if(mode.equalsIgnoreCase("spotlight")){
                btnOK.setText(AppGlobals.application.getResources().getString(R.string.apply));
                timerText.setVisibility(View.GONE);
            }else if(mode.equalsIgnoreCase("live_qa")){
                btnOK.setText(AppGlobals.application.getResources().getString(R.string.go_live));
                timerText.setText(liveText);
                timerText.setVisibility(View.VISIBLE);
            }

            btnOK.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The dialog closes before the listener runs, and onApply receives the adapter
                    // so the listener can read the current selection.
                    dialog.dismiss();
                    TimerListener listener = getListener();

                    if(listener != null)
                        listener.onApply(mode, adapter);
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                    TimerListener listener = getListener();

                    if(listener != null)
                        listener.onCancel(mode);
                }
            });

            dialog.show();
        }
    }

    /**
     * The adapter calls this on a row tap; only the value is kept and index is ignored.
     */
    @Override
    public void onTimerSelected(int value, int index) {

        remainingSeconds = value;

        TimerListener listener = getListener();

        if(listener != null)
            listener.onSecondsChanged(value);
    }

    public interface  TimerListener{

        void onApply(String mode, TimerAdapter adapter);
        void onCancel(String mode);
        void onSecondsChanged(int seconds);
    }
}
