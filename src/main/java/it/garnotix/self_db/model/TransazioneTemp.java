/*
 * Read-only history row: the four values are fixed at construction and returned unchanged by the
 * getters.
 */
package it.garnotix.self_db.model;

/**
 * A row of the transaction history ("temp_transactions"), as the history screen reads it.
 */
public class TransazioneTemp {
    private final long id;
    /**
     * The underscore name matches the getter getTransaction_type, which callers use.
     */
    private final int transaction_type;
    private final long itemPrice;
    private final long timestamp;

    public TransazioneTemp(long id, int transaction_type, long itemPrice, long timestamp) {
        this.id = id;
        this.transaction_type = transaction_type;
        this.itemPrice = itemPrice;
        this.timestamp = timestamp;
    }

    public long getId() {
        return id;
    }

    public int getTransaction_type() {
        return transaction_type;
    }

    public long getItemPrice() {
        return itemPrice;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
