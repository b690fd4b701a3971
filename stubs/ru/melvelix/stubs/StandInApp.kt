/*
 * Stand-in: the Application that Robolectric (this app's host here) starts instead of the device's default one,
 * named in src/test/resources/robolectric.properties. It starts the stand-ins of stubs/ (the device parts and
 * outside servers that can't be had here) on 127.0.0.1 and points the app's settable hosts at them, before any
 * screen of the app runs. Tests and runs start the app this one way.
 */
package ru.melvelix.stubs

import android.app.Application
import androidx.core.content.FileProvider

class StandInApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Robolectric starts the app anew in one process, each time with its own data dir; a device's new process
        // has an empty FileProvider cache of roots, so this start clears the one an earlier start left.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        StandIns.start(this)
    }
}

/** Starts each stand-in once per process and keeps their addresses. */
object StandIns {
    private var started = false

    @Synchronized
    fun start(app: Application) {
        if (started) return
        started = true
        DeviceKeyStore.install()
        ru.melvelix.app.data.Api.base = AppServer.start()
        ru.melvelix.app.weather.Weather.endpoint = ForecastStandIn.start()
        ru.melvelix.app.weather.WeatherRepo.proxy = WeatherProxyStandIn.start(ru.melvelix.app.weather.Weather.endpoint)
        ru.melvelix.app.coins.CoinCatalog.imgHost = CoinPhotoHost.start()
        ru.melvelix.app.apexdsp.cloud.Catalog.base = CatalogStandIn.start()
        ChatServer.start().let { (base, ws) -> ru.melvelix.app.chat.ChatConfig.HTTP_BASE = base; ru.melvelix.app.chat.ChatConfig.WS_URL = ws }
        ru.melvelix.app.nav.RouteApi.base = RouteStandIn.start()
        ru.melvelix.app.sentinel.Stac.base = SentinelStandIn.start()
        BaseTileHost.start().let {
            ru.melvelix.app.presentation.BaseTiles.imagery = "$it/imagery/"
            ru.melvelix.app.presentation.BaseTiles.labels = "$it/names/"
            ru.melvelix.app.presentation.BaseTiles.osm = "$it/osm/"
        }
        OsmStandIn.start().let {
            ru.melvelix.app.osm.Osm.endpoints = listOf("$it/api/interpreter")
            ru.melvelix.app.osm.OsmPack.URLS = listOf("$it/layers/osm-ru.sqlite", "$it/download/osm-ru.sqlite")
        }
        ru.melvelix.app.archeoscan.ArcheoScan.imageryHost = ImageryStandIn.start()
        ru.melvelix.app.archeoscan.ArcheoScan.demHost = TerrariumStandIn.start()
    }
}
