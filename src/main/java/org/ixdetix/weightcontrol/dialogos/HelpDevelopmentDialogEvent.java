/*
 * Callback a host implements to start the purchase of the SKU id passed in.
 */
package org.ixdetix.weightcontrol.dialogos;

public interface HelpDevelopmentDialogEvent {
    void onHelpPurchase(String skuId);
}
