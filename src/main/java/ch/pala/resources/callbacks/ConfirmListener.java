/*
 * ConfirmDialog calls onConfirm after its yes button and onCancel when the dialog is cancelled.
 */
package ch.pala.resources.callbacks;

public interface ConfirmListener {
    void onConfirm();

    void onCancel();
}
