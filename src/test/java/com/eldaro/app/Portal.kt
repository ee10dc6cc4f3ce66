package com.eldaro.app

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.eldaro.portal.PortalStub
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import java.net.URLStreamHandler
import java.nio.file.Files
import javax.imageio.ImageIO

/** The portal stand-in on a free port, with a 40 x 30 logo.png; the app's https requests go to it. */
object Portal {
    private val folder = Files.createTempDirectory("portal").toFile()

    init {
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", File(folder, "logo.png"))
        // A JVM takes one factory; it reads the port of the newest stand-in
        if (System.getProperty("portal.port") == null) {
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL) =
                        URL("http", "127.0.0.1", Integer.getInteger("portal.port"), u.file).openConnection()
                }
            }
        }
        System.setProperty("portal.port", PortalStub(folder).port.toString())
    }

    /** null makes the portal answer with an error. */
    fun notices(json: String?) = File(folder, "notices.json").run { if (json == null) delete() else writeText(json) }
}

const val NOTICE = """[{"id":7,"title":"Flood warning","message":"Move to high ground",
    "action_button_url":"/notices.php?id=7","sender_logo_url":"/logo.png","broadcast_token":"a"}]"""

fun emergencyNotification(): Notification? =
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).getNotification(null, EldaRoFirebaseMessagingService.NOTIFICATION_ID)

/** The notification of NOTICE: its title, text and tap URL. */
fun assertNotice(notification: Notification) {
    assertEquals("Flood warning", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Move to high ground", notification.extras.getString(Notification.EXTRA_TEXT))
    assertEquals("https://portal.example/notices.php?id=7", shadowOf(notification.contentIntent).savedIntent.dataString)
}

/** Runs the main looper until the condition holds, while background work goes on. */
fun waitFor(condition: () -> Boolean) {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(25)
    }
    throw AssertionError("condition not met in time")
}
