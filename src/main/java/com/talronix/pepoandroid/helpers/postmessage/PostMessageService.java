/*
 * Sends one pending message per intent on the IntentService worker thread, which handles queued
 * intents one after another. The message id comes from the temp_message_id extra. A sender is
 * created and started only when none exists yet for that id.
 */
package com.talronix.pepoandroid.helpers.postmessage;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.talronix.pepoandroid.helpers.sqlite.models.PendingMessageEntityModel;

public class PostMessageService extends IntentService {
    private static boolean logEnabled = false;

    public PostMessageService() {
        super(PostMessageService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if(logEnabled) Log.d("PostMessageService", "PostMessageService Started!");
        try {
            // Defaults to 0 when the extra is absent, and that 0 is still passed to
            // sendPendingMessage.
            long pendingMessageID = workIntent.getLongExtra("temp_message_id", 0);
            sendPendingMessage(pendingMessageID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendPendingMessage(long tempMessageId) {
        MessageSenderProvider messageSenderProvider = MessageSenderProvider.getInstance();
        MessageSender messageSender = messageSenderProvider.getSender(tempMessageId);

        // An existing sender, started or not, is left untouched, unlike
        // MessageRetrialService.postMessage, which sends again through an unstarted one.
        if(messageSender == null) {
            messageSender = messageSenderProvider.createSender(tempMessageId, "PostMessageService");
            if(messageSender != null) {
                PendingMessageEntityModel dbModel = PendingMessageEntityModel.getInstance();
                // When this check returns true, the id is recorded as the provider's last id
                // before sending.
                if (dbModel.showMessageSuccessDialog(tempMessageId, 0, false)) {
                    messageSenderProvider.setLastId(tempMessageId);
                }
                messageSender.send("PostMessageService");
            }
        }
    }
}
