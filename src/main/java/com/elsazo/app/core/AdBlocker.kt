package com.elsazo.app.core

import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream

/**
 * Lightweight ad/tracker blocker for the in-app browser: deny by domain,
 * and provide cosmetic CSS to hide typical ad containers.
 */
object AdBlocker {

    /** Exact hostnames + any-subdomain-of-these patterns. */
    private val BLOCKED = setOf(
        // Google ads / analytics
        "doubleclick.net", "googlesyndication.com", "google-analytics.com",
        "googletagmanager.com", "googletagservices.com", "adservice.google.com",
        "pagead2.googlesyndication.com", "analytics.google.com",
        // Amazon / display networks
        "amazon-adsystem.com", "adnxs.com", "adsafeprotected.com", "moatads.com",
        "doubleverify.com", "scorecardresearch.com", "quantserve.com",
        "quantcount.com", "pubmatic.com", "rubiconproject.com", "openx.net",
        "casalemedia.com", "criteo.com", "criteo.net", "smartadserver.com",
        "3lift.com", "sharethrough.com", "yieldmo.com", "indexww.com",
        "bidswitch.net", "adform.net",
        // Taboola / content-rec
        "taboola.com", "outbrain.com", "mgid.com", "revcontent.com", "content-ad.net",
        // Pop-under / push-spam networks
        "popads.net", "popcash.net", "propellerads.com", "propu.net", "propellerclick.com",
        "onclickads.net", "onclckds.com", "clickadu.com", "hilltopads.net", "hilltopads.com",
        "exoclick.com", "exosrv.com", "juicyads.com", "adsterra.com", "realsrv.com",
        "admaven.com", "ad-maven.com", "adcash.com", "trafficstars.com", "adskeeper.com",
        "adnium.com", "adsvertise.com", "poptm.com", "clksite.com", "clicktrackapp.com",
        // Facebook tracking pixels
        "facebook.net", "connect.facebook.net",
        // Hotjar, Mixpanel, segment analytics
        "hotjar.com", "mixpanel.com", "segment.io", "segment.com",
        "branch.io", "appsflyer.com", "adjust.com",
        // Yandex + misc
        "yandex.ru", "mc.yandex.ru", "matomo.cloud",
    )

    /** True if the host belongs to a blocked domain (exact or any-subdomain). */
    fun shouldBlock(host: String?): Boolean {
        // A request without a host is never blocked.
        if (host == null) return false
        // Hostnames are case-insensitive and every list entry is lowercase. Kotlin's lowercase()
        // is locale-independent, so a device locale cannot alter letters such as 'I'.
        val h = host.lowercase()
        // The dot before the suffix matches only whole labels. "ads.doubleclick.net" is blocked,
        // "notdoubleclick.net" is not. The check scans every entry, so its cost grows with the
        // list.
        return BLOCKED.any { h == it || h.endsWith(".$it") }
    }

    /** Empty response used to stub blocked requests. */
    fun emptyResponse(): WebResourceResponse =
        WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))

    /** JS that hides obvious ad containers via CSS. */
    val COSMETIC_JS = """
        (function(){
          try {
            var css = "ins.adsbygoogle,.adsbygoogle,[id^='google_ads_'],[id*='-ad-'],[class*='ad-banner']," +
              "[class*='adcontainer'],[class*='ad-container'],.ad,.ads,.advert,.advertisement," +
              "iframe[src*='ads'],iframe[src*='doubleclick'],#ad,#ads,.popup-ad,.banner-ad{display:none!important;height:0!important}";
            var s = document.createElement('style');
            s.type='text/css'; s.appendChild(document.createTextNode(css));
            (document.head||document.documentElement).appendChild(s);
          } catch(e){}
        })();
    """.trimIndent()
}
