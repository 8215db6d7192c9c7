/*
 * Derives the web origin the app serves from, reading the server block of the bundled
 * capacitor.config.json and falling back to the localhost defaults when the file or that block is
 * absent.
 */
package io.github.miretia.engine

import android.content.Context

import java.io.FileNotFoundException
import java.net.URI
import java.util.Locale

import org.json.JSONObject

object ProjectionOrigins {
  val defaults = setOf("https://localhost", "http://localhost")

  fun configured(context: Context): Set<String> {
    val stream = try {
      context.assets.open("capacitor.config.json")
    } catch (_: FileNotFoundException) {
      return defaults
    }
    val text = try {
      stream.bufferedReader().use { it.readText() }
    } catch (_: FileNotFoundException) {
      return defaults
    }
    return configured(JSONObject(text))
  }

  fun configured(configuration: JSONObject): Set<String> {
    val server = configuration.optJSONObject("server") ?: return defaults
    val scheme =
        server.optString("androidScheme", "https").let {
          // Schemes in this list become https; any other value, such as http, is kept.
          if (it in setOf("file", "ftp", "ftps", "ws", "wss", "about", "blob", "data")) "https" else it
        }
    val host = server.optString("hostname", "localhost")
    // An explicit url wins over androidScheme and hostname.
    val url = URI(server.optString("url", "$scheme://$host"))
    val urlScheme = requireNotNull(url.scheme).lowercase(Locale.ROOT)
    val urlHost = requireNotNull(url.host).lowercase(Locale.ROOT)
    val origin =
        URI(
            urlScheme,
            null,
            urlHost,
            if ((urlScheme == "https" && url.port == 443) || (urlScheme == "http" && url.port == 80))
                -1
            else url.port,
            null,
            null,
            null,
        )
    return setOf(origin.toString())
  }
}
