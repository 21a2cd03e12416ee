/*
 * Configuration model that declares no fields of its own beyond its BaseConfigEntity base.
 */
package com.prinorix.manager.configuration;

public final class AuthenticationWebExample extends BaseConfigEntity {
}
