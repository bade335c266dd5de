package com.talronix.pepoandroid.customview.toolcomponents;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.talronix.production.R;

import java.lang.ref.WeakReference;

/**
 * The "+" menu of the navigation bar: spotlight, question, story and channel. Each row's click goes
 * to the host by the row's id; the host starts the screen and dismisses this dialog.
 */
public class AddButtonFragment extends BaseOptionsDialog {

    /**
     * Starts as a reference to null so that get() is safe before onAttach runs.
     */
    WeakReference<AddButtonListener> listenerRef = new WeakReference<AddButtonListener>(null);

    @Override
    void addOptionViews(LinearLayout linearLayout) {
        LayoutInflater.from(getContext()).inflate(R.layout.add_button_options, linearLayout, true);
        linearLayout.findViewById(R.id.spotlight_now).setOnClickListener(this);
        linearLayout.findViewById(R.id.ask_a_question).setOnClickListener(this);
        linearLayout.findViewById(R.id.share_a_story).setOnClickListener(this);
        linearLayout.findViewById(R.id.create_a_channel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored if the host has been collected.
        AddButtonListener listener = listenerRef.get();
        if (null != listener) {
            listener.onClick(v);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only when the host context implements it. Otherwise it stays empty
        // and clicks are ignored.
        if (context instanceof AddButtonListener) {
            listenerRef = new WeakReference<>((AddButtonListener) context);
        }
    }

    /**
     * The host handles the rows' clicks by their ids (R.id.spotlight_now, ask_a_question,
     * share_a_story, create_a_channel).
     */
    public interface AddButtonListener extends View.OnClickListener {
    }
}
