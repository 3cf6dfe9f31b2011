/*
 * Hosts a single WebView inside a Compose shell with a top bar (origin toggle, reload button, thin
 * progress line), a bottom tab bar and a full-screen error overlay. Every URL the shell loads
 * passes through sanitizeInternalUrl, which keeps only HTTPS URLs on listed hosts and otherwise
 * falls back to the primary home page. The chosen origin, tab and requested page URL survive
 * recreation, while loading, progress, error, back-navigation and WebView-reference state live in
 * plain remember holders that are handed to the WebView clients and read by the Compose UI. The
 * WebView is built once in the AndroidView factory and stored so that the tab, toggle and retry
 * handlers can drive it.
 */
package vn.mitaren.agrimap.ui

import android.annotation.SuppressLint
import android.graphics.Color as AndroidColor
import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

private val AGRI_TABS = listOf(
  AgriTab("map", "Nông nghiệp", "🌾", "/"),
  AgriTab("live", "Tiện ích", "⚡", "/live"),
  AgriTab("passport", "Hộ chiếu", "🛡️", "/passport"),
  AgriTab("wiki", "Wiki", "📚", "https://help.primary.example/"),
  AgriTab("admin", "Quản trị", "⚙️", "/admin"),
)

/**
 * Hosts whose HTTPS URLs may stay inside the WebView.
 */
val ALLOWED_INTERNAL_HOSTS: Set<String> = setOf(
  "primary.example",
  "www.primary.example",
  "help.primary.example",
  "secondary.example",
)

/**
 * Strict internal-URL check. Only valid HTTPS URLs whose host is in
 * [ALLOWED_INTERNAL_HOSTS] are accepted; null, blank, non-HTTPS or
 * unparsable input is rejected.
 */
fun isAllowedInternalOrigin(rawUrlOrOrigin: String?): Boolean {
  // Null and blank input is rejected before parsing, so Uri.parse never sees an empty string.
  if (rawUrlOrOrigin.isNullOrBlank()) return false

  return try {
    val uri = Uri.parse(rawUrlOrOrigin)
    val scheme = uri.scheme?.lowercase()
    if (scheme != "https") {
      false
    } else {
      // The host must match a set entry exactly after lowercasing, so a subdomain such as
      // "a.primary.example" is refused. A URL without a host yields an empty string, which is not
      // in the set. Port, path and query are not checked.
      uri.host?.lowercase().orEmpty() in ALLOWED_INTERNAL_HOSTS
    }
  } catch (_: Exception) {
    false
  }
}

