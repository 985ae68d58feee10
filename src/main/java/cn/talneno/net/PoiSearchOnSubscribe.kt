/*
 * Runs one AMap POI keyword search per subscription, emits its result page and completes.
 * searchPOI blocks, so the search runs on whatever scheduler the subscription uses.
 */
package cn.talneno.net

import cn.talneno.core.Core

import com.amap.api.maps2d.model.LatLng
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

internal class PoiSearchOnSubscribe(private val keywords: String, private val cityCode: String,
                                    private val page: Int, private val perPage: Int, private val latLng: LatLng?) : ObservableOnSubscribe<PoiResult> {
    override fun subscribe(emitter: ObservableEmitter<PoiResult>) {
        val query = PoiSearch.Query(keywords, "", cityCode)
        query.pageNum = page
        query.pageSize = perPage

        val poiSearch = PoiSearch(Core.instance, query)
        latLng?.let {
            // With a position, results are limited to a 10000-metre radius around it; a null
            // position keeps the city-only search.
            poiSearch.bound = PoiSearch.SearchBound(LatLonPoint(it.latitude, it.longitude), 10000)
        }

        val result = poiSearch.searchPOI()
        emitter.onNext(result)
        emitter.onComplete()
    }
}
