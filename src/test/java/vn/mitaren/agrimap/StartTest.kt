/*
 * Launches MainActivity under Robolectric to check what the app does on start. It covers the
 * shell's controls, the home page load, the location permission request, and how a link in the
 * starting intent is loaded.
 */
package vn.mitaren.agrimap

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @get:Rule val compose = createAndroidComposeRule<MainActivity>()

  @Test fun startShowsTheShellLoadsHomeAndAsksForLocation() {
    listOf("● primary.example", "ACME LABS · v6.0", "↻ Tải lại", "Nông nghiệp", "Tiện ích", "Hộ chiếu", "Wiki", "Quản trị")
      .forEach { compose.onNodeWithText(it).assertIsDisplayed() }
    // Launched with no data URL, the shell loads the primary home page.
    assertEquals("https://primary.example/", shadowOf(compose.activity.webView()).lastLoadedUrl)
    // Both location permissions are requested together, fine first.
    assertEquals(
      listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
      shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList(),
    )
  }

  @Test fun linkLoadsOnlyWhenAllowedAndGrantedLocationIsNotAskedAgain() {
    val app = ApplicationProvider.getApplicationContext<Application>()
    // Because the permissions are granted before launch, the permission contract returns at once
    // and lastRequestedPermission stays null.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    fun loadedFor(link: String): String? {
      var url: String? = null
      val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link), app, MainActivity::class.java)
      // Each link gets its own launch, closed by use, so one activity's state cannot carry into
      // the next check.
      ActivityScenario.launch<MainActivity>(intent).use { scenario ->
        scenario.onActivity {
          assertNull(shadowOf(it).lastRequestedPermission)
          url = shadowOf(it.webView()).lastLoadedUrl
        }
      }
      return url
    }
    assertEquals("https://secondary.example/live", loadedFor("https://secondary.example/live"))
    // An http link fails isAllowedInternalOrigin, so the home page on primary.example is loaded
    // instead.
    assertEquals("https://primary.example/", loadedFor("http://primary.example/x"))
  }
}
