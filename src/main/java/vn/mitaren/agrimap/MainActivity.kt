/*
 * Hosts the Compose shell screen and gives its WebView pages three platform services: a location
 * permission request, a document picker and opening other apps through ACTION_VIEW. Both launchers
 * are registered as fields, while the activity is being constructed, as the Activity Result API
 * requires. A file chooser request comes in through launchFilePicker, which parks the page's
 * callback in fileCallback. The filePicker result then answers that callback once and clears it,
 * so only one pick is served at a time.
 */
package vn.mitaren.agrimap

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import vn.mitaren.agrimap.ui.AgriMapShellScreen
import vn.mitaren.agrimap.ui.theme.AgriMapTheme

private val FIELD_PERMISSIONS = arrayOf(
  Manifest.permission.ACCESS_FINE_LOCATION,
  Manifest.permission.ACCESS_COARSE_LOCATION,
)

class MainActivity : ComponentActivity() {
  // The page's file input waits on this callback until the picker returns.
  private var fileCallback: ValueCallback<Array<Uri>>? = null

  // The answer needs no handling here: a page's location prompt is answered by the chrome client.
  private val fieldPermissionRequest =
    registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}

  private val filePicker =
    registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
      // A cancel gives an empty list, which the page gets as null.
      fileCallback?.onReceiveValue(uris.takeIf { it.isNotEmpty() }?.toTypedArray())
      // Cleared so that a later result cannot reach a callback that has already been answered.
      fileCallback = null
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContent {
      AgriMapTheme {
        AgriMapShellScreen(
          // A link's URL; null when started from the launcher.
          initialUrl = intent?.dataString,
          onEnsureFieldPermissions = ::ensureFieldPermissions,
          onLaunchFilePicker = ::launchFilePicker,
          onOpenExternalIntent = { uri -> startActivity(Intent(Intent.ACTION_VIEW, uri)) },
        )
      }
    }
  }

  // The contract asks nothing when both permissions are already granted.
  private fun ensureFieldPermissions() = fieldPermissionRequest.launch(FIELD_PERMISSIONS)

  private fun launchFilePicker(callback: ValueCallback<Array<Uri>>, acceptTypes: Array<String>?) {
    fileCallback = callback
    val types = acceptTypes.orEmpty().filter { it.isNotBlank() }
    filePicker.launch(if (types.isEmpty()) arrayOf("*/*") else types.toTypedArray())
  }
}
