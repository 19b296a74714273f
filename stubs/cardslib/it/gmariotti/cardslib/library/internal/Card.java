/*
 * Stand-in for the card library, which no registry serves: written from this app's two
 * fragments, with only the members they call.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

/**
 * A card: a header above the card's own content.
 */
public class Card {
    protected Context mContext;
    protected CardHeader mCardHeader;

    public Card(final Context context) {
        this.mContext = context;
    }

    public CardHeader getCardHeader() {
        return mCardHeader;
    }
}
