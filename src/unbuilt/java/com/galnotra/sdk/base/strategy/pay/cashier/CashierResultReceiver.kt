/*
 * Receives the cashier's payment result on the main thread and turns the result code into a
 * completion of the pending purchase callback held in task. Two codes switch to the in-app
 * purchase flow instead, recording the downgrade type on the request first; three specific failure
 * codes are also reported through PaymentReporter after the callback fires. Results arriving after
 * task.value has been cleared are dropped.
 */
package com.galnotra.sdk.base.strategy.pay.cashier

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import com.galnotra.sdk.base.ui.showLoading
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.core.async.CallResult
import com.galnotra.sdk.core.async.ResultCallback
import com.galnotra.sdk.core.async.ValueHolderTask
import com.galnotra.sdk.payment.iap.IapPayResult
import com.galnotra.sdk.payment.iap.IapPurchaseRequest
import com.galnotra.sdk.payment.iap.IapServiceFactory
import com.galnotra.sdk.payment.report.PaymentReporter
import com.galnotra.sdk.plugin_pay.pay_cashier.R
import java.lang.ref.WeakReference

class CashierResultReceiver(
    activity: Activity,
    val task: ValueHolderTask<ResultCallback<IapPayResult, String>>,
    val request: IapPurchaseRequest
) : ResultReceiver(Handler(Looper.getMainLooper())) {
    /**
     * Held weakly so the pending receiver does not keep the Activity alive; if it has been
     * collected, the downgrade runs with a null activity and shows no loading dialog.
     */
    private val activityRef = WeakReference(activity)
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        try {
            LLog.i(
                "CashierServiceImpl",
                "STORE_CB src=cashier.result" +
                        " code=$resultCode" +
                        " sub=" +
                        " state=" +
                        " order=" +
                        " product=${request.productId}" +
                        " msg=${resultData?.getString("error_name") ?: ""}"
            )
        } catch (ignored: Throwable) {
            // 日志失败不影响结果回调
        }
        // Taken before any callback work and passed to the report as the dispatch time.
        val tEventToDispatch = System.currentTimeMillis()
        val extra = resultData?.getString("ext")
        when (resultCode) {
            // SDK 内部降级到 IAP
            -112 -> {
                markDowngrade(LAUNCH_TYPE_SDK_DOWNGRADE)
                downgradeIAP(activityRef.get(), task, request)
            }
            // 用户选择降级到 IAP
            -111 -> {
                markDowngrade(LAUNCH_TYPE_USER_DOWNGRADE)
                downgradeIAP(activityRef.get(), task, request)
            }
            // Success carries the ext string from the bundle as extraData.
            0 -> {
                val result = IapPayResult(request.productId, 0, 1).apply {
                    this.extraData = extra
                }
                task.value?.onComplete(CallResult.Success(result))
            }
            -1 -> {
                // Falls back to the literal "unknow" when the bundle has no error_name.
                val errorName = resultData?.getString("error_name") ?: "unknow"
                task.value?.onComplete(CallResult.Error(resultCode, errorName, extra))
            }
            // For this code and the next two, the caller is completed first, then the report is
            // sent with the timestamp captured above.
            10036152 -> {
                task.value?.onComplete(CallResult.Error(resultCode, "payment_processing", extra))
                reportCallback(resultCode, resultData, tEventToDispatch)
            }
            10036114 -> {
                task.value?.onComplete(CallResult.Error(resultCode, "payment_cancel", extra))
                reportCallback(resultCode, resultData, tEventToDispatch)
            }
            10036121 -> {
                task.value?.onComplete(CallResult.Error(resultCode, "payment_fail", extra))
                reportCallback(resultCode, resultData, tEventToDispatch)
            }
            else -> {
                // Any other code completes with a generic error message and is not reported.
                task.value?.onComplete(CallResult.Error(resultCode, "unknow error.", extra))
            }
        }
    }

    private fun markDowngrade(launchType: String) {
        // Guarded because, as the log message says, the field may be unavailable on some hosts; a
        // failure only logs, and the downgrade still proceeds.
        try {
            request.downgradeLaunchType = launchType
        } catch (e: Throwable) {
            LLog.w("CashierServiceImpl", "downgradeLaunchType unavailable on this host. $e")
        }
    }


    private fun reportCallback(
        resultCode: Int,
        resultData: Bundle?,
        tEventToDispatch: Long
    ) {
        // A null result from toCashierCallbackInfo means nothing is reported; any exception from
        // building or sending the report is logged and swallowed so it never escapes the receiver.
        try {
            val info = resultCode.toCashierCallbackInfo(
                resultData?.getString("error_name"),
                tEventToDispatch
            ) ?: return
            PaymentReporter.reportPaymentCallback(request, info, "")
        } catch (e: Throwable) {
            LLog.e("CashierServiceImpl", "reportPaymentCallback failed. $e")
        }
    }

    private fun downgradeIAP(
        activity: Activity?,
        task: ValueHolderTask<ResultCallback<IapPayResult, String>>,
        request: IapPurchaseRequest
    ) {
        // The loading dialog is shown only when the activity is still reachable.
        val loading = activity?.let {
            showLoading(it, it.getString(R.string.lilith_sdk_abroad_connecting), false, 0L)
        }
        // forceIAP is set only if the request carries cashier option params.
        request.cashierOptionParams?.forceIAP = true
        IapServiceFactory.getInstance().launchPurchaseFlowAsync(activity, request,
            object : ResultCallback<IapPayResult, String> {
                // Dismisses the dialog, then forwards the IAP result unchanged to the original
                // callback, so the caller still sees one completion for the downgraded purchase.
                override fun onComplete(result: CallResult<IapPayResult, String>) {
                    loading?.dismiss()
                    task.value?.onComplete(result)
                }
            })
    }

    companion object {
        /** downgradeLaunchType 常量 */
        const val LAUNCH_TYPE_SDK_DOWNGRADE = "sdk_downgrade"
        const val LAUNCH_TYPE_USER_DOWNGRADE = "user_downgrade"
    }
}
