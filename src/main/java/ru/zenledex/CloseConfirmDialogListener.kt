/*
 * Answers that the close-confirmation dialog sends to its host activity.
 */
package ru.zenledex

/**
 * Answers of the close confirmation dialog, implemented by the activity that shows it.
 */
interface CloseConfirmDialogListener {
    fun onClose()
    fun onCancel()
    fun onDismiss()
}
