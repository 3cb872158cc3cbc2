/*
 * Renders the PIN gates for the adult section on TV and phone, their content screens, and
 * WebScreen through UiTest's show, click, type and see helpers. The fields unlocked, scene and
 * opened record what the composables' callbacks received, and each test polls them with until. The
 * web tests look up the WebView in the activity's view tree and call its client's
 * shouldInterceptRequest with hand-built requests, to check which hosts are blocked and that
 * turning blocking off lets them through.
 */
package com.elsazo.app.settings

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import com.elsazo.app.ServiceLocator
import com.elsazo.app.UiTest
import com.elsazo.app.data.api.Item
import com.elsazo.app.ui.PhoneAdultsGate
import com.elsazo.app.ui.PhoneAdultsScreen
import com.elsazo.app.ui.tv.TvAdultsGate
import com.elsazo.app.ui.tv.TvAdultsScreen
import com.elsazo.app.ui.web.WebScreen
import com.elsazo.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AdultsWebTest : UiTest() {
    /**
     * These start fresh for each test because JUnit makes a new instance per test method.
     */
    private var unlocked = false
    private var scene = 0
    private var opened: Item? = null

    /**
     * A wrong PIN must show "PIN incorrecto" and leave unlocked false; only then does 1234 unlock.
     * The same routine serves both gates.
     */
    private fun wrongPinThenRight() {
        type("9999"); click("Entrar", exact = true)
        see("PIN incorrecto")
        assertFalse(unlocked)
        type("1234"); click("Entrar", exact = true)
        until { unlocked }
    }

    @Test fun tvGateAsksThePin() {
        show { TvAdultsGate(onUnlock = { unlocked = true }) }
        wrongPinThenRight()
    }

    @Test fun phoneGateAsksThePin() {
        show { PhoneAdultsGate(onUnlocked = { unlocked = true }) }
        wrongPinThenRight()
    }

    @Test fun tvTabsPlayLiveOpenItemsAndSearchInTheWebScreen() {
        show { TvAdultsScreen(onItem = { opened = it }, onPlayLive = { scene = it }) }
        // A live tile reports its scene id, 9001 here, while items from the Series and Películas
        // tabs go through onItem with their own ids.
        click("Pasión TV"); until { scene == 9001 }
        click("Series", exact = true); click("Secretos de hotel"); until { opened?.id == 9201 }
        click("Películas", exact = true); click("Noches prohibidas"); until { opened?.id == 9101 }

        click("Búsqueda", exact = true)
        // Typing "a b&c" should load "q=a+b%26c", with the space encoded as "+" and "&" as "%26",
        // so the query cannot split into extra parameters.
        type("a b&c"); click("Buscar", exact = true)
        until { webView() != null }
        assertEquals(StubServer.start() + "web/buscar?q=a+b%26c", shadowOf(webView()).lastLoadedUrl)
    }

    @Test fun phoneTabsPlayLiveAndOpenItems() {
        var back = false
        show { PhoneAdultsScreen(onOpenItem = { opened = it }, onOpenScene = { scene = it }, onBack = { back = true }) }
        click("Noche Caliente"); until { scene == 9002 }
        click("Series", exact = true); click("Secretos de hotel"); until { opened?.id == 9201 }
        click("Películas", exact = true); click("Pasión en Ibiza"); until { opened?.id == 9102 }
        // The back arrow is found by its "Volver" content description and must call onBack.
        rule.onNode(hasContentDescription("Volver")).performClick()
        assertEquals(true, back)
    }

    @Test fun webScreenLoadsItsUrlAndBlocksAdHosts() {
        val url = StubServer.start() + "web/radio"
        show { WebScreen(url = url, titleHeader = "Radio en vivo") {} }
        see("Radio en vivo")
        val web = webView()!!
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        // A non-null response replaces the ad request; null for the page's own URL lets the
        // WebView load it normally.
        assertNotNull(client.shouldInterceptRequest(web, request("https://ads.doubleclick.net/tag.js")))
        assertNull(client.shouldInterceptRequest(web, request(url)))
    }

    @Test fun webScreenLetsAdHostsThroughWithBlockingOff() {
        // With webAdblock off, the same ad URL gets null and loads like any other request.
        ServiceLocator.playback.webAdblock = false
        show { WebScreen(url = StubServer.start() + "web/radio", titleHeader = null) {} }
        until { webView() != null }
        val web = webView()!!
        assertNull(shadowOf(web).webViewClient.shouldInterceptRequest(web, request("https://ads.doubleclick.net/tag.js")))
    }

    private fun webView(): WebView? = find(rule.activity.window.decorView)
    /**
     * This is a depth-first search of the view tree that returns the first WebView found, or null.
     */
    private fun find(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    /**
     * Builds a minimal GET request in which only the URL varies; the other fields are fixed, for
     * sub-frame requests with no redirect and no gesture.
     */
    private fun request(u: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(u)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
