// Stand-in for the servers behind the fixed hostnames the code calls (theme site, pet site, ...): one
// local HTTPS server on 127.0.0.1:443 that hands each request to the handler registered for its Host.
// The JVM maps the names to 127.0.0.1 through stubs/sites/hosts (-Djdk.net.hosts.file); the build
// makes the certificate for every name there (target/tls/server.p12) and the trust store the tests
// run with (target/tls/truststore.p12).
package sites

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class LocalSites(port: Int = 443) : AutoCloseable {
    private val handlers = ConcurrentHashMap<String, HttpHandler>()
    private val executor = Executors.newCachedThreadPool()
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        val password = System.getProperty("sites.keystore.password", "changeit").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("sites.keystore", "target/tls/server.p12")).inputStream().use { load(it, password) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        server.createContext("/") { ex ->
            try {
                val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
                val handler = handlers[host]
                if (handler == null) ex.sendResponseHeaders(404, -1) else handler.handle(ex)
            } finally {
                ex.close()
            }
        }
        server.executor = executor
        server.start()
    }

    /** The port it listens on (the one asked for, or the one the system chose for 0). */
    val port: Int get() = server.address.port

    /** Serves [host] with [handler]. */
    fun host(host: String, handler: HttpHandler): LocalSites = apply { handlers[host.lowercase()] = handler }

    /** Serves [host] from the files under [dir] (GET and HEAD, with single byte ranges). */
    fun folder(host: String, dir: File): LocalSites = host(host, FolderHandler(dir))

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }
}

/** Static files under [dir]: 200 with the whole file, 206 for `Range: bytes=a-[b]`, 416 past the end. */
class FolderHandler(private val dir: File) : HttpHandler {
    override fun handle(ex: HttpExchange) {
        val root = dir.canonicalFile
        val file = File(root, ex.requestURI.path.trimStart('/')).canonicalFile
        if (ex.requestMethod !in setOf("GET", "HEAD")) return ex.sendResponseHeaders(405, -1)
        if (!file.isFile || !file.path.startsWith(root.path + File.separator)) return ex.sendResponseHeaders(404, -1)
        val length = file.length()
        val range = Regex("""bytes=(\d+)-(\d*)""").matchEntire(ex.requestHeaders.getFirst("Range").orEmpty().trim())
        var start = 0L
        var end = length - 1
        if (range != null) {
            start = range.groupValues[1].toLong()
            end = range.groupValues[2].toLongOrNull()?.coerceAtMost(length - 1) ?: (length - 1)
            if (start >= length || start > end) {
                ex.responseHeaders.add("Content-Range", "bytes */$length")
                return ex.sendResponseHeaders(416, -1)
            }
            ex.responseHeaders.add("Content-Range", "bytes $start-$end/$length")
        }
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        ex.responseHeaders.add("Content-Type", if (file.name.endsWith(".json")) "application/json" else "application/octet-stream")
        val count = end - start + 1
        val status = if (range != null) 206 else 200
        if (ex.requestMethod == "HEAD") return ex.sendResponseHeaders(status, -1)
        ex.sendResponseHeaders(status, if (count == 0L) -1 else count)
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(start)
            val buf = ByteArray(64 * 1024)
            var left = count
            while (left > 0) {
                val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                if (n < 0) break
                ex.responseBody.write(buf, 0, n)
                left -= n
            }
        }
    }
}
