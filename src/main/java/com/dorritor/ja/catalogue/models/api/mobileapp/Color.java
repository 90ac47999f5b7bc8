/*
 * Holds one colour as three separate int fields, with no alpha component.
 */
package com.dorritor.ja.catalogue.models.api.mobileapp;

import java.io.Serializable;

/**
 * An RGB colour of a layout entry, each component 0-255.
 */
public class Color implements Serializable {
    public int R;
    public int G;
    public int B;
}
