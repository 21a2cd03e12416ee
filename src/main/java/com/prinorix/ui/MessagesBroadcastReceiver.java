/*
 * Handles the three local message broadcasts of the main activity. A check broadcast asks
 * MessageManager to load launch messages, a hide broadcast dismisses the current dialog, and a
 * show broadcast uses the stored per-message configuration to decide whether to display the
 * message. It updates stored execution times along the way and reads and writes the activity's
 * messageDialog field, so each new dialog replaces any dialog already on screen.
 */
package com.prinorix.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prinorix.app.App;
import com.prinorix.entity.Message;
import com.prinorix.manager.messages.MessageManager;
import com.prinorix.ui.dialog.MessageFragment;

import java.util.Date;

import java8.util.Optional;

class MessagesBroadcastReceiver extends BroadcastReceiver {

    /**
     * Holds a reference to the owning activity, whose messageDialog field this receiver replaces
     * and whose fragment manager shows the dialog.
     */
    final CODESMainActivity activity;

    MessagesBroadcastReceiver(CODESMainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions other than the three constants fall through the switch and are ignored.
        switch (intent.getAction()) {
            case CODESMainActivity.ACTION_CHECK_MESSAGES_EVENT: {
                if (MessageManager.getInstance().shouldShowMessageForContext("launch")) {
                    MessageManager.getInstance().loadMessages("launch");
                }
                break;
            }
            case CODESMainActivity.ACTION_HIDE_MESSAGE_EVENT: {
                if (activity.messageDialog != null && activity.messageDialog.isAdded()) {
                    activity.messageDialog.dismissAllowingStateLoss();
                }
                // Cleared even when the dialog was never added, so the next show starts fresh.
                activity.messageDialog = null;
                break;
            }
            case CODESMainActivity.ACTION_SHOW_MESSAGE_EVENT: {
                final Message message = intent.getParcelableExtra("msg");
                // Update message context configuration
                final Optional<Message.MessageConfiguration> contextConfigOptional =
                        MessageManager.getInstance().getContextConfiguration(message.context);
                // The context's last executed time is stamped for every show broadcast, even when
                // the message itself is then not shown.
                contextConfigOptional.ifPresent(messageConfig -> {
                    messageConfig.setLastExecuted(new Date().getTime());
                    MessageManager.getInstance().storeConfiguration();
                });
                // Checks if the message has a configuration and if it
                // fulfills the rules for showing it to the user
                // if it does not have yet a configuration we will create
                // it here and automatically approve showing it to the user
                final Optional<Message.MessageConfiguration> messageConfigOptional = MessageManager.getInstance().getMessageConfiguration(message.getId());
                // A message without a stored configuration is new: a configuration is created from
                // its frequency, stored and saved, and the message is shown. A known message is
                // shown only if shouldFire approves its configuration.
                boolean shouldShowMessage = messageConfigOptional.isPresent() ? MessageManager.getInstance().shouldFire(messageConfigOptional.get()) : true;
                if (!messageConfigOptional.isPresent()) {
                    final Message.MessageConfiguration newMessageConfig = new Message.MessageConfiguration(message.frequency);
                    MessageManager.getInstance().storeMessageConfiguration(message.getId(), newMessageConfig);
                    MessageManager.getInstance().storeConfiguration();
                    shouldShowMessage = true;
                }

                // Messages that carry pre-roll ads are suppressed for logged-in premium users,
                // whatever the configuration decided.
                if (message.getAds().hasPreRoll() && App.getInstance().isLoggedIn() && App.getInstance().isPremiumUser()) {
                    shouldShowMessage = false;
                }

                if (shouldShowMessage) {
                    // Save last executed time
                    final long now = new Date().getTime();
                    // get() relies on the configuration found above or stored for a new message.
                    MessageManager.getInstance().getMessageConfiguration(message.getId()).get().setLastExecuted(now);
                    MessageManager.getInstance().storeConfiguration();

                    // Showing the message
                    if (activity.messageDialog != null && activity.messageDialog.isAdded()) {
                        activity.messageDialog.dismissAllowingStateLoss();
                    }
                    activity.messageDialog = MessageFragment.newInstance(message);
                    activity.messageDialog.show(activity.getSupportFragmentManager(), "message");
                }
                break;
            }
        }
    }
}
