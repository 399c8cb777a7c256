package com.jalrerix.shiavoice;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Stores recent search queries for the app's search suggestions under AUTHORITY, using the mode
 * that records one line per query.
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "com.jalrerix.shiavoice.SuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;
    public SearchSuggestionProvider()
    {
        setupSuggestions(AUTHORITY,MODE );
    }
}
