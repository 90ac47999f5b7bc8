package com.dorritor.ja.catalogue.models.api.mobileapp;

/**
 * A BaseLayoutObject cached under its own class.
 */
public class SettingsLayout extends BaseLayoutObject {
}
