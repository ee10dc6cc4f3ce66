package com.eldaro.app

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NoticeCheckTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences(NoticeSyncWorker.PREFS_NAME, Context.MODE_PRIVATE)
    private val seenId get() = prefs.getInt(NoticeSyncWorker.KEY_LAST_SEEN_ID, -1)

    private fun check(notices: String?) = runBlocking {
        Portal.notices(notices)
        NoticeSyncWorker.checkAndDispatchNotice(context)
    }

    @Test
    fun newNoticeIsRaisedOnceUntilItsBroadcastTokenChanges() {
        assertTrue(check(NOTICE))
        assertNotice(emergencyNotification()!!)
        assertEquals(7, seenId)

        assertFalse(check(NOTICE))
        assertTrue(check(NOTICE.replace("\"a\"", "\"b\"")))
        assertEquals("b", prefs.getString(NoticeSyncWorker.KEY_LAST_SEEN_TOKEN, ""))
    }

    @Test
    fun failedReplyKeepsStateAndWithdrawnNoticeIsCancelled() {
        check(NOTICE)
        assertFalse(check(null))
        assertEquals(7, seenId)
        assertNotNull(emergencyNotification())

        assertFalse(check("[]"))
        assertNull(emergencyNotification())
        assertEquals(-1, seenId)
    }

    @Test
    fun inactiveNoticeIsNotRaised() {
        for (inactive in listOf("0", "false")) {
            assertFalse(check(NOTICE.replace("\"id\":7", "\"id\":7,\"is_active\":$inactive")))
            assertNull(emergencyNotification())
        }
    }
}
