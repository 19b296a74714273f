/*
 * Stand-in for the card library, which no registry serves: written from this app's two
 * fragments, with only the members they call.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

/**
 * A card whose content is a list of rows, one layout each, built by the subclass.
 */
public abstract class CardWithList extends Card {
    private List<ListObject> mChildren;
    private boolean mUseEmptyView = true;

    public CardWithList(final Context context) {
        super(context);
    }

    /**
     * Builds the header, the card and the rows, in that order.
     */
    public void init() {
        mCardHeader = initCardHeader();
        initCard();
        mChildren = initChildren();
    }

    protected abstract CardHeader initCardHeader();

    protected abstract void initCard();

    protected abstract List<ListObject> initChildren();

    public abstract int getChildLayoutId();

    /**
     * Binds one row into the view inflated from getChildLayoutId().
     */
    public abstract View a(ListObject object, View convertView);

    /**
     * Whether a card with no rows shows an empty row.
     */
    public void a(final boolean useEmptyView) {
        this.mUseEmptyView = useEmptyView;
    }

    public boolean isUseEmptyView() {
        return mUseEmptyView;
    }

    public List<ListObject> getChildren() {
        return mChildren;
    }

    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    public interface OnItemClickListener {
        void a(ListObject object);
    }

    public static class DefaultListObject implements ListObject {
        private OnItemClickListener mOnItemClickListener;

        /**
         * This stub ignores the parent card, whereas cardslib's DefaultListObject keeps it.
         */
        public DefaultListObject(final Card parentCard) {
        }

        public void setOnItemClickListener(final OnItemClickListener listener) {
            this.mOnItemClickListener = listener;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return mOnItemClickListener;
        }
    }
}
