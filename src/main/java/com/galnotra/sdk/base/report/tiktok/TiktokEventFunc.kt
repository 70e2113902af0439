/*
 * Enumerates TikTok event function names, each constant's funcName being identical to its own
 * name, and maps a name string back to its constant.
 */
package com.galnotra.sdk.base.report.tiktok

enum class TiktokEventFunc(val funcName: String) {
    TTAddToCartEvent("TTAddToCartEvent"),
    TTAddToWishlistEvent("TTAddToWishlistEvent"),
    TTCheckoutEvent("TTCheckoutEvent"),
    TTViewContentEvent("TTViewContentEvent"),
    TTPurchaseEvent("TTPurchaseEvent");

    companion object {

        /**
         * 根据字符串匹配枚举
         * @param funcName {@link TiktokEventFunc#getFuncName()}
         * @Return 匹配的 TiktokEventFunc，没有则为 null
         */
        fun fromType(funcName: String?): TiktokEventFunc? {
            // Scans the constants in declaration order; null or unmatched input returns null.
            return values().firstOrNull { it.funcName == funcName }
        }
    }
}
