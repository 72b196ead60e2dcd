package ch.pala.resources.c0;

import ch.pala.resources.a0.InventoryItem;

/**
 * Told by the BillingManager about the billing connection and the shop's purchase flow.
 */
public interface BillingListener {
    void onBillingConnected();

    void onBillingDisconnected();

    void onPurchasesRestored();

    void onPurchaseFlowStarted();

    void onPurchaseFlowFinished();

    void onPurchaseCancelled();

    void onPurchasePending();

    void onPurchaseError(int errCode);

    void onItemNotInInventory(InventoryItem inventoryItem);

    void showNoSpaceWarning();

    void onShopRequested();

    void openShopPremium();

    void openShopPurchases();
}
