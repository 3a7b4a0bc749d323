/*
 * Holds the process-wide values that ObdavioAuthManager reads on every call: the server URL, the
 * application context used for token storage, and the product and license headers. init stores
 * them and answers SdkInitSuccess.
 */
package com.talvevik.wemixauth.a2a

import android.app.Activity
import android.content.Context
import android.provider.Settings

object ObdavioSdk {
    /** The sign-in server's URL, ending in "/"; the app sets it before any call. */
    @JvmField
    var baseUrl: String = ""

    @JvmField
    var logEnabled: Boolean = false

    internal var context: Context? = null
    internal var productId: String? = null
    internal var licenseKey: String? = null

    /** productId and licenseKey go with every request as headers; the server judges them. */
    @JvmStatic
    fun init(activity: Activity, productId: String, licenseKey: String, debug: Boolean): ObdavioResponse {
        // The application context is kept instead of the activity, so the stored reference
        // outlives the activity.
        context = activity.applicationContext
        this.productId = productId
        this.licenseKey = licenseKey
        logEnabled = debug
        return ObdavioResponse(ErrorCause.SdkInitSuccess)
    }

    /**
     * Reads the global setting with 0 as the default, so a missing setting counts as disabled.
     */
    @JvmStatic
    fun isDeveloperModeEnabled(activity: Activity) =
        Settings.Global.getInt(activity.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0

    @JvmStatic
    fun isDontKeepActivitiesEnabled(activity: Activity) =
        Settings.Global.getInt(activity.contentResolver, Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0
}
