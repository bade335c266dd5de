/*
 * Builds the empty state of a question list and routes taps on its two links to a listener. The
 * constructor inflates qa_empty_view unattached and wires both links to onClick. Callers set the
 * host and live flags, then call getMainView, which decides which link to reveal before returning
 * the view for them to place. Taps reach a QaListener held only weakly, so the caller must keep
 * its own strong reference.
 */
package com.talronix.pepoandroid.customview.emptystate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talronix.production.R;

import java.lang.ref.WeakReference;

public class QaEmptyView extends LinearLayout implements View.OnClickListener {

    private View mainView;
    private TextView askQuestionsView;
    private TextView liveQaView;
    private boolean host = false;
    private boolean liveQaOn = false;

    /**
     * Weak, so this view does not keep the listener alive; once it is collected, taps do nothing.
     */
    private WeakReference<QaListener> listenerRef;

    public interface QaListener {
        void onAskQuestions();

        void onTakeLiveQa();
    }

    public void setmListener(QaListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    public QaEmptyView(Context context) {
        super(context);
        mainView = LayoutInflater.from(context).inflate(R.layout.qa_empty_view, this, false);

        askQuestionsView = (TextView) mainView.findViewById(R.id.bc_ama_questions);
        liveQaView = (TextView) mainView.findViewById(R.id.take_live_qa_text);


        askQuestionsView.setOnClickListener(this);
        liveQaView.setOnClickListener(this);
    }

    public QaListener getmListener() {
        return listenerRef != null ? listenerRef.get() : null;
    }

    public void setHost(boolean host) {
        this.host = host;
    }

    public void setLiveQAOn(boolean on) {
        this.liveQaOn = on;
    }

    /**
     * A host sees the live link only while live Q&A is off, and a non-host sees the ask link. The
     * method only ever sets VISIBLE, so changing a flag and calling again does not hide a link
     * shown earlier.
     */
    public View getMainView() {
        if (host) {
            if (!liveQaOn) {
                liveQaView.setVisibility(View.VISIBLE);
            }
        } else {
            askQuestionsView.setVisibility(View.VISIBLE);
        }
        return mainView;
    }

    @Override
    public void onClick(View v) {
        // Null if no listener was set or it has been collected; each case checks before calling.
        QaListener listener = getmListener();
        switch (v.getId()) {

            case R.id.bc_ama_questions:
                if (null != listener) {
                    listener.onAskQuestions();
                }
                break;

            case R.id.take_live_qa_text:
                if (null != listener) {
                    listener.onTakeLiveQa();
                }
                break;

        }
    }
}
