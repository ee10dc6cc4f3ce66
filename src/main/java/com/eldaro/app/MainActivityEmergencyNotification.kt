/*
 * Builds a large icon for an emergency notification from the sender logo, falls back through two
 * other logo sources when that fails, and then posts the notification on the main thread through
 * dispatchNotificationWithIcon.
 */
package com.eldaro.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.sendEmergencyNotification(
    senderLogoUrl: String,
    title: String,
    message: String,
    actionUrl: String,
    priority: String
) {
    try {
        val cleanLogoUrl = EldaRoFirebaseMessagingService.normalizeImageUrl(senderLogoUrl)
        // A null or blank normalized URL skips the download, so the fallback logos are used
        // instead.
        val senderBitmap = if (!cleanLogoUrl.isNullOrBlank()) {
            EldaRoFirebaseMessagingService.downloadAndPrepareCircularBitmap(cleanLogoUrl)
        } else {
            null
        }

        // Fall back to the bundled app logo, then to the hosted logo
        val finalBitmap = senderBitmap ?: EldaRoFirebaseMessagingService.getOfficialAppLogo(this)
        val fallbackLogo = finalBitmap ?: EldaRoFirebaseMessagingService.downloadAndPrepareCircularBitmap("https://notices.example/assets/images/logo.png")
        
        // Only the posting call switches to the main dispatcher, and the image work stays on the
        // caller's context.
        withContext(Dispatchers.Main) {
            dispatchNotificationWithIcon(title, message, actionUrl, priority, fallbackLogo)
        }
    } catch (e: Exception) {
        // Any failure is printed and swallowed, so no notification is posted and the caller gets
        // no error.
        e.printStackTrace()
    }
}
