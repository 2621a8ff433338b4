/*
 * Product count listener holding the favorites activity it was created for.
 */
package com.w38s;

import app.adapters.GridProductAdapter;

public final class FavoritesListener implements GridProductAdapter.ProductCountListener {
    public final FavoritesActivity activity;

    public FavoritesListener(FavoritesActivity activity) {
        this.activity = activity;
    }
}
