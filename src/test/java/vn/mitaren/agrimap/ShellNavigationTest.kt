/*
 * Checks the shell's navigation through its visible controls and through the WebView client. It
 * covers tab selection, origin switching, the load-error overlay and its buttons, back handling,
 * and which links stay in the WebView. It also tests the URL rules isAllowedInternalOrigin and
 * sanitizeInternalUrl directly. Robolectric's shadow WebView records loaded URLs and counts reload
 * and goBack calls, and the assertions read these.
 */
package vn.mitaren.agrimap

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vn.mitaren.agrimap.ui.isAllowedInternalOrigin
import vn.mitaren.agrimap.ui.sanitizeInternalUrl

@RunWith(RobolectricTestRunner::class)
class ShellNavigationTest {
  @get:Rule val compose = createAndroidComposeRule<MainActivity>()

  private val webView get() = shadowOf(compose.activity.webView())
  private val client get() = webView.webViewClient
  private val overlay = "⚠️ Kết nối thực địa tạm thời gián đoạn"

  private fun click(text: String) = compose.onNodeWithText(text).performClick()

  private fun failLoad(mainFrame: Boolean = true) = compose.runOnUiThread {
    client.onReceivedError(compose.activity.webView(), request("https://primary.example/", mainFrame), object : WebResourceError() {
      override fun getErrorCode() = WebViewClient.ERROR_CONNECT
      override fun getDescription() = "offline"
    })
  }

  @Test fun tabsLoadTheirPagesOnTheCurrentOrigin() {
    // mapOf keeps insertion order, so the tabs are clicked as listed. The Wiki tab loads a
    // subdomain rather than a path.
    mapOf(
      "Tiện ích" to "https://primary.example/live",
      "Hộ chiếu" to "https://primary.example/passport",
      "Wiki" to "https://help.primary.example/",
      "Quản trị" to "https://primary.example/admin",
      "Nông nghiệp" to "https://primary.example/",
    ).forEach { (tab, url) ->
      click(tab)
      compose.onNodeWithText(tab).assertIsSelected()
      assertEquals(url, webView.lastLoadedUrl)
    }
  }

  @Test fun originChipSwitchesAndReloadsTheSelectedTab() {
    click("Tiện ích")
    // The chip shows the current origin. Clicking it toggles the origin and reloads the selected
    // tab's path, so /live moves to secondary.example.
    click("● primary.example")
    compose.onNodeWithText("● secondary.example").assertExists()
    assertEquals("https://secondary.example/live", webView.lastLoadedUrl)
    click("Quản trị")
    assertEquals("https://secondary.example/admin", webView.lastLoadedUrl)
    click("● secondary.example")
    assertEquals("https://primary.example/admin", webView.lastLoadedUrl)
  }

  @Test fun reloadClearsTheOverlay() {
    failLoad()
    compose.onNodeWithText(overlay).assertExists()
    click("↻ Tải lại")
    compose.onNodeWithText(overlay).assertDoesNotExist()
    assertEquals(1, webView.reloadInvocations)
  }

  @Test fun loadErrorShowsTheOverlayOnlyForTheMainFrame() {
    failLoad(mainFrame = false)
    compose.onNodeWithText(overlay).assertDoesNotExist()
    failLoad()
    compose.onNodeWithText(overlay).assertExists()
    click("Thử lại ngay")
    compose.onNodeWithText(overlay).assertDoesNotExist()
    assertEquals(1, webView.reloadInvocations)
    click("Tiện ích")
    failLoad()
    click("Đổi miền song song")
    compose.onNodeWithText(overlay).assertDoesNotExist()
    compose.onNodeWithText("● secondary.example").assertExists()
    assertEquals("https://secondary.example/", webView.lastLoadedUrl)
    // A rotation reloads the saved page, which must be the one on the new origin.
    compose.activityRule.scenario.recreate()
    compose.onNodeWithText("Nông nghiệp").assertIsSelected()
    assertEquals("https://secondary.example/", webView.lastLoadedUrl)
  }

  @Test fun backStepsThroughHistoryThenLeaves() {
    val view = compose.activity.webView()
    fun back(canGoBack: Boolean) {
      compose.runOnUiThread {
        // The shadow's canGoBack reaches the screen only through doUpdateVisitedHistory.
        // waitForIdle lets the BackHandler's enabled state recompose before back is pressed.
        webView.setCanGoBack(canGoBack)
        client.doUpdateVisitedHistory(view, "https://primary.example/live", false)
      }
      compose.waitForIdle()
      compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
    }
    back(canGoBack = true)
    assertEquals(1, webView.goBackInvocations)
    assertFalse(compose.activity.isFinishing)
    // With no history the BackHandler is disabled, so back falls through to the activity, which
    // finishes without another goBack.
    back(canGoBack = false)
    assertEquals(1, webView.goBackInvocations)
    assertTrue(compose.activity.isFinishing)
  }

  @Test fun onlyAllowedLinksStayInTheWebView() {
    val view = compose.activity.webView()
    assertFalse(client.shouldOverrideUrlLoading(view, request("https://help.primary.example/a")))
    // help.primary.example is allowed, so no ACTION_VIEW activity is started for it.
    assertNotEquals(Intent.ACTION_VIEW, shadowOf(compose.activity).nextStartedActivity?.action)
    listOf("http://primary.example/", "https://other.example/", "mailto:a@primary.example", "tel:+84123").forEach {
      assertTrue(client.shouldOverrideUrlLoading(view, request(it)))
      // nextStartedActivity removes the intent it returns, so each link is checked against its own
      // intent.
      val started = shadowOf(compose.activity).nextStartedActivity
      assertEquals(Intent.ACTION_VIEW, started.action)
      assertEquals(Uri.parse(it), started.data)
    }
  }

  @Test fun urlRulesAcceptOnlyAllowedHttpsHosts() {
    // Scheme and host match regardless of case, and a www prefix and a port are accepted. Accepted
    // URLs come back unchanged from sanitizeInternalUrl.
    listOf("https://primary.example/x?y=1", "HTTPS://WWW.PRIMARY.EXAMPLE", "https://secondary.example:8443/").forEach {
      assertTrue(it, isAllowedInternalOrigin(it))
      assertEquals(it, sanitizeInternalUrl(it))
    }
    // map.primary.example is rejected, although help.primary.example is allowed elsewhere. Every
    // rejected value, null included, sanitizes to the primary home URL.
    listOf(null, " ", "http://primary.example/", "https://map.primary.example/", "https:///live", "primary.example").forEach {
      assertFalse("$it", isAllowedInternalOrigin(it))
      assertEquals("https://primary.example/", sanitizeInternalUrl(it))
    }
  }
}
