/*
 * Retries sending pending chat messages in the background. Each start command loads pending
 * message ids from the database and groups the resolved messages by conversation in pendingByChat.
 * It makes sure a MessageSender exists for each message, then hands every grouped message to a
 * pool of three threads that call postMessage. A local broadcast receiver listens for status
 * changes and either drops a tracked message or submits a chat's remaining ones. The service stops
 * itself from the start command when nothing was queued and the pool is idle, from removeMessage
 * when the map empties, and from the pool's afterExecute hook.
 */
package com.talronix.pepoandroid.helpers.postmessage;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.talronix.pepoandroid.helpers.sqlite.models.PendingMessageEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.PendingMessage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MessageRetrialService extends Service {
    /**
     * Gates only the debug logs. The warning about a collected service is logged either way.
     */
    private static boolean logEnabled = false;
    private static String logTag = "MsgRetrySecvice";

    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;

    /**
     * Has no practical capacity limit, so the pool never grows past its three core threads.
     * onDestroy clears it.
     */
    private final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();

    private final ThreadPoolExecutor uploadThreadPool = new ThreadPoolExecutor(3, 3, 1L, keepAliveUnit, workQueue) {
        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            // afterExecute runs while the finishing worker still counts as active, so an active
            // count of 1 means only this task was running. With an empty queue and no tracked
            // chats, nothing is left to do.
            if (getActiveCount() == 1 && getQueue().size() == 0 && MessageRetrialService.this.pendingByChat.size() == 0) {
                MessageRetrialService.this.stopSelf();
            }
        }
    };

    /**
     * Maps a conversation id to messages not yet handed to the pool. containsMessage keeps a
     * message from being added twice to the same chat.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Long, ArrayList<PendingMessage>> pendingByChat = new HashMap<>();
    private MessageStatusReceiver statusReceiver;

    public MessageRetrialService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Creating the receiver also registers it with LocalBroadcastManager, so status broadcasts
        // are heard until onDestroy unregisters it.
        statusReceiver = new MessageStatusReceiver(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(logEnabled) Log.d(logTag, "onStartCommand received.");
        // A null intent arrives when the system recreates this sticky service after killing it. In
        // that case nothing is loaded and the service keeps running.
        if (intent != null) {
            // Both extras default to 0. A chat id of 0 or less passes false as the last argument
            // to fetchAllPendingMessages and puts newly created senders into retry mode.
            long pendingChatId = intent.getLongExtra("conversation_id", 0);
            long pendingMessageId = intent.getLongExtra("message_id", 0);

            PendingMessageEntityModel dbModel = PendingMessageEntityModel.getInstance();
            for (Long id : dbModel.fetchAllPendingMessages(pendingChatId, pendingMessageId, pendingChatId > 0)) {
                PendingMessage pendingMessage = CachedEntityGetter.getInstance().getPendingMessageObject(id);
                // Skips messages without a positive conversation id and those already in
                // PROCESSING_STATUS.
                if (pendingMessage.getConversationId() > 0 && pendingMessage.getStatus() != PendingMessageEntityModel.PROCESSING_STATUS) {
                    ArrayList<PendingMessage> messages = pendingByChat.get(pendingMessage.getConversationId());
                    if (messages == null) {
                        messages = new ArrayList<>();
                        pendingByChat.put(pendingMessage.getConversationId(), messages);
                    }

                    Long tmpMessageId = pendingMessage.getMessageId();
                    if (!containsMessage(pendingMessage.getConversationId(), tmpMessageId)) {
                        messages.add(pendingMessage);
                        // The sender is created here, before upload, so retry mode can be set on
                        // it. An existing sender is left as it is.
                        MessageSender messageSender = MessageSenderProvider.getInstance().getSender(tmpMessageId);
                        if (messageSender == null) {
                            messageSender = MessageSenderProvider.getInstance().createSender(tmpMessageId, logTag);
                            if (messageSender != null && pendingChatId <= 0) {
                                messageSender.setRetryMode(true);
                            }
                        }
                    }
                }
            }

            // Captured before draining because the loop below always empties the map; without it
            // the stop check would end the service right after queueing uploads. For example, one
            // chat with two messages gives true here: both are submitted, the map becomes empty,
            // and stopping is left to afterExecute.
            boolean queuedUpload = pendingByChat.size() > 0;
            Iterator<Map.Entry<Long, ArrayList<PendingMessage>>> iterator = pendingByChat.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, ArrayList<PendingMessage>> entry = iterator.next();
                long chatId = entry.getKey();
                ArrayList<PendingMessage> messages = entry.getValue();
                sendNextMessageForChat(chatId); //Queues the chat's messages for upload and takes them off its list.
                if(messages.size() == 0) {
                    iterator.remove();
                }
            }

            // Stops only when this command queued nothing and the pool has neither running nor
            // waiting tasks.
            if (pendingByChat.size() == 0 && !queuedUpload && uploadThreadPool.getActiveCount() == 0 && workQueue.size() == 0) {
                stopSelf();
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent.
        return START_STICKY;
    }

    /**
     * Scans one chat's list linearly by message id. Returns false when the chat has no list.
     */
    private boolean containsMessage(long chatId, long messageId) {
        ArrayList<PendingMessage> messages = pendingByChat.get(chatId);
        if(messages != null && messages.size() > 0) {
            for(PendingMessage message : messages) {
                if(message.getMessageId() == messageId)
                    return true;
            }
        }
        return false;
    }

    /**
     * Removes the first message with the given id, drops the chat's entry once its list is empty,
     * and stops the service once no chat remains. Does nothing if the message is not tracked.
     */
    private void removeMessage(long chatId, long messageId) {
        ArrayList<PendingMessage> messages = pendingByChat.get(chatId);
        if(messages != null && messages.size() > 0) {
            PendingMessage foundMessage = null;
            for(PendingMessage message : messages) {
                if(message.getMessageId() == messageId) {
                    foundMessage = message;
                    break;
                }
            }
            if(foundMessage != null) {
                messages.remove(foundMessage);
                if(messages.size() == 0) {
                    pendingByChat.remove(chatId);
                }
                if(pendingByChat.size() == 0) {
                    stopSelf();
                }
            }
        }
    }

    /**
     * Submits every message in the chat's list, each as its own pool task, not just the next one.
     * Each message is removed from the list as it is submitted, so a later call finds only
     * messages added since.
     */
    private void sendNextMessageForChat(long chatId) {
        ArrayList<PendingMessage> pendingMessages = pendingByChat.get(chatId);

        if(logEnabled) Log.d(logTag, "sendNextMessageForChat called for chatId = " + chatId);
        if(pendingMessages != null && pendingMessages.size() > 0) {
            Iterator<PendingMessage> iter = pendingMessages.iterator();
            while(iter.hasNext()) {
                PendingMessage message = iter.next();
                final long mid = message.getMessageId();
                if(logEnabled) Log.d(logTag, "uploadThreadPool.postMessage called for mid = " + mid);
                uploadThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        postMessage(mid);
                    }
                });
                iter.remove();
            }
        }
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts running uploads and discards queued ones. The queue is then
        // cleared and the receiver unregistered, so no broadcast reaches a destroyed service.
        uploadThreadPool.shutdownNow();
        workQueue.clear();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        statusReceiver = null;

        super.onDestroy();
    }

    /**
     * Runs on a pool thread. Sends when no sender exists yet, creating one first, or when the
     * existing sender has not started. A started sender is left alone, so the message is not sent
     * a second time from here.
     */
    public void postMessage(long tempMessageId) {
        MessageSender messageSender = MessageSenderProvider.getInstance().getSender(tempMessageId);
        if(logEnabled) Log.d(logTag, "postMessage called for tmpMessageId = " + tempMessageId);
        if(messageSender == null) {
            if(logEnabled) Log.d(logTag, "messageSender.send triggered for tmpMessageId = " + tempMessageId);
            messageSender = MessageSenderProvider.getInstance().createSender(tempMessageId, logTag);
            if(messageSender != null) {
                messageSender.send(logTag);
            }
        } else if(!messageSender.isStarted()) {
            if(logEnabled) Log.d(logTag, "messageSender.send triggered for tmpMessageId = " + tempMessageId + " (isAlreadyStarted is false)");
            messageSender.send(logTag);
        } else {
            if(logEnabled) Log.d(logTag, "messageSender.send NOT triggered for tmpMessageId = " + tempMessageId);
        }
    }

    /**
     * Static, and holds the service only through a WeakReference, so its registration with
     * LocalBroadcastManager does not keep the service strongly reachable.
     */
    private static class MessageStatusReceiver extends BroadcastReceiver {
        WeakReference<MessageRetrialService> serviceRef = null;

        private MessageRetrialService getService() {
            return serviceRef.get();
        }

        private void setService(MessageRetrialService service) {
            serviceRef = new WeakReference<>(service);
        }

        public MessageStatusReceiver(MessageRetrialService service) {
            this.setService(service);
            register(service);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                long chatId = intent.getLongExtra("chat_id", 0);
                long messageId = intent.getLongExtra("message_id", 0);
                int status = intent.getIntExtra("status", 0);

                if (logEnabled) Log.d(logTag, "mTempMessageStatusReceiver :: onReceive :: \n\t chatId = " + chatId + "\n\t messageId = " + messageId + "\n\t status = " + status);

                MessageRetrialService service = getService();

                if (service == null) {
                    Log.w(logTag, "Service not available anymore!");
                    return;
                }

                // Only status values 5 and 6 act. A message that is still tracked is dropped from
                // the lists; otherwise any messages left for the chat are submitted.
                if (status == 5 || status == 6) {
                    if(service.containsMessage(chatId, messageId)) {
                        service.removeMessage(chatId, messageId);
                    } else {
                        service.sendNextMessageForChat(chatId); //Post next message if available...
                    }
                }
            } catch (Exception e) {
                // Any failure while handling a broadcast is printed and does not leave onReceive.
                e.printStackTrace();
            }
        }

        private void register(MessageRetrialService service) {
            if (logEnabled) {
                Log.d(logTag, "Registering mTempMessageStatusReceiver with LocalBroadcastManager");
            }
            LocalBroadcastManager.getInstance(service).registerReceiver(this, new IntentFilter("message_status_changed_"));
        }

    }

}
