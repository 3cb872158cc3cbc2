/*
 * Shows a URL in a WebView under a bar with a back button and a title. The ad-block flag is read
 * once when the screen enters composition and captured by the WebViewClient. When it is set,
 * requests to hosts that AdBlocker.shouldBlock matches get AdBlocker.emptyResponse(), and
 * AdBlocker.COSMETIC_JS runs after each page finishes. The WebView is created and loaded in the
 * AndroidView factory and destroyed in onRelease.
 */
package com.elsazo.app.ui.web

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.elsazo.app.ServiceLocator
import com.elsazo.app.core.AdBlocker
import com.elsazo.app.ui.theme.RaidBg
import com.elsazo.app.ui.tv.tvClickable

/**
 * Navegador dentro de la app: barra superior (volver + título) y un WebView con la URL.
 * Con el bloqueo de anuncios activo (Ajustes) corta los dominios de anuncios y oculta
 * sus contenedores.
 */
@Composable
fun WebScreen(url: String, titleHeader: String? = null, onBack: () -> Unit) {
    // Leído al abrir: un cambio en Ajustes vale para la siguiente página abierta.
    val adblock = remember { ServiceLocator.playback.webAdblock }
    Column(Modifier.fillMaxSize().background(RaidBg)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Filled.ArrowBack, contentDescription = "Volver", tint = Color.White,
                modifier = Modifier.size(30.dp).tvClickable(RoundedCornerShape(15.dp), onClick = onBack).padding(4.dp),
            )
            Spacer(Modifier.width(12.dp))
            // Without titleHeader the URL itself is the title, held to one line.
            Text(titleHeader ?: url, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
        // There is no update block and loadUrl is called only in the factory, so the page is
        // loaded once, when the view is created.
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    // evaluateJavascript below only runs scripts while JavaScript is enabled,
                    // which this setting provides.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    webViewClient = object : WebViewClient() {
                        // WebView calls this off the main thread for each resource. Returning null
                        // lets the request load normally, and the host is passed to shouldBlock
                        // unchecked.
                        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                            if (adblock && AdBlocker.shouldBlock(request.url.host)) AdBlocker.emptyResponse() else null

                        override fun onPageFinished(view: WebView, url: String?) {
                            // Runs after every finished load, including links followed inside the
                            // page, so the cosmetic script is applied again on each new page.
                            if (adblock) view.evaluateJavascript(AdBlocker.COSMETIC_JS, null)
                        }
                    }
                    loadUrl(url)
                }
            },
            onRelease = { it.destroy() },
            modifier = Modifier.weight(1f).fillMaxWidth(),
        )
    }
}
