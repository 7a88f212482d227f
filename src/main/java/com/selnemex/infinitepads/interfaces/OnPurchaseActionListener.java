package com.selnemex.infinitepads.interfaces;

/**
 * An interface used by adapter(s) to communicate to their parent Fragment that the user has
 * initiated a certain purchase action.
 */
public interface OnPurchaseActionListener {
    /**
     * The fragment gets the product id; restoring purchases takes no id.
     */
    void onPurchaseAction(String productId);
    void onConsumeAction(String productId);
    void onRestorePurchasesAction();
}
