/*
 * Holds the app-wide stores, download manager and repository as single instances; RaidApp.onCreate
 * calls init once, and reading any lateinit property before then throws
 * UninitializedPropertyAccessException.
 */
package com.elsazo.app

import android.app.Application
import com.elsazo.app.core.ContinueStore
import com.elsazo.app.core.DownloadManager
import com.elsazo.app.core.DownloadStore
import com.elsazo.app.core.FavoritesStore
import com.elsazo.app.core.PlaybackPrefs
import com.elsazo.app.core.TokenStore
import com.elsazo.app.data.BrandingStore
import com.elsazo.app.data.Repository
import com.elsazo.app.data.api.ApiClient
import com.elsazo.app.ui.HomePref

object ServiceLocator {
    lateinit var tokenStore: TokenStore; private set
    lateinit var repository: Repository; private set
    lateinit var playback: PlaybackPrefs; private set
    lateinit var favorites: FavoritesStore
    lateinit var continueStore: ContinueStore
    lateinit var downloadStore: DownloadStore
    lateinit var downloads: DownloadManager; private set
    /**
     * Built when the object is first touched, so unlike the other members it can be used before
     * init runs.
     */
    val branding = BrandingStore()

    fun init(app: Application) {
        tokenStore = TokenStore(app)
        favorites = FavoritesStore(app)
        continueStore = ContinueStore(app)
        downloadStore = DownloadStore(app)
        // The manager takes the store assigned just above, so downloadStore must be set first.
        downloads = DownloadManager(app.filesDir, downloadStore)
        downloadStore.purgeExpired()
        playback = PlaybackPrefs(app)
        HomePref.init(app)
        repository = Repository(ApiClient.create(tokenStore), tokenStore)
    }
}
