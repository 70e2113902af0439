/*
 * Persists one A/B assignment snapshot as a JSON string in SPUtil and reads it back, with every
 * access going to storage again rather than to a cached copy. update fills in a null uiABTest from
 * the stored value, serializes through toJson and writes the result. current, uiABTest and
 * isPlanBForeign all go through read, which parses with fromJson. Both directions depend on
 * SDKConfig.context: with no context, writes are dropped and reads return the default Snapshot,
 * whose uiABTest is PLAN_A.
 */
package com.galnotra.sdk.base.model

import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.common.util.SPUtil

import org.json.JSONArray
import org.json.JSONObject

/**
 * 游戏当前持久化的 AB 测试 assignment 快照。
 *
 * 持久化:`SPUtil` key = [KEY_ASSIGNMENT]。
 */
object AbtestSnapshot {

    private const val TAG = "AbtestSnapshot"
    private const val KEY_ASSIGNMENT = "abtest_assignment"

    /**
     * toJson and fromJson share these keys, so renaming one makes snapshots that are already
     * stored read back with that field at its default.
     */
    private const val JSON_DECISION_ID = "decision_id"
    private const val JSON_EXPERIMENT_IDS = "experiment_ids"
    private const val JSON_VARIANT_IDS = "variant_ids"
    private const val JSON_UI_ABTEST = "ui_abtest"

    /** 读取当前 SP 中保存的 assignment 快照(SDK 未 init 返回 [Snapshot] 默认值) */
    val current: Snapshot
        get() = read()

    /**
     * 返回 AB 主开关方案(读 [current].uiABTest 的便捷访问器)。
     */
    val uiABTest: UIABTest
        get() = current.uiABTest

    /**
     * 是否为 PLAN_B + 海外包。
     *
     * 方案 A(PLAN_A)一律返回 false。
     */
    fun isPlanBForeign(): Boolean = uiABTest == UIABTest.PLAN_B && SDKConfig.isForeign

    /**
     * 写入最新 AB assignment。
     *
     * - [uiABTest] 为 null 时沿用上次持久化值(无上次值则 PLAN_A)
     * - SDK 未 init(SDKConfig.context == null):不写入
     */
    @JvmStatic
    fun update(decisionId: String?, experimentIds: List<String>, variantIds: List<String>, uiABTest: UIABTest?) {
        if (SDKConfig.context == null) {
            LLog.w(TAG, "update: context is null, assignment dropped")
            return
        }
        // 仅 uiABTest 走"空则沿用上次持久化值",其余字段直接透传
        val merged = Snapshot(
            decisionId = decisionId,
            experimentIds = experimentIds,
            variantIds = variantIds,
            uiABTest = uiABTest ?: current.uiABTest,
        )
        // Replaces the whole stored value, so ids left out of this call are not kept from the
        // previous snapshot.
        SPUtil.put(KEY_ASSIGNMENT, toJson(merged).toString())
    }

    /** 读取 SP 中持久化的 assignment 快照(SDK 未 init / 未命中 / 解析失败 返回 [Snapshot] 默认值) */
    private fun read(): Snapshot {
        if (SDKConfig.context == null) return Snapshot()
        val raw = SPUtil.getString(KEY_ASSIGNMENT, null) ?: return Snapshot()
        return try {
            // Any parse failure, such as stored text that is not a JSON object, ends in the catch
            // and returns the default snapshot instead of throwing to callers.
            fromJson(JSONObject(raw))
        } catch (e: Exception) {
            LLog.w(TAG, "read: bad assignment json, fallback to empty. $e")
            Snapshot()
        }
    }

    private fun toJson(snapshot: Snapshot): JSONObject = JSONObject().apply {
        put(JSON_DECISION_ID, snapshot.decisionId ?: JSONObject.NULL)
        put(JSON_EXPERIMENT_IDS, toJsonArray(snapshot.experimentIds))
        put(JSON_VARIANT_IDS, toJsonArray(snapshot.variantIds))
        // Stored by enum name, so renaming a UIABTest constant makes older stored values fall back
        // to PLAN_A in fromJson.
        put(JSON_UI_ABTEST, snapshot.uiABTest.name)
    }

    /**
     * isNull is also true when the key is absent, so a missing decision_id reads back as null; a
     * missing or unknown ui_abtest such as "PLAN_C" matches no entry and becomes PLAN_A.
     */
    private fun fromJson(json: JSONObject): Snapshot = Snapshot(
        decisionId = if (json.isNull(JSON_DECISION_ID)) null else json.optString(JSON_DECISION_ID),
        experimentIds = json.optJSONArray(JSON_EXPERIMENT_IDS).toStringList(),
        variantIds = json.optJSONArray(JSON_VARIANT_IDS).toStringList(),
        uiABTest = UIABTest.entries.firstOrNull { it.name == json.optString(JSON_UI_ABTEST) } ?: UIABTest.PLAN_A,
    )

    private fun toJsonArray(values: List<String?>): JSONArray = JSONArray().apply {
        // Null entries are written as JSON null so that toStringList restores them as null rather
        // than as the text "null".
        values.forEach { put(it ?: JSONObject.NULL) }
    }

    private fun JSONArray?.toStringList(): List<String?> {
        if (this == null) return emptyList()
        // A missing array gives an empty list, and non-string elements come back as their string
        // form through optString.
        return List(length()) { i -> if (isNull(i)) null else optString(i) }
    }

    /**
     * SP 落盘快照。
     *
     * Java 调用方式:从 [current] 拿到实例后用 `snap.getDecisionId()` / `snap.getUiABTest()` 等 getter 访问。
     */
    data class Snapshot(
        val decisionId: String? = null,
        val experimentIds: List<String?> = emptyList(),
        val variantIds: List<String?> = emptyList(),
        val uiABTest: UIABTest = UIABTest.PLAN_A,
    )
}
