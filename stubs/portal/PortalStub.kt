// Stand-in for the portal (not reachable here): answers /api/get_active_popup.php from the
// notices in notices.json in its folder, the newest (last) one being the active popup, and
// serves the other files of that folder, such as the images that notices name.
package com.eldaro.portal

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress

class PortalStub(private val folder: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val file = File(folder, path)
            val (status, body) = try {
                when {
                    path == "/api/get_active_popup.php" -> 200 to activePopup().toByteArray()
                    file.isFile -> 200 to file.readBytes()
                    else -> 404 to ByteArray(0)
                }
            } catch (e: Exception) {
                500 to e.toString().toByteArray()
            }
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    private fun activePopup(): String {
        val notices = JSONArray(File(folder, "notices.json").readText())
        val popup = if (notices.length() > 0) notices.getJSONObject(notices.length() - 1) else null
        return JSONObject().put("success", true).put("has_popup", popup != null).put("popup", popup).toString()
    }
}

/** Arguments: the folder, then the port (8080 if none). */
fun main(args: Array<String>) {
    val stub = PortalStub(File(args[0]), args.getOrElse(1) { "8080" }.toInt())
    println("Portal stand-in on http://127.0.0.1:${stub.port}/")
}
