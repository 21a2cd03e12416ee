/*
 * Serializable configuration model that declares no fields of its own beyond its base.
 */
package com.prinorix.manager.configuration;

import java.io.Serializable;

public final class Scheme extends BaseConfigEntity implements Serializable {
}
