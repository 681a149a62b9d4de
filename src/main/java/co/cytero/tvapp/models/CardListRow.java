package co.cytero.tvapp.models;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

/** A leanback list row that keeps the card row it was built from. */
public class CardListRow extends ListRow {

    private final CardRow cardRow;

    public CardListRow(HeaderItem header, ObjectAdapter adapter, CardRow cardRow) {
        super(header, adapter);
        this.cardRow = cardRow;
    }

    public CardRow getCardRow() { return cardRow; }
}
