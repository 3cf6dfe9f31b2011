/*
 * Runs MainActivity under Robolectric and calls the WebView's chrome client directly, to check
 * that its events reach the screen and the activity. Progress must reach the progress bar, and a
 * file chooser request must open the document picker and hand its result back to the page. A
 * location prompt must ask for permissions and grant only allowed origins.
 */
package vn.mitaren.agrimap

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PageServicesTest {
  @get:Rule val compose = createAndroidComposeRule<MainActivity>()

  private val view get() = compose.activity.webView()
  private val client get() = shadowOf(view).webChromeClient

  @Test fun progressBarFollowsTheLoadAndHidesAt100() {
    compose.runOnUiThread { client.onProgressChanged(view, 40) }
    // A progress of 40 shows as 0.4 on a bar that runs from 0 to 1.
    compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.4f, 0f..1f))).assertExists()
    compose.runOnUiThread { client.onProgressChanged(view, 100) }
    // At 100, isLoading turns false and no node carries progress range info any more.
    compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).assertDoesNotExist()
  }

  @Test fun fileInputGetsThePickedFilesOrNullOnCancel() {
    val activity = shadowOf(compose.activity)
    fun choose(vararg types: String, result: Intent?): Array<Uri>? {
      // Starts as an empty, non-null array, so that assertNull on a cancel proves the callback was
      // called with null.
      var answer: Array<Uri>? = arrayOf()
      client.onShowFileChooser(view, { answer = it }, object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf(*types)
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent()
      })
      val picker = activity.nextStartedActivityForResult.intent
      assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
      val expected = types.filter { it.isNotBlank() }.ifEmpty { listOf("*/*") }
      assertArrayEquals(expected.toTypedArray(), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
      // A null result is delivered as a cancel. The picker contract turns that into an empty list,
      // and the activity turns the empty list into null.
      activity.receiveResult(picker, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
      return answer
    }
    val photo = Uri.parse("content://media/photo.jpg")
    assertArrayEquals(arrayOf(photo), choose("image/*", "application/pdf", result = Intent().setData(photo)))
    assertNull(choose("", result = null))
  }

  @Test fun pageLocationAsksForPermissionsAndGrantsOnlyAllowedOrigins() {
    // Taken before the prompts. The shell has already asked once at start, so assertNotSame shows
    // that the prompts asked again.
    val asked = shadowOf(compose.activity).lastRequestedPermission
    val answers = mutableMapOf<String, Boolean>()
    listOf("https://primary.example", "https://other.example", "http://secondary.example").forEach {
      client.onGeolocationPermissionsShowPrompt(it) { origin, allow, retain ->
        answers[origin] = allow && !retain
      }
    }
    assertNotSame(asked, shadowOf(compose.activity).lastRequestedPermission)
    assertEquals(mapOf("https://primary.example" to true, "https://other.example" to false, "http://secondary.example" to false), answers)
  }
}
