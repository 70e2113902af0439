/*
 * Forwards SDK tracking events to Firebase Analytics as a BaseAdStrategy. start must run first: it
 * gets the FirebaseAnalytics instance, turns collection off when adContext closes this reportType,
 * caches the Android id and MAC address, and requests the messaging token for any registered
 * AdParamsProvider. Each report method copies the event data into a Bundle and calls logEvent.
 * While the analytics instance is still null, the report methods only log an error, so events sent
 * before a successful start are dropped.
 */
package com.galnotra.sdk.adkit.report.firebase

import android.os.Bundle

import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.galnotra.sdk.adkit.api.AdContext
import com.galnotra.sdk.adkit.api.BaseAdStrategy
import com.galnotra.sdk.adkit.model.AdUserInfo
import com.galnotra.sdk.base.adapi.AdParamsProvider
import com.galnotra.sdk.base.spi.ServiceManager
import com.galnotra.sdk.common.util.DeviceUtils
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.context.SDKContext

class FirebaseAdReporter(reportType : String) : BaseAdStrategy(reportType) {
    private val TAG = "FirebaseAdReporter"

    /**
     * Stays null until getInstance succeeds in start; every report method checks it and logs
     * instead of sending.
     */
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Set in start and copied into revenue events by wrapBundle; it stays null if start returned
     * or threw before reaching that point.
     */
    private var mAndroidId: String? = null
    private var mMacAddress: String? = null

    /**
     * Looked up through ServiceManager on every access, so a provider registered after start is
     * still found when the token arrives.
     */
    private val paramsProvider: AdParamsProvider?
        get() = ServiceManager.instance.get(AdParamsProvider::class.java)

    /**
     * 埋点交给sdk自己控制开关
     */
    override val switchControlBySelf: Boolean = true

    override fun start(
        sdkContext: SDKContext,
        adContext: AdContext
    ) {
        // With no application, nothing is set up, so mFirebaseAnalytics stays null and all later
        // reports are dropped.
        val application = sdkContext.application ?: run {
            LLog.d(TAG, "application is null")
            return
        }
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(application)
            if(adContext.isReporterClosed(reportType)) {
                mFirebaseAnalytics?.setAnalyticsCollectionEnabled(false)
            } else {
                mFirebaseAnalytics?.setAnalyticsCollectionEnabled(true)
            }
            mAndroidId = DeviceUtils.getAndroidId(application)
            mMacAddress = DeviceUtils.getMacAddress(application)
            FirebaseApp.initializeApp(application)
            val instance: FirebaseMessaging = FirebaseMessaging.getInstance()
            // The token arrives asynchronously; if the request fails, only the success listener is
            // skipped, and a null token is never passed on.
            instance.getToken()
                .addOnSuccessListener {
                    LLog.d("FirebaseReporterKit","getToken token received")
                    it?.let {
                        paramsProvider?.putFirebaseToken(it)
                    }
                }
        } catch (e: Exception) {
            // A throw partway through leaves the earlier fields set; for example, analytics may
            // work while both device ids stay null.
            LLog.w(TAG, "FirebaseReporter==error==", e)
        }
    }

    override fun report(name: String, token: String?, parameters: Map<String, String>?) {
        LLog.d(TAG, "report name = " + name)
        if (null !== mFirebaseAnalytics && name.isNotEmpty()) {
            val bundle = Bundle()
            bundle.putString("new_event_name", name)
            // Entries with an empty key or an empty value are skipped, and a parameter named
            // new_event_name overwrites the value put just above.
            if (parameters != null && parameters.isNotEmpty()) {
                for (key in parameters.keys) {
                    val value = parameters[key]
                    if (key.isNotEmpty() && null !== value && value.length > 0) {
                        bundle.putString(key, value)
                    }
                }
            }
            mFirebaseAnalytics?.logEvent(name, bundle)
        } else {
            LLog.re(TAG, "report mFirebaseAnalytics is null or name is null")
        }
    }

    override fun reportWithRevenue(
        name: String,
        token: String?,
        currency: String,
        revenue: Double,
        parameters: Map<String, String>?
    ) {
        LLog.d(TAG, "reportWithRevenue=${name}=${currency}=$revenue")
        if (name.isEmpty()) {
            LLog.d(TAG, "reportWithRevenue is null")
            return
        }
        mFirebaseAnalytics?.let { firebase ->
            val bundle = Bundle()
            bundle.putString("new_event_name", name)
            if (parameters.isNullOrEmpty().not()) {
                for (key in parameters!!.keys) {
                    val value = parameters[key]
                    if (key.isNotEmpty() && null !== value && value.length > 0) {
                        bundle.putString(key, value)
                    }
                }
            }
            // These keys are put after the parameter copy, so they override caller parameters with
            // the same names; the revenue is written under both revenue and value.
            bundle.putString("currency", currency)
            bundle.putDouble("revenue", revenue)
            bundle.putDouble("value", revenue)
            // A non-empty order_id such as "A1" becomes transaction_id "A1" and is removed; an
            // empty one was already skipped by the copy loop, so there is nothing to rename.
            parameters?.get("order_id")?.let { orderId ->
                orderId.takeIf { it.isNotEmpty() }?.let { transactionId ->
                    bundle.putString("transaction_id", transactionId)
                    bundle.remove("order_id")
                }
            }
            // Of the shown report methods, only the revenue path adds the cached device ids.
            wrapBundle(bundle)
            firebase.logEvent(name, bundle)
        } ?: run {
            LLog.re(TAG, "reportRegister mFirebaseAnalytics is null")
        }
    }

    private fun wrapBundle(bundle: Bundle?) {
        if (null == bundle) {
            return
        }
        bundle.putString("android_id", mAndroidId)
        bundle.putString("mac_address", mMacAddress)
    }

    override fun reportRegister(user: AdUserInfo) {
        LLog.reportTraceLog(TAG, "reportRegister")
        mFirebaseAnalytics?.let { firebase ->
            val bundle = Bundle()
            bundle.putString("method", user.loginType)
            // Both events are sent with the same bundle, which carries the login type as method.
            firebase.logEvent("sign_up", bundle)
            firebase.logEvent("event_activation", bundle)
        } ?: run {
            LLog.re(TAG, "reportRegister mFirebaseAnalytics is null")
        }
    }

    override fun reportLogin(user :AdUserInfo) {
        LLog.reportTraceLog(TAG, "report login = ")
        mFirebaseAnalytics?.let { firebase ->
            val bundle = Bundle()
            bundle.putString("method", user.loginType)
            firebase.logEvent("login", bundle)
        } ?: run {
            LLog.re(TAG, "reportLogin mFirebaseAnalytics is null")
        }
    }
}