/** Returns [raw] when it is an allowed internal URL, otherwise the home page. */
fun sanitizeInternalUrl(raw: String?): String {
  return if (isAllowedInternalOrigin(raw)) {
    // raw cannot be null here because the check returns false for null. The accepted string is
    // returned unchanged, with its original casing and path.
    raw!!
  } else {
    "https://primary.example/"
  }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun AgriMapShellScreen(
  initialUrl: String?,
  onEnsureFieldPermissions: () -> Unit,
  onLaunchFilePicker: (
    ValueCallback<Array<Uri>>,
    Array<String>?,
  ) -> Unit,
  onOpenExternalIntent: (Uri) -> Unit,
) {
  // Holds the origin without a trailing slash so that tab paths beginning with "/" can be appended
  // directly. Both toggles compare it to the exact primary string, so any other value flips back
  // to primary.
  var currentUrl by rememberSaveable { mutableStateOf("https://primary.example") }
  var selectedTab by rememberSaveable { mutableStateOf<String>("map") }
  // The initializer runs only on first composition; after recreation the saved value is restored
  // and initialUrl is not read again.
  var pageUrl by rememberSaveable { mutableStateOf(sanitizeInternalUrl(initialUrl)) }
  // These holders are not saved, so after recreation they reset. Progress starts at 15 so the bar
  // is visible before the first progress update arrives.
  val isLoading = remember { mutableStateOf(true) }
  val progress = remember { mutableIntStateOf(15) }
  val errorUrl = remember { mutableStateOf<String?>(null) }
  val webView = remember { mutableStateOf<WebView?>(null) }
  val canGoBack = remember { mutableStateOf(false) }

  // Keyed on Unit, so the permission request runs once each time this screen enters composition,
  // not on every recomposition.
  LaunchedEffect(Unit) {
    onEnsureFieldPermissions()
  }
  // Back presses are captured only while canGoBack is true; otherwise the system handles them.
  BackHandler(enabled = canGoBack.value) {
    webView.value?.goBack()
  }

  Scaffold(
    modifier = Modifier.fillMaxSize(),
    topBar = {
      Surface(
        color = Color(0xFF0B1324),
        tonalElevation = 4.dp,
      ) {
        Column(modifier = Modifier.statusBarsPadding()) {
          Row(
            modifier = Modifier
              .fillMaxWidth()
              .height(42.dp)
              .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
          ) {
            Row(
              horizontalArrangement = Arrangement.spacedBy(8.dp),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              Box(
                modifier = Modifier
                  .clip(RoundedCornerShape(6.dp))
                  .background(Color(0xFF10B981).copy(alpha = 0.18f))
                  .clickable {
                    currentUrl = if (currentUrl == "https://primary.example") "https://secondary.example" else "https://primary.example"
                    // An unknown saved key falls back to the first tab rather than throwing.
                    val tab = AGRI_TABS.firstOrNull { it.key == selectedTab } ?: AGRI_TABS[0]
                    val nextUrl = sanitizeInternalUrl(if (tab.pathOrUrl.startsWith("http")) tab.pathOrUrl else currentUrl + tab.pathOrUrl)
                    pageUrl = nextUrl
                    webView.value?.loadUrl(nextUrl)
                  }
                  .padding(horizontal = 8.dp, vertical = 3.dp),
              ) {
                Text(
                  text = if (currentUrl.contains("primary.example")) "● primary.example" else "● secondary.example",
                  color = Color(0xFF6EE7B7),
                  fontSize = 11.sp,
                  fontWeight = FontWeight.Bold,
                )
              }
              Text(
                text = "ACME LABS · v6.0",
                color = Color(0xFF94A3B8),
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
              )
            }
            Row(
              horizontalArrangement = Arrangement.spacedBy(8.dp),
              verticalAlignment = Alignment.Top,
            ) {
              Text(
                text = "↻ Tải lại",
                modifier = Modifier
                  .clip(RoundedCornerShape(6.dp))
                  .background(Color(0xFF1E293B))
                  .clickable {
                    // The error is cleared first so the overlay disappears while the reload runs.
                    errorUrl.value = null
                    webView.value?.reload()
                  }
                  .padding(horizontal = 9.dp, vertical = 4.dp),
                color = Color(0xFFFDE047),
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Bold,
              )
            }
          }
          // The bar shows only during loading and for values strictly between 0 and 100, so it
          // hides both at the start and at completion.
          if (isLoading.value && progress.intValue in 1..99) {
            LinearProgressIndicator(
              progress = { progress.intValue / 100f },
              modifier = Modifier
                .fillMaxWidth()
                .height(2.dp),
              color = Color(0xFF10B981),
              trackColor = Color(0xFF0F172A),
            )
          }
        }
      }
    },
    bottomBar = {
      NavigationBar(
        containerColor = Color(0xFF0B1324),
        contentColor = Color.White,
        tonalElevation = 8.dp,
      ) {
        // Each tab click clears any error, records the tab and loads its URL, built the same way
        // as in the origin toggle.
        AGRI_TABS.forEach { tab ->
          val selected = selectedTab == tab.key
          NavigationBarItem(
            selected = selected,
            onClick = {
              selectedTab = tab.key
              errorUrl.value = null
              val nextUrl = sanitizeInternalUrl(if (tab.pathOrUrl.startsWith("http")) tab.pathOrUrl else currentUrl + tab.pathOrUrl)
              pageUrl = nextUrl
              webView.value?.loadUrl(nextUrl)
            },
            icon = { Text(tab.badgeSymbol, fontSize = 17.sp) },
            label = {
              Text(
                text = tab.label,
                fontSize = 10.5.sp,
                fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.Medium,
                maxLines = 1,
              )
            },
            colors = NavigationBarItemDefaults.colors(
              selectedIconColor = Color(0xFF6EE7B7),
              selectedTextColor = Color(0xFF6EE7B7),
              indicatorColor = Color(0xFF10B981).copy(alpha = 0.2f),
              unselectedIconColor = Color(0xFF94A3B8),
              unselectedTextColor = Color(0xFF94A3B8),
            ),
          )
        }
      }
    },
    containerColor = Color(0xFF08101F),
  ) { innerPadding ->
    Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
      AndroidView(
        factory = { ctx ->
          WebView(ctx).apply {
            // Fills the Box so that the error overlay drawn after it covers the same area.
            layoutParams = ViewGroup.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT,
            )
            setBackgroundColor(AndroidColor.parseColor("#08101F"))

            // Cookies, including third-party cookies for this WebView, are accepted before any
            // page is loaded.
            CookieManager.getInstance().setAcceptCookie(true)
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.setGeolocationEnabled(true)
            settings.mediaPlaybackRequiresUserGesture = false
            // Local file URLs are blocked while content provider URIs stay readable, and HTTP
            // subresources on HTTPS pages are always refused.
            settings.allowFileAccess = false
            settings.allowContentAccess = true
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            settings.builtInZoomControls = false
            settings.displayZoomControls = false
            settings.cacheMode = WebSettings.LOAD_DEFAULT
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Appends a marker to the platform user agent instead of replacing it, so the default
            // browser identification is kept.
            settings.userAgentString = "${settings.userAgentString} FieldAppAndroid/6.0 (ACME-LABS; Mirror)"

            // The same state holders the UI reads are passed to both clients, along with the host
            // callbacks for external intents, permissions and file picking.
            webViewClient = AgriMapWebViewClient(
              isLoading = isLoading,
              errorUrl = errorUrl,
              canGoBack = canGoBack,
              onOpenExternalIntent = onOpenExternalIntent,
            )
            webChromeClient = AgriMapWebChromeClient(
              progress = progress,
              isLoading = isLoading,
              onEnsureFieldPermissions = onEnsureFieldPermissions,
              onLaunchFilePicker = onLaunchFilePicker,
            )
            // The reference is stored before the first load so the handlers above can reach the
            // view as soon as it exists.
            webView.value = this
            // pageUrl goes through the check again at load time, so a restored value is validated
            // as well.
            loadUrl(sanitizeInternalUrl(pageUrl))
          }
        },
        modifier = Modifier.fillMaxSize(),
      )

      // The overlay is drawn over the WebView whenever an error URL is set, and it hides the page
      // until a handler clears it.
      if (errorUrl.value != null) {
        Column(
          modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF08101F))
            .padding(24.dp),
          verticalArrangement = Arrangement.Center,
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          Text("⚠️ Kết nối thực địa tạm thời gián đoạn", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
          Spacer(Modifier.height(8.dp))
          Text(
            text = "Vui lòng kiểm tra sóng 4G/5G/Wi-Fi hoặc chuyển nhanh sang máy chủ song song của hệ thống.",
            color = Color(0xFFCBD5E1),
            fontSize = 13.sp,
          )
          Spacer(Modifier.height(18.dp))
          Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
          ) {
            // Clears the error and reloads the current page on the same origin.
            Button(
              onClick = {
                errorUrl.value = null
                webView.value?.reload()
              },
              colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981)),
              content = ShellButtonLabels.retryNowLabel,
            )
            OutlinedButton(
              onClick = {
                currentUrl = if (currentUrl == "https://primary.example") "https://secondary.example" else "https://primary.example"
                errorUrl.value = null
                // The home page of the new origin is saved with its tab, so a recreation loads it
                // and not the failed origin.
                selectedTab = AGRI_TABS[0].key
                pageUrl = currentUrl + "/"
                webView.value?.loadUrl(pageUrl)
              },
              content = ShellButtonLabels.switchOriginLabel,
            )
          }
        }
      }
    }
  }
}
