package com.samsung.multiscreen;

/** Stands in for the multiscreen channel: the listener types of a connection to a TV app. */
public class Channel {

    public interface OnConnectListener {
        void onConnect(Client client);
    }

    public interface OnDisconnectListener {
        void onDisconnect(Client client);
    }

    public interface OnErrorListener {
        void onError(Error error);
    }

    public interface OnMessageListener {
        void onMessage(Message message);
    }
}
