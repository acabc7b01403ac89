package com.draratec.TGCviewer.accedoDev.interfaces;

/**
 * Events of the search box.
 */
public interface ISearchBoxEvents {

    void onClearSearchEvent();

    void onSearchStarts(String searchTerm);
}
