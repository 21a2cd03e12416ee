package com.prinorix.manager.configuration;

/**
 * Base of the configuration models. Declares no fields, since the loader reads only fields
 * declared on the model's own class.
 */
public abstract class BaseConfigEntity extends FieldReferenceSource {
}
