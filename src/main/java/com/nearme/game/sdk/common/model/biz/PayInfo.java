/*
 * Holds an immutable order id and amount that Java serialization can write. Amounts are whole
 * cents, so 600 is 6.00.
 */
package com.nearme.game.sdk.common.model.biz;

import java.io.Serializable;

/** A game's order to pay */
public class PayInfo implements Serializable {
    private String order;

    /** amount in cents */
    private int amount;

    public PayInfo(String order, int amount) {
        this.order = order;
        this.amount = amount;
    }

    public String getOrder() {
        return order;
    }

    public int getAmount() {
        return amount;
    }
}
