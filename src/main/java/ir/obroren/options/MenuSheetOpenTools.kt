/*
 * Closes the bottom sheet, then opens the tools hub on the main activity.
 */
package ir.obroren.options

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class MenuSheetOpenTools(
    private val dialog: BottomSheetDialog,
    private val mainActivity: MainActivity
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        mainActivity.openToolsHub()
    }
}
