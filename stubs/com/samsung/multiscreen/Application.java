package com.samsung.multiscreen;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for a multiscreen application handle: connecting starts the app on the in-process TV,
 * published messages go to that app and its answers reach the listeners of the same event.
 * Every callback arrives on the main thread.
 */
public class Application extends Channel {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Client client = new Client();
    private final Map<String, List<OnMessageListener>> messageListeners = new HashMap<>();
    private final Service service;
    private final String id;
    private OnConnectListener onConnectListener;
    private OnDisconnectListener onDisconnectListener;
    private OnErrorListener onErrorListener;
    private TvApp app;

    Application(Service service, String id) {
        this.service = service;
        this.id = id;
    }

    /** The in-process TV answers at once, so no timeout can pass. */
    public void setConnectionTimeout(int timeout) {
    }

    public void setOnConnectListener(OnConnectListener listener) {
        onConnectListener = listener;
    }

    public void setOnDisconnectListener(OnDisconnectListener listener) {
        onDisconnectListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void addOnMessageListener(String event, OnMessageListener listener) {
        List<OnMessageListener> list = messageListeners.get(event);
        if (list == null) {
            messageListeners.put(event, list = new ArrayList<>());
        }
        list.add(listener);
    }

    public void removeOnMessageListener(String event, OnMessageListener listener) {
        List<OnMessageListener> list = messageListeners.get(event);
        if (list != null) {
            list.remove(listener);
        }
    }

    public boolean isConnected() {
        return app != null;
    }

    /**
     * The attributes and timeout are ignored here, unlike the library, which sends the attributes
     * to the TV app and reports an error once the timeout passes.
     */
    public void connect(Map<String, String> attributes, int timeout, final Result<Client> result) {
        handler.post(() -> {
            if (TextUtils.isEmpty(id)) {
                Error error = new Error("no application id to launch");
                if (onErrorListener != null) {
                    onErrorListener.onError(error);
                }
                result.onError(error);
                return;
            }
            app = service.launch(id);
            if (onConnectListener != null) {
                onConnectListener.onConnect(client);
            }
            result.onSuccess(client);
        });
    }

    /**
     * The target is ignored here, so the TV's answer always reaches this device's own listeners
     * for the event, while the library delivers a published message to the clients that the target
     * names.
     */
    public void publish(final String event, final Object data, String target) {
        handler.post(() -> {
            if (app == null) {
                return;
            }
            String answer = app.handle(String.valueOf(data));
            List<OnMessageListener> list = messageListeners.get(event);
            if (list != null) {
                for (OnMessageListener listener : list) {
                    listener.onMessage(new Message(answer));
                }
            }
        });
    }

    public void disconnect() {
        disconnect(true, null);
    }

    public void disconnect(boolean stopOnDisconnect, final Result<Client> result) {
        app = null;
        if (stopOnDisconnect) {
            service.stopApp();
        }
        handler.post(() -> {
            if (onDisconnectListener != null) {
                onDisconnectListener.onDisconnect(client);
            }
            if (result != null) {
                result.onSuccess(client);
            }
        });
    }
}
