// Stand-in for Google Play Billing: a completed purchase of one product.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String productId;
    private final String purchaseToken;

    Purchase(String productId, String purchaseToken) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }

    public int getPurchaseState() {
        // Always PURCHASED; Play Billing can say PENDING.
        return PurchaseState.PURCHASED;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    @Deprecated
    public List<String> getSkus() {
        return getProducts();
    }

    public boolean isAcknowledged() {
        // Always false; Play Billing's turns true once acknowledged.
        return false;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
