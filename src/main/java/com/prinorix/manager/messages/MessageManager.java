/*
 * Decides whether in-app messages may be shown for a screen context, and fetches and broadcasts
 * them. Per-context and per-message configurations are read from shared preferences when the
 * single instance is created, changed in memory, and written back on demand. The
 * initial-configuration event replaces the context frequencies and turns messaging on or off.
 * shouldShowMessageForContext then checks that switch and the context's frequency rule.
 * loadMessages asks for a section's messages and onMessagesLoaded broadcasts the first one
 * locally.
 */
package com.prinorix.manager.messages;

import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.prinorix.app.App;
import com.prinorix.entity.Message;
import com.prinorix.event.InitialConfigurationLoadedEvent;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.utils.SharedPreffUtils;

import java.util.List;
import java.util.Map;

import java8.util.Optional;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public final class MessageManager
{
    private static final MessageManager INSTANCE = new MessageManager();

    /**
     * Context frequencies keyed by context name, as sent in the initial configuration; the
     * companion map below is keyed by message id.
     */
    private final Map<String, Message.MessageConfiguration> contextConfigurations = SharedPreffUtils.loadContextMessageConfiguration();
    private final Map<String, Message.MessageConfiguration> messageConfigurations = SharedPreffUtils.loadMessageConfiguration();

    private long sessionStartTimestamp;

    /**
     * Stays false until an initial configuration with at least one context arrives.
     */
    private boolean enabled;

    private MessageManager()
    {
        sessionStartTimestamp = System.currentTimeMillis();
        enabled = false;
    }

    public static MessageManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Runs only once this instance is registered with an EventBus; the event's messagesOn map
     * drives processMessagingConfiguration.
     */
    @Subscribe
    public void onInitialConfigLoaded(InitialConfigurationLoadedEvent event)
    {
        processMessagingConfiguration(event.getConfiguration().getMessagesOn());
    }

    public Optional<Message.MessageConfiguration> getContextConfiguration(String screenName)
    {
        return Optional.ofNullable(contextConfigurations.get(screenName));
    }

    public Optional<Message.MessageConfiguration> getMessageConfiguration(String messageId)
    {
        return Optional.ofNullable(messageConfigurations.get(messageId));
    }

    /**
     * Changes only the in-memory map; it reaches preferences only when storeConfiguration runs.
     */
    public void storeMessageConfiguration(String messageId, Message.MessageConfiguration messageConfiguration)
    {
        messageConfigurations.put(messageId, messageConfiguration);
    }

    /**
     * Processes the incoming messages configuration of the initial configuration.
     * This is called from {@link #onInitialConfigLoaded(InitialConfigurationLoadedEvent)}.
     *
     * @param newConfiguration Incoming message configuration, frequencies keyed by context.
     */
    private void processMessagingConfiguration(Map<String, String> newConfiguration)
    {
        // An empty map turns messaging off but leaves the stored context configurations untouched;
        // a null map throws NullPointerException here.
        if (newConfiguration.isEmpty())
        {
            setEnabled(false);
        }
        else
        {
            for (Map.Entry<String, String> entry : newConfiguration.entrySet())
            {
                final String context = entry.getKey();
                final String frequency = entry.getValue();
                final Message.MessageConfiguration configuration = new Message.MessageConfiguration(frequency);

                // An unchanged frequency, compared ignoring case, keeps the existing object and
                // any state it carries, such as its last-executed value, instead of replacing it
                // with one built from the frequency alone.
                if (contextConfigurations.containsKey(context) && contextConfigurations.get(context).getFrequency().equalsIgnoreCase(frequency))
                {
                    continue;
                }

                contextConfigurations.put(context, configuration);
            }

            // Remove configurations for contexts that no longer exist.
            contextConfigurations.keySet().retainAll(newConfiguration.keySet());

            // Saved after pruning, so with stored contexts home and video and an incoming map of
            // only home, the saved map holds just home.
            SharedPreffUtils.storeContextMessageConfiguration(contextConfigurations);
            setEnabled(true);
        }
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void loadMessages(String sectionName)
    {
        App.graph().apiClient().getMessages(sectionName, this::onMessagesLoaded);
    }

    /**
     * Broadcasts {@code ShowMessageEvent} with the first message found in the given container. This
     * is called from {@link #loadMessages(String)}.
     *
     * @param container Container with {@link Message messages}
     */
    final void onMessagesLoaded(ContentResponseContainer<Message> container)
    {
        try
        {
            // getData throws DataRequestException when the request failed; that is only logged and
            // nothing is broadcast.
            final List<Message> messages = container.getData().getObjects();
            if (!messages.isEmpty())
            {
                // Only the first message is sent, even if several arrive; receivers must match
                // this action name and the msg extra key.
                final Intent intent = new Intent("ShowMessageEvent");
                intent.putExtra("msg", (Parcelable) messages.get(0));
                LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
            }
        }
        catch (DataRequestException e)
        {
            Timber.e(e);
        }
    }

    public boolean shouldShowMessageForContext(final String context)
    {
        boolean shouldShowMessageForContext = false;

        // While messaging is disabled the answer is false, whatever the context's configuration
        // says.
        if (getInstance().isEnabled())
        {
            final Optional<Message.MessageConfiguration> contextConfiguration = getInstance().getContextConfiguration(context);

            if (contextConfiguration.isPresent())
            {
                final Message.MessageConfiguration configuration = contextConfiguration.get();
                Message.Frequency.fromName(configuration.getFrequency());

                // A last-executed value of -1 shows the message without consulting the frequency;
                // any other value is judged by Frequency.shouldFire.
                if (configuration.getLastExecuted() == -1 || shouldFire(configuration))
                {
                    shouldShowMessageForContext = true;
                }
            }
        }

        return shouldShowMessageForContext;
    }

    public boolean shouldFire(Message.MessageConfiguration messageConfiguration)
    {
        return Message.Frequency.shouldFire(messageConfiguration);
    }

    /**
     * The only method here that saves messageConfigurations; processMessagingConfiguration saves
     * just the context map.
     */
    public void storeConfiguration()
    {
        SharedPreffUtils.storeContextMessageConfiguration(contextConfigurations);
        SharedPreffUtils.storeMessageConfiguration(messageConfigurations);
    }

    public void markSessionStart()
    {
        sessionStartTimestamp = System.currentTimeMillis();
    }

    public long getSessionStartTimestamp()
    {
        return sessionStartTimestamp;
    }
}
