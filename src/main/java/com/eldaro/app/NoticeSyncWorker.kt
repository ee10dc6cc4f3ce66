/*
 * Polls a portal endpoint for the active notice, compares it with the last one recorded in shared
 * preferences and, when it differs, records it, posts a notification through
 * EldaRoFirebaseMessagingService and asks the running MainActivity to refresh. WorkManager runs it
 * through doWork, which delegates to the companion function, so the check can also be called
 * directly with any Context. The three preference keys are the only state kept between runs. When
 * the server reports no notice, they are wiped and the posted notification is cancelled.
 */
package com.eldaro.app

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class NoticeSyncWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    companion object {
        const val API_ENDPOINT = "https://portal.example/api/get_active_popup.php"
        /**
         * One private preferences file holds the last seen notice id, its updated_at value and its
         * broadcast token, which together decide whether a fetched notice is new.
         */
        const val PREFS_NAME = "hm_notice_sync_prefs"
        const val KEY_LAST_SEEN_ID = "last_seen_popup_id"
        const val KEY_LAST_SEEN_UPDATED = "last_seen_popup_updated"
        const val KEY_LAST_SEEN_TOKEN = "last_seen_broadcast_token"

        /**
         * Fetches the active notice and shows a notification when it has not been seen yet.
         */
        suspend fun checkAndDispatchNotice(context: Context): Boolean = withContext(Dispatchers.IO) {
            // Declared nullable outside the try so the finally block can disconnect it even when
            // opening fails.
            var connection: HttpURLConnection? = null
            try {
                val url = URL(API_ENDPOINT)
                connection = url.openConnection() as HttpURLConnection
                connection.apply {
                    requestMethod = "GET"
                    connectTimeout = 8000
                    readTimeout = 8000
                    setRequestProperty("User-Agent", "EldaRoApp/2.1.2 (BackgroundSync)")
                }

                // Any status other than 200 skips all processing and falls through to return
                // false.
                if (connection.responseCode == 200) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val responseStr = reader.readText()
                    reader.close()

                    val json = JSONObject(responseStr)
                    val success = json.optBoolean("success", false)
                    // A notice counts only when both success and has_popup are true; a missing key
                    // reads as false.
                    val hasPopup = success && json.optBoolean("has_popup", false)

                    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

                    if (!hasPopup) {
                        // Clear if no popup active
                        val lastId = prefs.getInt(KEY_LAST_SEEN_ID, -1)
                        // The default of -1 means nothing was recorded, so repeated empty polls do
                        // no work. Clearing removes all three keys, so the same notice reappearing
                        // later counts as new.
                        if (lastId != -1) {
                            prefs.edit().clear().apply()
                            // Cancel lingering emergency notice notification
                            val notificationManager = NotificationManagerCompat.from(context)
                            notificationManager.cancel(EldaRoFirebaseMessagingService.NOTIFICATION_ID)
                            // The safe call skips the refresh when no MainActivity instance is
                            // set.
                            MainActivity.instance?.syncEmergencyNoticeRealtime()
                        }
                        connection.disconnect()
                        return@withContext false
                    }

                    val activeObj = json.optJSONObject("popup")
                    // Both checks read the same key so that either 1 or true passes; 0 or false
                    // fails one of them, and a missing key passes both.
                    val isActive = activeObj != null && (activeObj.optInt("is_active", 1) == 1 && activeObj.optBoolean("is_active", true))

                    if (activeObj != null && isActive) {
                        val id = activeObj.optInt("id", 0)
                        val updatedAt = activeObj.optString("updated_at", "")
                        val broadcastToken = activeObj.optString("broadcast_token", "")
                        val title = activeObj.optString("title", "सूचना / Important Notice")
                        val message = activeObj.optString("message", "हेल्प मधेशबाट नयाँ सूचना आएको छ।")
                        val actionUrl = activeObj.optString("action_button_url", "")
                        val priority = activeObj.optString("priority", "urgent")
                        val bannerImageUrl = activeObj.optString("banner_image", "")
                        val notificationIconUrl = activeObj.optString("notification_icon_image", "")
                        // The sender logo falls back to left_icon_url when sender_logo_url is
                        // absent.
                        val senderLogoUrl = activeObj.optString("sender_logo_url", activeObj.optString("left_icon_url", ""))

                        val lastId = prefs.getInt(KEY_LAST_SEEN_ID, -1)
                        val lastUpdated = prefs.getString(KEY_LAST_SEEN_UPDATED, "")
                        val lastToken = prefs.getString(KEY_LAST_SEEN_TOKEN, "")

                        // Checks run in order: a different id is enough; with the same id, a
                        // non-empty token that differs from the stored one, then a non-empty
                        // updated_at that differs. Example: id 5 stored and fetched, token empty,
                        // updated_at changed, so it is new. If token and updated_at are both
                        // empty, the same id is not shown again. The stored id defaults to -1, so
                        // the first notice always counts as new.
                        val isNewBroadcast = if (id != lastId) {
                            true
                        } else if (broadcastToken.isNotEmpty() && broadcastToken != lastToken) {
                            true
                        } else if (updatedAt.isNotEmpty() && updatedAt != lastUpdated) {
                            true
                        } else {
                            false
                        }

                        if (isNewBroadcast) {
                            prefs.edit()
                                .putInt(KEY_LAST_SEEN_ID, id)
                                .putString(KEY_LAST_SEEN_UPDATED, updatedAt)
                                .putString(KEY_LAST_SEEN_TOKEN, broadcastToken)
                                .apply()

                            // Dispatch Emergency Push Notification
                            val finalActionUrl = if (actionUrl.isNotBlank() && actionUrl != "#") {
                                // Absolute http or https links pass through. Other values are
                                // joined to the portal root after leading slashes are trimmed, so
                                // "/x" and "x" give the same link. A blank or "#" link falls back
                                // to the notices page, with the id appended only when it is
                                // positive.
                                if (actionUrl.startsWith("http://") || actionUrl.startsWith("https://")) {
                                    actionUrl
                                } else {
                                    "https://portal.example/" + actionUrl.trimStart('/')
                                }
                            } else if (id > 0) {
                                "https://portal.example/notices.php?id=$id"
                            } else {
                                "https://portal.example/notices.php"
                            }
                            EldaRoFirebaseMessagingService.showEmergencyPushNotification(
                                context = context,
                                title = title,
                                message = message,
                                customUrl = finalActionUrl,
                                priority = priority,
                                bannerImageUrl = bannerImageUrl,
                                notificationIconUrl = notificationIconUrl,
                                senderLogoUrl = senderLogoUrl
                            )

                            // Let the running MainActivity refresh its notice
                            MainActivity.instance?.syncEmergencyNoticeRealtime()
                            
                            connection.disconnect()
                            return@withContext true
                        }
                    }
                }
            } catch (e: Exception) {
                // Network errors, timeouts after 8 seconds and malformed JSON are printed and end
                // in a false result.
                e.printStackTrace()
            } finally {
                // Runs on every exit, including the early returns that already disconnected.
                connection?.disconnect()
            }
            return@withContext false
        }
    }

    /**
     * The boolean from the check is discarded; the run reports success whenever the call returns
     * and retry only when it throws.
     */
    override suspend fun doWork(): Result {
        return try {
            checkAndDispatchNotice(context)
            Result.success()
        } catch (e: Exception) {
            e.printStackTrace()
            Result.retry()
        }
    }
}
