/*
 * Test helpers: a lookup of the WebView that the shell screen placed in the activity, and a fake
 * WebResourceRequest for calling the WebView client.
 */
package vn.mitaren.agrimap

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView

/** The WebView that the shell screen made inside the activity. */
fun MainActivity.webView(): WebView {
  // Searches depth-first from the decor view. The !! below throws if no WebView has been composed
  // yet.
  fun find(view: View): WebView? = view as? WebView
    ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
  return find(window.decorView)!!
}

/** A request as the WebView hands it to its client. */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
  override fun getUrl(): Uri = Uri.parse(url)
  override fun isForMainFrame() = mainFrame
  override fun isRedirect() = false
  override fun hasGesture() = true
  override fun getMethod() = "GET"
  override fun getRequestHeaders() = emptyMap<String, String>()
}
