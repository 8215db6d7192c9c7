/*
 * Checks how ProjectionOrigins derives the set of page origins from the app's config file in
 * assets. In the server section, url wins; otherwise androidScheme and hostname build the origin,
 * and with neither file nor server the defaults come back. The host is lowercased, a file scheme
 * falls back to https with localhost, and a port is kept only when it is not the scheme's default.
 */
package io.github.miretia.engine

import android.content.ContextWrapper
import android.content.res.Resources

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProjectionOriginsTest {
  /**
   * Wraps a server section in a whole config object, the way the config file holds it.
   */
  private fun server(json: String) = ProjectionOrigins.configured(JSONObject("""{"server": $json}"""))

  @Test
  fun localhostDefaultsWithoutTheConfigFileOrItsServer() {
    // The test application gives no server section, so the defaults come back.
    val app = RuntimeEnvironment.getApplication()
    assertEquals(ProjectionOrigins.defaults, ProjectionOrigins.configured(app))
    val noFile = object : ContextWrapper(app) {
      // System resources' assets have no app config file, so this stands for an app whose file is
      // missing.
      override fun getAssets() = Resources.getSystem().assets
    }
    assertEquals(ProjectionOrigins.defaults, ProjectionOrigins.configured(noFile))
  }

  @Test
  fun schemeAndHostnameMakeTheOrigin() {
    assertEquals(setOf("http://app.local"), server("""{"androidScheme": "http", "hostname": "App.Local"}"""))
    // A file scheme is not kept, so the origin falls back to https on localhost.
    assertEquals(setOf("https://localhost"), server("""{"androidScheme": "file"}"""))
  }

  @Test
  fun serverUrlWinsAndKeepsOnlyOtherThanDefaultPorts() {
    // The origin comes from the url's scheme, host and port. The path and the hostname key are
    // dropped.
    assertEquals(setOf("http://example.com:8100"), server("""{"url": "http://example.com:8100/app", "hostname": "other"}"""))
    // The default ports, 443 for https and 80 for http, are left off.
    assertEquals(setOf("https://example.com"), server("""{"url": "https://example.com:443"}"""))
    assertEquals(setOf("http://example.com"), server("""{"url": "http://example.com:80"}"""))
  }

  @Test
  fun aUrlWithoutHostThrows() {
    // A url without a host gives no origin, so configured throws instead of falling back to the
    // defaults.
    assertThrows(IllegalArgumentException::class.java) { server("""{"url": "file:///index.html"}""") }
  }
}
