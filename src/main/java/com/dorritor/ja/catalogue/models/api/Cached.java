package com.dorritor.ja.catalogue.models.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a model field that ApiModel.handleSucceed fills with each successful body of the field's
 * type and ApiModel.clear resets.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Cached {
}
