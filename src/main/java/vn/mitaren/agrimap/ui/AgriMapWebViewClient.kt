/*
 * Decides which navigations stay in the WebView by using isAllowedInternalOrigin, and mirrors page
 * state into the screen's Compose states. isLoading comes from page start and finish, canGoBack
 * from history updates and errorUrl from main-frame failures.
 */
package vn.mitaren.agrimap.ui

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

/**
 * Keeps allowed pages inside the WebView and reports loading, errors and history to the shell
 * screen's states.
 */
class AgriMapWebViewClient(
  private val isLoading: MutableState<Boolean>,
  private val errorUrl: MutableState<String?>,
  private val canGoBack: MutableState<Boolean>,
  private val onOpenExternalIntent: (Uri) -> Unit,
) : WebViewClient() {

  override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
    if (isAllowedInternalOrigin(request.url.toString())) return false
    // Anything else (http, another host, mailto:, tel:) is left to the system.
    onOpenExternalIntent(request.url)
    return true
  }

  override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
    isLoading.value = true
  }

  override fun onPageFinished(view: WebView, url: String?) {
    isLoading.value = false
  }

  // The screen's BackHandler is enabled only while the WebView has somewhere to go back to.
  override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
    canGoBack.value = view.canGoBack()
  }

  override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
    // A failed image or script leaves the page usable, so only the main frame shows the overlay.
    if (request.isForMainFrame) {
      // This class only sets errorUrl. Clearing it is left to the screen, whose reload and retry
      // buttons remove the overlay.
      errorUrl.value = request.url.toString()
    }
  }
}
