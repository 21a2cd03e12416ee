/*
 * Immutable outcome of one permission check: the permission name, whether it was allowed, and a
 * Form holding a name and token. Every field is final and set only by constructors.
 */
package com.prinorix.entity;

public class PermissionCheckResult {

    private final String permission;
    private final boolean allowed;

    private final Form form;

    /**
     * Arguments are stored as given without checks, so null values come back unchanged from the
     * getters.
     */
    public PermissionCheckResult(String permission, boolean allowed, Form form) {
        this.permission = permission;
        this.allowed = allowed;
        this.form = form;
    }

    public String getPermission() {
        return permission;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public Form getForm() {
        return form;
    }

    public static class Form {
        private final String name;
        private final String token;

        /**
         * Package-private, so only classes in com.prinorix.entity can build a Form.
         */
        Form(String name, String token) {
            this.name = name;
            this.token = token;
        }

        public String getName() {
            return name;
        }

        public String getToken() {
            return token;
        }

    }

}
