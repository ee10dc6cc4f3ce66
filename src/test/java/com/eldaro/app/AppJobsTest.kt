package com.eldaro.app

import android.app.AlarmManager
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))

    @Before
    fun setUp() {
        Portal.notices("[]")
        // On a device the manifest's InitializationProvider does this
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
    }

    private fun largeIconWidth() = emergencyNotification()!!.getLargeIcon().bitmap.width

    @Test
    fun portalScreenShowsStartUrlAndLoadsTappedNotice() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val webView = controller.get().webView
        assertEquals("https://portal.example/", shadowOf(webView).lastLoadedUrl)
        assertEquals(1, alarms.scheduledAlarms.size)

        val swipe = webView.parent as WebViewSwipeRefreshLayout
        assertFalse(swipe.canChildScrollUp())
        webView.scrollY = 120
        assertTrue(swipe.canChildScrollUp())

        controller.newIntent(Intent().setData(Uri.parse("https://portal.example/notices.php?id=7")))
        assertEquals("https://portal.example/notices.php?id=7", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun periodicWorkRaisesThePortalsNotice() {
        Portal.notices(NOTICE)
        val webView = Robolectric.buildActivity(MainActivity::class.java).setup().get().webView
        waitFor { emergencyNotification() != null && shadowOf(webView).reloadInvocations == 1 }
    }

    @Test
    fun alarmRunsTheCheckAndSetsTheNextAlarm() {
        NoticeAlarmReceiver.scheduleAlarm(context)
        NoticeAlarmReceiver.scheduleAlarm(context)
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(SystemClock.elapsedRealtime() + 60_000, alarm.triggerAtMs)

        Portal.notices(NOTICE)
        alarms.fireAlarm(alarm)
        waitFor { emergencyNotification() != null && alarms.scheduledAlarms.size == 1 }
    }

    @Test
    fun activityNotificationUsesSenderLogoElseBundledLogo() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for ((logoUrl, width) in listOf("https://portal.example/logo.png" to 30, "" to 48)) {
            val job = CoroutineScope(Dispatchers.IO).launch {
                activity.sendEmergencyNotification(logoUrl, "Flood", "Move", "https://portal.example/", "urgent")
            }
            waitFor { job.isCompleted }
            assertEquals(width, largeIconWidth())
        }
    }

    @Test
    fun pushMessagePostsNoticeWithDownloadedOrBundledIcon() {
        val service = Robolectric.setupService(EldaRoFirebaseMessagingService::class.java)
        service.onMessageReceived(RemoteMessage(mapOf("title" to "Flood warning", "message" to "Move to high ground",
            "action_button_url" to "notices.php?id=7", "sender_logo_url" to "/logo.png")))
        assertNotice(emergencyNotification()!!)
        assertEquals(30, largeIconWidth())

        service.onMessageReceived(RemoteMessage(mapOf("title" to "Flood", "sender_logo_url" to "/missing.png")))
        assertEquals(48, largeIconWidth())
    }

    @Test
    fun normalizeImageUrlKeepsAddressesAndCompletesPaths() {
        assertNull(EldaRoFirebaseMessagingService.normalizeImageUrl(" "))
        assertEquals("http://a.example/x.png", EldaRoFirebaseMessagingService.normalizeImageUrl("http://a.example/x.png"))
        assertEquals("https://portal.example/x.png", EldaRoFirebaseMessagingService.normalizeImageUrl("/x.png"))
    }
}
