// Stand-in for play.google.com, accounts.google.com, myaccount.google.com and the avatar host,
// which this machine cannot reach. A small HTTP server on this machine serves details pages,
// testing pages in the states TestingPageParser reads, 403/404/429 answers, the sign-in redirect
// with its session cookie and the account page, from data the run supplies (play-data.txt) and
// may change between scans. The app's https URLs stay as written: route() sends those hosts to
// this server on localhost; the port is the setting -Dplay.port (a free one when unset).
package com.pelsanex.app

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.util.UUID
import java.util.concurrent.Executors
import javax.imageio.ImageIO

object PlayStandIn {
    /** One installed app: its listing answer, listed version and the testing-page answers. */
    class App(
        val pkg: String, val label: String, val installer: String?,
        @Volatile var listing: Int, @Volatile var version: String, @Volatile var testing: List<String>,
    )

    var email = ""; var name = ""
    val apps = LinkedHashMap<String, App>()
    /** Session cookie handed out at sign-in; the testing pages ask for it. */
    val session = "SID=" + UUID.randomUUID()
    private var server: HttpServer? = null
    private val hosts = setOf("play.google.com", "accounts.google.com", "myaccount.google.com", "lh3.googleusercontent.com")

    /**
     * Reads the run's data: `account | email | name`, and per app
     * `app | package | label | installer or - | listing code | version | testing answers`, where the
     * testing answers (none, joined, full, open, drop, sorry, or an HTTP code) are taken one per request,
     * the last one repeating.
     */
    fun load(file: File = File(System.getProperty("play.data", "stubs/play-data.txt"))) {
        apps.clear()
        file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            val f = line.split("|").map { it.trim() }
            if (f[0] == "account") { email = f[1]; name = f[2] }
            else apps[f[1]] = App(f[1], f[2], f[3].takeIf { it != "-" }, f[4].toInt(), f[5], f[6].split(","))
        }
    }

    /** Sets the answers the next testing-page requests for [pkg] get, e.g. "open" or "drop,open". */
    fun set(pkg: String, testing: String) { apps.getValue(pkg).testing = testing.split(",") }

    /** Starts the server once per class loader and records its port for route(). */
    @Synchronized fun start() {
        if (server != null) return
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("play.port", 0)), 0)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "play-stand-in").apply { isDaemon = true } }
        s.createContext("/") { ex -> ex.use { answer(it) } }
        s.start()
        server = s
        System.setProperty("play.port", s.address.port.toString())
        route()
    }

    /** Sends https requests for the hosts above to http://localhost:port/host/path; others go out as before. */
    private fun route() {
        if (System.getProperty("play.routed") != null) return
        // A URL made with this one as context keeps the JVM's own https handler.
        val plain = URL("https://localhost/")
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection =
                    if (u.host in hosts) URL("http://localhost:${System.getProperty("play.port")}/${u.host}${u.file}").openConnection()
                    else URL(plain, u.toString()).openConnection()
            }
        }
        System.setProperty("play.routed", "true")
    }

    private fun answer(ex: HttpExchange) {
        val host = ex.requestURI.path.substringAfter('/').substringBefore('/')
        val path = ex.requestURI.path.removePrefix("/$host")
        val query = (ex.requestURI.rawQuery ?: "").split("&").associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val cookie = ex.requestHeaders.getFirst("Cookie") ?: ""
        when {
            host == "accounts.google.com" && path == "/ServiceLogin" -> {
                // The device's Google account (the sign-in stand-in's) is already signed in here.
                ex.responseHeaders.add("Set-Cookie", "$session; Domain=.google.com; Path=/; Secure")
                redirect(ex, query["continue"] ?: "https://myaccount.google.com/")
            }
            host == "myaccount.google.com" -> page(ex, 200,
                "<a aria-label=\"Google Account: $name\n($email)\" href=\"/\"><img src=\"${avatarUrl()}\"></a>")
            host == "lh3.googleusercontent.com" -> {
                val out = ByteArrayOutputStream()
                val img = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
                img.createGraphics().apply { color = Color(0x3F51B5); fillOval(0, 0, 256, 256) }
                ImageIO.write(img, "png", out)
                ex.sendResponseHeaders(200, out.size().toLong()); ex.responseBody.write(out.toByteArray())
            }
            path == "/store/apps/details" -> {
                val app = apps[query["id"]]
                if (app == null || app.listing != 200) return ex.sendResponseHeaders(app?.listing ?: 404, -1)
                page(ex, 200, "<h1>${app.label}</h1><script type=\"application/ld+json\">" +
                    "{\"@type\":\"SoftwareApplication\",\"name\":\"${app.label}\",\"softwareVersion\":\"${app.version}\"}</script>")
            }
            path.startsWith("/apps/testing/") -> {
                if (session !in cookie) return redirect(ex, "https://accounts.google.com/ServiceLogin?continue=https://play.google.com$path")
                val app = apps[path.removePrefix("/apps/testing/")] ?: return ex.sendResponseHeaders(404, -1)
                val state = synchronized(app) { app.testing.first().also { if (app.testing.size > 1) app.testing = app.testing.drop(1) } }
                when (state) {
                    // The connection closes with no answer, as a dropped network does.
                    "drop" -> return
                    "none" -> page(ex, 200, "<p>This app isn't currently eligible for testing with your account.</p>")
                    "joined" -> page(ex, 200, "<h2>You are a tester</h2><p>${app.label} beta builds come as updates.</p>")
                    "full" -> page(ex, 200, "<p>The testing program is full.</p>")
                    "open" -> page(ex, 200, "<p>Join the testing program of ${app.label}.</p><button>Become a tester</button>")
                    // Google's challenge page, on its own host.
                    "sorry" -> redirect(ex, "https://www.google.com/sorry/index?continue=https://play.google.com$path")
                    else -> ex.sendResponseHeaders(state.toInt(), -1)
                }
            }
            else -> ex.sendResponseHeaders(404, -1)
        }
    }

    fun avatarUrl() = "https://lh3.googleusercontent.com/a/${email.substringBefore('@')}=s96-c"

    private fun redirect(ex: HttpExchange, to: String) {
        ex.responseHeaders.add("Location", to); ex.sendResponseHeaders(302, -1)
    }

    private fun page(ex: HttpExchange, code: Int, body: String) {
        val bytes = "<!doctype html><html><body>$body</body></html>".toByteArray()
        ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong()); ex.responseBody.write(bytes)
    }
}
