/*
 * Holds the captcha URL that SDKConfig.init reads, or null when the manifest gives none.
 */
package com.galnotra.sdk.base.model

class ConfigParmsInfo(val captchaUrl: String? = null)
