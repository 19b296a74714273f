/*
 * Stand-in for the card library, which no registry serves: written from this app's two
 * fragments, with only the members they call.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

/**
 * A card's header: its layout, and a title that a subclass binds into it.
 */
public class CardHeader {
    protected int mInnerLayout;
    public String mTitle;

    /**
     * The context is dropped in this stub; cardslib's CardHeader keeps it.
     */
    public CardHeader(final Context context, final int innerLayout) {
        this.mInnerLayout = innerLayout;
    }

    public int getInnerLayout() {
        return mInnerLayout;
    }

    /**
     * Binds the header into the view inflated from its layout.
     */
    public void a(final View view) {
    }
}
