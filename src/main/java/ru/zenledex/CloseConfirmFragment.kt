/*
 * Shows a close-or-stay prompt and passes each answer to the host activity. The activity is looked
 * up afresh on every call, so a recreated activity still receives the answer.
 */
package ru.zenledex

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Asks whether to close the app; the answer goes to the activity as a CloseConfirmDialogListener.
 */
class CloseConfirmFragment : DialogFragment() {
    companion object {
        fun create() = CloseConfirmFragment()
    }

    /**
     * Null when the host does not implement the listener; every answer is then silently dropped.
     */
    private val listener get() = activity as? CloseConfirmDialogListener

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage("Закрыть приложение?")
            .setPositiveButton("Закрыть") { _, _ -> listener?.onClose() }
            .setNegativeButton("Остаться") { _, _ -> listener?.onCancel() }
            .create()

    /**
     * A back press or a tap outside the dialog counts the same as the negative button, so onCancel
     * can reach the listener by either path.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onCancel()
    }

    /**
     * Runs after any button or cancel, so the listener's onDismiss follows onClose or onCancel.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDismiss()
    }
}
