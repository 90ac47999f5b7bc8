/*
 * Gives all JSON body classes one Serializable base type with no fields.
 */
package com.dorritor.ja.catalogue.models.api;

import java.io.Serializable;

/**
 * Base of the JSON body classes; public fields carry the JSON keys as written.
 */
public class ApiResponse implements Serializable {
    private static final long serialVersionUID = 1L;
}
