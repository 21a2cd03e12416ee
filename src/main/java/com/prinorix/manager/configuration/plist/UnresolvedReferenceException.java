/*
 * Checked exception, carrying only a message, for an unresolved key.
 */
package com.prinorix.manager.configuration.plist;

class UnresolvedReferenceException extends Exception {

    UnresolvedReferenceException(String message) {
        super(message);
    }

}
