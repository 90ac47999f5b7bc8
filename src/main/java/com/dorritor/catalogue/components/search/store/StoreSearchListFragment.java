package com.dorritor.catalogue.components.search.store;

/** The full-screen store map of StoreSearchMapFragment; StoreMapFragment does its work. */
public class StoreSearchListFragment extends StoreMapFragment {
}
