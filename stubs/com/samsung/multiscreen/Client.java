package com.samsung.multiscreen;

/** Stands in for a member of a multiscreen channel (here always this device). */
public class Client {

    Client() {
    }
}
