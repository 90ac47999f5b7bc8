package com.dorritor.catalogue.components.search.store;

/** The full-screen store map of StoreSearchMapFragment; StoreSearchMapFragment2 does its work. */
public class StoreSearchListFragment extends StoreSearchMapFragment2 {
}
