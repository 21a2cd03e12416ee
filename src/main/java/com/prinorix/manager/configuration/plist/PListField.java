package com.prinorix.manager.configuration.plist;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the plist key of a field. listOf/mapOf give the element type of a list or map field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PListField {
    Class<?> EMPTY_CLASS = Void.class;

    String value();

    Class<?> listOf() default Void.class;

    Class<?> mapOf() default Void.class;
}
