/*
 * Adapts the code-scanner interface to a ControlledQrResult, so each startScan launches the
 * fixture activity and returns its pending task.
 */
package app.quavinix.subscription

import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner

// Barcode scanner that hands each scan to the controlled fixture through the result launcher.
private class ControlledQrScannerImpl(
    private val selection: ControlledQrResult,
    private val launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) : GmsBarcodeScanner {
    /**
     * Declares no optional features.
     */
    override fun getOptionalFeatures(): Array<Feature> = emptyArray()

    /**
     * A second startScan on the same selection throws, because ControlledQrResult allows only one
     * scan.
     */
    override fun startScan(): Task<Barcode> = selection.start { intent -> launcher.launch(intent) }
}
