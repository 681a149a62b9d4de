/*
 * Keeps consumable purchases in SharedPreferences as two JSON-array strings. One array pairs each
 * transaction token with a video id, and the other pairs it with a Gson-serialized purchase
 * record. store reads both arrays, updates the entry with the same token or appends a new one,
 * then writes both back in a single edit. The two getters parse one array each into a HashMap
 * keyed by token. A missing or unparsable stored string is treated as an empty array.
 */
package co.cytero.videoapp.services.purchase

import android.content.SharedPreferences

import co.cytero.common.utils.Prefs
import co.cytero.core.billing.PurchaseData
import co.cytero.core.data.entity.VideoId

import com.google.gson.Gson

import java.util.HashMap

import org.json.JSONArray
import org.json.JSONObject

interface ConsumablePurchasesStorage {

    /**
     * Returns map of all purchase tokens mapped to the corresponding Video IDs
     * If a purchase wasn't associated with a video ID, it won't be there
     */
    fun getVideoIdsByToken(): Map<String, VideoId>

    /**
     * Returns map of all purchase tokens mapped to the corresponding [PurchaseData]
     */
    fun getPurchasesDataByToken(): Map<String, PurchaseData>

    /**
     * Stores a video ID and a [PurchaseData] with a given transaction token
     * If there are already [PurchaseData] and a video ID with the given token
     * Then it will replace them with the arguments of this method
     */
    fun store(transactionToken: String, videoId: VideoId, purchaseData: PurchaseData)

    /**
     * Reads and writes prefs on every call and caches nothing, so each getter sees the latest
     * committed or applied store.
     */
    class Impl : ConsumablePurchasesStorage {
        private val prefs: SharedPreferences = Prefs.defaultPrefs()
        private val gson = Gson()

        // Gson serializes this record's property names as the stored JSON keys, so renaming a
        // property changes the format that already-stored entries must match.
        private data class PurchaseDataRecord(
            val sku: String,
            val originalJson: String,
            val signature: String,
            val token: String,
            val isAcknowledged: Boolean
        )

        // Copies fields positionally, so the order must match the PurchaseDataRecord constructor.
        private fun PurchaseData.toPurchaseDataRecord(): PurchaseDataRecord =
            PurchaseDataRecord(sku, originalJson, signature, token, isAcknowledged)

        private fun PurchaseDataRecord.toPurchaseData(): PurchaseData =
            PurchaseData(sku, originalJson, signature, token, isAcknowledged)

        override fun store(transactionToken: String, videoId: VideoId, purchaseData: PurchaseData) {
            // A corrupt stored value parses to an empty array here, and the write at the end then
            // overwrites it, dropping the old entries.
            val videosString = prefs.getString(StorageKeys.ProductTransactionsVideos.key, "[]")
            val videosJSON = try {
                JSONArray(videosString)
            } catch (e: Throwable) {
                JSONArray()
            }
            var videoFound = false
            // Linear scan that rewrites only the first entry whose token matches, stopping there.
            // For example, with [{token:a,videoUid:1}], store(a, 2) replaces the videoUid in
            // place, while store(b, 3) appends {token:b,videoUid:3}.
            for (i in 0 until videosJSON.length()) {
                val json = videosJSON.optJSONObject(i)
                if (json?.optString(JsonParameters.Token.parameter) == transactionToken) {
                    json.put(JsonParameters.VideoUid.parameter, videoId.id)
                    videoFound = true
                }
                if (videoFound) {
                    break
                }
            }
            if (!videoFound) {
                val json = JSONObject()
                json.put(JsonParameters.Token.parameter, transactionToken)
                json.put(JsonParameters.VideoUid.parameter, videoId.id)
                videosJSON.put(json)
            }

            val purchasesDataString =
                prefs.getString(StorageKeys.ProductTransactionsPurchasesData.key, "[]")
            val purchasesDataJSON = try {
                JSONArray(purchasesDataString)
            } catch (e: Throwable) {
                JSONArray()
            }

            // The record is nested as a JSON string under "data", not as a nested object, and
            // getPurchasesDataByToken parses it back with Gson.
            val purchaseDataString = gson.toJson(purchaseData.toPurchaseDataRecord())
            var purchaseDataFound = false
            for (i in 0 until purchasesDataJSON.length()) {
                val json = purchasesDataJSON.optJSONObject(i)
                if (json?.optString(JsonParameters.Token.parameter) == transactionToken) {
                    json.put(JsonParameters.Data.parameter, purchaseDataString)
                    purchaseDataFound = true
                }
                if (purchaseDataFound) {
                    break
                }
            }
            if (!purchaseDataFound) {
                val json = JSONObject()
                json.put(JsonParameters.Token.parameter, transactionToken)
                json.put(JsonParameters.Data.parameter, purchaseDataString)
                purchasesDataJSON.put(json)
            }

            // Both keys go in one editor, so they are committed together, and apply() persists
            // them asynchronously.
            prefs.edit()
                .putString(StorageKeys.ProductTransactionsVideos.key, videosJSON.toString())
                .putString(
                    StorageKeys.ProductTransactionsPurchasesData.key,
                    purchasesDataJSON.toString()
                )
                .apply()
        }

        // optString returns a non-null default for a missing field, so the null check only drops
        // elements that are not JSON objects.
        override fun getVideoIdsByToken(): Map<String, VideoId> {
            val videosString = prefs.getString(StorageKeys.ProductTransactionsVideos.key, "[]")
            val videosJSON = try {
                JSONArray(videosString)
            } catch (e: Throwable) {
                JSONArray()
            }

            return HashMap<String, VideoId>().apply {
                for (i in 0 until videosJSON.length()) {
                    val json = videosJSON.optJSONObject(i)
                    val token = json?.optString(JsonParameters.Token.parameter)
                    val videoId = json?.optString(JsonParameters.VideoUid.parameter)
                    if (token != null && videoId != null) {
                        // A later entry with the same token overwrites an earlier one in the map.
                        put(token, VideoId(videoId))
                    }
                }
            }
        }

        override fun getPurchasesDataByToken(): Map<String, PurchaseData> {
            val purchasesDataString =
                prefs.getString(StorageKeys.ProductTransactionsPurchasesData.key, "[]")
            val purchasesDataJSON = try {
                JSONArray(purchasesDataString)
            } catch (e: Throwable) {
                JSONArray()
            }

            return HashMap<String, PurchaseData>().apply {
                for (i in 0 until purchasesDataJSON.length()) {
                    val json = purchasesDataJSON.optJSONObject(i)
                    val token = json?.optString(JsonParameters.Token.parameter)
                    val dataString = json?.optString(JsonParameters.Data.parameter)
                    // Empty or unparsable data gives null instead of throwing, so one bad entry is
                    // skipped and does not fail the whole map.
                    val data: PurchaseDataRecord? = try {
                        dataString?.let { s ->
                            gson.fromJson(s, PurchaseDataRecord::class.java)
                        }
                    } catch (e: Exception) {
                        null
                    }
                    if (token != null && data != null) {
                        put(token, data.toPurchaseData())
                    }
                }
            }
        }

        // The preference keys holding the two arrays. Changing a string orphans the data already
        // stored under the old key.
        private enum class StorageKeys(val key: String) {
            ProductTransactionsPurchasesData("product_transactions_purchases_data"),
            ProductTransactionsVideos("product_transactions_videos")
        }

        // Field names inside the array entries. Token is shared by both arrays and is the join key
        // between them.
        private enum class JsonParameters(val parameter: String) {
            Token("token"),
            VideoUid("videoUid"),
            Data("data")
        }
    }
}
