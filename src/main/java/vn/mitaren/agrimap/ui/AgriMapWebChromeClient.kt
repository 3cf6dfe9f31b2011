/*
 * Turns WebView chrome events into the shell screen's Compose states and callbacks. The activity
 * backs those callbacks with a permission request and a document picker.
 */
package vn.mitaren.agrimap.ui

import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Hands the page's progress, location prompts and file inputs on to the shell screen. */
class AgriMapWebChromeClient(
  private val progress: MutableIntState,
  private val isLoading: MutableState<Boolean>,
  private val onEnsureFieldPermissions: () -> Unit,
  private val onLaunchFilePicker: (ValueCallback<Array<Uri>>, Array<String>?) -> Unit,
) : WebChromeClient() {

  override fun onProgressChanged(view: WebView, newProgress: Int) {
    progress.intValue = newProgress
    // A full load clears isLoading here as well as in onPageFinished. From then on no progress bar
    // is shown.
    if (newProgress >= 100) {
      isLoading.value = false
    }
  }

  override fun onGeolocationPermissionsShowPrompt(
    origin: String,
    callback: GeolocationPermissions.Callback,
  ) {
    // The system permission request runs alongside this. The page's answer below depends only on
    // its origin.
    onEnsureFieldPermissions()
    // Only the app's own hosts get the location, and the answer is not retained.
    callback.invoke(origin, isAllowedInternalOrigin(origin), false)
  }

  override fun onShowFileChooser(
    webView: WebView,
    filePathCallback: ValueCallback<Array<Uri>>,
    fileChooserParams: FileChooserParams,
  ): Boolean {
    onLaunchFilePicker(filePathCallback, fileChooserParams.acceptTypes)
    // True tells the WebView that the app will answer filePathCallback, which the activity's
    // picker result does.
    return true
  }
}
