package com.galnotra.sdk.base.model

/**
 * The plans of the UI AB test.
 */
enum class UIABTest {
    PLAN_A,
    PLAN_B,
}
