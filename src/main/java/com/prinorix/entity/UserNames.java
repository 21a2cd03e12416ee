/*
 * Holds first, middle and last name arrays; each getter returns its stored array itself, not a
 * copy.
 */
package com.prinorix.entity;

public class UserNames {

    private String[] first;

    private String[] middle;

    private String[] last;

    public String[] getFirstNames() {
        return first;
    }

    public String[] getMiddleNames() {
        return middle;
    }

    public String[] getLastNames() {
        return last;
    }
}
