package com.selnemex.infinitepads.interfaces;

/**
 * An interface used to communicate changes in the state of purchasable products.
 */
public interface OnProductStateChangedListener {
    /**
     * Each callback names the product by id; restoring purchases carries none.
     */
    void onProductPurchased(String productId);
    void onProductConsumed(String productId);
    void onPurchasesRestored();
}
