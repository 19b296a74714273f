/*
 * Stand-in for the card library, which no registry serves: written from this app's two
 * fragments, with only the members they call.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;

/**
 * Lays a card out top to bottom: its header, then one row per child of a list card.
 */
public class CardViewNative extends LinearLayout {
    private Card mCard;

    public CardViewNative(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Card getCard() {
        return mCard;
    }

    /**
     * Unlike cardslib's CardViewNative, which inflates its own card layout, this stub adds the
     * header view and then the row views straight into this LinearLayout, so child 0 is the header
     * and each later child is a row.
     */
    public void setCard(final Card card) {
        this.mCard = card;
        removeAllViews();
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final CardHeader header = card.getCardHeader();
        if (header != null) {
            final View headerView = inflater.inflate(header.getInnerLayout(), this, false);
            header.a(headerView);
            addView(headerView);
        }
        if (card instanceof CardWithList) {
            final CardWithList listCard = (CardWithList) card;
            for (final CardWithList.ListObject child : listCard.getChildren()) {
                final View row = listCard.a(child, inflater.inflate(listCard.getChildLayoutId(), this, false));
                row.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        if (child.getOnItemClickListener() != null) {
                            child.getOnItemClickListener().a(child);
                        }
                    }
                });
                addView(row);
            }
            if (listCard.getChildren().isEmpty() && listCard.isUseEmptyView()) {
                addView(new View(getContext()), LayoutParams.MATCH_PARENT, 48);
            }
        }
    }

    public void replaceCard(final Card card) {
        setCard(card);
    }
}
