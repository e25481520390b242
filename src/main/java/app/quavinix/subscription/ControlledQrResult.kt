/*
 * Runs one scan through an external fixture activity and writes a JSON receipt at each stage.
 * start creates a cancellable pending task, records the pending stage and launches the fixture
 * intent. deliver later checks the activity result against the nonce, component and expected
 * failure code, then completes that task. A listener on the task writes the final receipt from the
 * values deliver stored in returnedResult, so deliver must follow start.
 */
package app.quavinix.subscription

import android.content.ComponentName
import android.content.Context
import android.content.Intent

import androidx.activity.result.ActivityResult

import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.barcode.common.Barcode

import java.io.File

import org.json.JSONObject

// Drives one controlled external scan and records each of its stages in a receipt file.
internal class ControlledQrResult(
    context: Context,
    private val component: ComponentName,
    private val nonce: String,
    private val failureCode: Int?,
) {
    /**
     * Cancelling this source cancels the pending task, because the task was created with its
     * token.
     */
    private var cancellation: CancellationTokenSource? = null
    /**
     * A non-null value means a scan has already started; start refuses a second one.
     */
    private var completion: TaskCompletionSource<Barcode>? = null
    /**
     * Keyed by the nonce, so each instance writes its own receipt; every stage overwrites it with
     * the latest state.
     */
    private val receipt = File(context.filesDir, "place-ui-proof/controlled-qr-result-$nonce.json")
    /**
     * Set by deliver before it completes the task, so the completion listener can tell a delivered
     * result from a launch failure.
     */
    private var returnedResult: JSONObject? = null

    fun start(launch: (Intent) -> Unit): Task<Barcode> {
        // One instance allows exactly one launch; a second start throws IllegalStateException.
        check(completion == null) { "A controlled fixture selection permits one external scan" }
        val source = CancellationTokenSource()
        cancellation = source
        val pending = TaskCompletionSource<Barcode>(source.token)
        completion = pending
        // Writes the final receipt only when deliver has supplied a result; a failed launch leaves
        // returnedResult null and is recorded separately below.
        pending.task.addOnCompleteListener { finished ->
            val delivered = returnedResult
            if (delivered != null) {
                record("result-delivered", finished, delivered)
            }
        }
        // At this point the task is still incomplete, so the receipt shows all three task flags
        // false.
        record("pending", pending.task, JSONObject().put("fixture_nonce", nonce).put("fixture_component", component.flattenToString()))
        try {
            launch(
                Intent("app.quavinix.test.action.QR_CANCEL")
                    .setComponent(component)
                    .putExtra("fixture_nonce", nonce)
                    .putExtra("fixture_error_code", failureCode ?: 0),
            )
        } catch (thrown: Exception) {
            // Fails the task instead of throwing, so the caller still receives a Task and sees the
            // failure through it.
            pending.trySetException(thrown)
            record("launch-failed", pending.task, JSONObject().put("exception_class", thrown.javaClass.name))
        }
        return pending.task
    }

    // Checks the fixture's returned result and completes the pending scan accordingly.
    fun deliver(result: ActivityResult) {
        // Calling deliver before start throws, because there is no task to complete.
        val pending = checkNotNull(completion) { "External result without a pending scan" }
        val data = result.data
        // Missing extras are recorded as JSON null or -1, so the receipt still shows exactly what
        // came back.
        val delivered = JSONObject()
            .put("result_code", result.resultCode)
            .put("fixture_nonce", data?.getStringExtra("fixture_nonce") ?: JSONObject.NULL)
            .put("fixture_component", data?.getStringExtra("fixture_component") ?: JSONObject.NULL)
            .put("fixture_error_code", data?.getIntExtra("fixture_error_code", -1) ?: -1)
            .put("back_uptime_ms", data?.getLongExtra("back_uptime_ms", -1L) ?: -1L)
        // Stored before the task completes; otherwise the listener would find it null and skip the
        // final receipt.
        returnedResult = delivered
        try {
            // With no failure code the fixture must return 0 (RESULT_CANCELED); with one it must
            // return 1. For example, failureCode 3 expects result code 1 and error extra 3.
            check(result.resultCode == if (failureCode == null) 0 else 1) {
                "The scanner fixture returned another result"
            }
            check(data?.getStringExtra("fixture_nonce") == nonce) { "External result nonce mismatch" }
            check(data?.getStringExtra("fixture_component") == component.flattenToString()) { "External result component mismatch" }
            check(data?.getIntExtra("fixture_error_code", -1) == (failureCode ?: 0)) {
                "External result error code mismatch"
            }
            if (failureCode == null) {
                // The success path cancels the task rather than setting a barcode, so the final
                // receipt has task_canceled true.
                checkNotNull(cancellation).cancel()
            } else {
                // For failureCode 3 the task fails with an MlKitException whose error code is 3,
                // which record writes as mlkit_error_code.
                pending.trySetException(
                    MlKitException("Controlled external scanner outcome", failureCode),
                )
            }
        } catch (thrown: Exception) {
            // Any failed check fails the task with that exception; trySetException does nothing if
            // the task is already complete.
            pending.trySetException(thrown)
            delivered.put("exception_class", thrown.javaClass.name)
        }
    }

    private fun record(stage: String, scannerTask: Task<Barcode>, extra: JSONObject) {
        extra.put("stage", stage)
            .put("task_complete", scannerTask.isComplete)
            .put("task_canceled", scannerTask.isCanceled)
            .put("task_successful", scannerTask.isSuccessful)
        // The exception is read only from a task that completed without being cancelled.
        if (scannerTask.isComplete && !scannerTask.isCanceled) {
            scannerTask.exception?.let { exception ->
                extra.put("exception_class", exception.javaClass.name)
                if (exception is MlKitException) extra.put("mlkit_error_code", exception.errorCode)
            }
        }
        // mkdirs returns false when the directory already exists, so isDirectory covers that case.
        check(receipt.parentFile?.let { it.mkdirs() || it.isDirectory } == true)
        val temporary = File(receipt.parentFile, receipt.name + ".tmp")
        temporary.writeText(extra.toString())
        // Written to a temporary file first so the receipt is only ever published whole.
        check(temporary.renameTo(receipt)) { "Cannot publish the controlled OS-result receipt" }
    }

}
