/*
 * Location picker for the content being edited, which is held in AppShare.editingContent. onCreate
 * closes at once if nothing is being edited; otherwise it wires up the list and search box and
 * requests a location fix. A successful fix stores the city code, coordinates and city, then runs
 * a fresh search. Further pages load on pull-up, and a new search runs 500 ms after typing stops.
 * Picking any row, including the fixed no-location row, writes the choice into the edited content
 * and closes the screen.
 */
package cn.talneno.ui.content

import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager

import cn.talneno.AppShare
import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.extensions.ui
import cn.talneno.core.extensions.with
import cn.talneno.core.extensions.withLoading
import cn.talneno.core.widget.SimpleToast
import cn.talneno.model.Location
import cn.talneno.net.Net

import com.amap.api.location.AMapLocation
import com.amap.api.maps2d.model.LatLng
import com.amap.api.services.core.PoiItem
import com.jakewharton.rxbinding2.widget.RxTextView
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_location.*

import net.idik.lib.slimadapter.SlimAdapter

import org.jetbrains.anko.onClick

/**
 * 选择位置：定位后列出附近地点，可按关键词搜索；选中后写入正在编辑的动态并关闭
 */
class LocationActivity : BaseActivity() {

    companion object {
        /**
         * Label of the first row; picking it sets the location to null.
         */
        const val NO_LOCATION = "不显示位置"
    }

    private var cityCode = ""
    private var latLng: LatLng? = null
    private var city: Location? = null
    /**
     * Number of result pages loaded so far; the next request asks for page + 1.
     */
    private var page = 0
    /**
     * Mixed rows of String, Location and PoiItem that the adapter dispatches by type. NO_LOCATION
     * is always the first row.
     */
    private val data = arrayListOf<Any>(NO_LOCATION)

    /**
     * Read on each bind, so check marks follow the current edited content.
     */
    private val selected: Location?
        get() = AppShare.editingContent.value?.location

    /**
     * Built on first access in setup, after setContentView, so contentRV exists by then. A row is
     * checked by name: the no-location row when nothing is selected, and other rows when their
     * name or title equals the selected name.
     */
    private val adapter: SlimAdapter by lazy {
        SlimAdapter.create()
                .register<String>(R.layout.item_location) { text, injector ->
                    injector.text(R.id.nameTV, text)
                            .gone(R.id.addressTV)
                            .visibility(R.id.checkIV, (selected == null).toVisibility())
                            .clicked(R.id.item) { pick(null) }
                }
                .register<Location>(R.layout.item_location) { location, injector ->
                    injector.text(R.id.nameTV, location.name)
                            .gone(R.id.addressTV)
                            .visibility(R.id.checkIV, (selected?.name == location.name).toVisibility())
                            .clicked(R.id.item) { pick(location) }
                }
                .register<PoiItem>(R.layout.item_location) { poi, injector ->
                    injector.text(R.id.nameTV, poi.title)
                            .text(R.id.addressTV, poi.snippet)
                            .visible(R.id.addressTV)
                            .visibility(R.id.checkIV, (selected?.name == poi.title).toVisibility())
                            .clicked(R.id.item) {
                                // Latitude and longitude become null when the POI has no point.
                                pick(Location(poi.title, poi.latLonPoint?.latitude, poi.latLonPoint?.longitude))
                            }
                }
                .attachTo(contentRV.also { it.layoutManager = LinearLayoutManager(this) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location)
        // Without edited content there is nothing to write to, so the screen closes and skips
        // setup and locating.
        if (AppShare.editingContent.value == null) {
            finish()
            return
        }
        setup()
        locate()
    }

    private fun setup() {
        cancelTV.onClick { finish() }
        refreshL.setEnableRefresh(false)
        // Load-more continues from the current page instead of resetting it.
        refreshL.setOnLoadMoreListener { search() }
        // Until the first search succeeds, the list holds only the no-location row.
        adapter.updateData(data)

        // 输入停顿后按新关键词搜索
        RxTextView.afterTextChangeEvents(searchET)
                .skipInitialValue()
                .throttleWithTimeout(500, TimeUnit.MILLISECONDS)
                .ui()
                .bindToLifecycle(this)
                .subscribeNext { search(true) }
    }

    // 定位当前城市与坐标，再搜索附近地点
    private fun locate() {
        Net.getLocation()
                .withLoading(this)
                .bindToLifecycle(this)
                .subscribeNext {
                    // On failure, cityCode stays empty and latLng stays null. No search runs here,
                    // although typing can still start one.
                    if (it.errorCode != AMapLocation.LOCATION_SUCCESS) {
                        SimpleToast.show("定位失败，请检查定位权限")
                        return@subscribeNext
                    }
                    cityCode = it.cityCode ?: ""
                    latLng = LatLng(it.latitude, it.longitude)
                    // A blank city means no city row is offered.
                    city = if (it.city.isNullOrEmpty()) null else Location(it.city, it.latitude, it.longitude)
                    search(true)
                }
    }

    // 关键词为空时搜索附近地点
    private fun search(refresh: Boolean = false) {
        if (refresh) {
            page = 0
        }
        val keywords = searchET.text.toString().trim()
        // Request pages start at 1. After a refresh, page is 0, so page 1 is requested and page
        // becomes 1 on success. With a pageCount of 1, no further loading is offered.
        Net.searchPoi(keywords, cityCode, latLng, page + 1)
                .bindToLifecycle(this)
                .with(refreshLayout = refreshL) { search(true) }
                .subscribeNext { result ->
                    page++
                    refreshL.setNoMoreData(page >= result.pageCount)
                    // A refresh rebuilds the list only when its results arrive, so the old rows
                    // stay until then. The city row is added only for an empty keyword.
                    if (refresh) {
                        data.clear()
                        data.add(NO_LOCATION)
                        if (keywords.isEmpty()) city?.let { data.add(it) }
                    }
                    // Results are appended to the current rows; a null POI list adds nothing.
                    data.addAll(result.pois ?: emptyList<PoiItem>())
                    adapter.updateData(data)
                }
    }

    // 写入正在编辑的动态，null 表示不显示位置
    private fun pick(location: Location?) {
        AppShare.editingContent.value?.let {
            it.location = location
            // The same object is changed and then posted again, so whatever watches editingContent
            // sees the new location.
            AppShare.editingContent.postValue(it)
        }
        // The screen closes even when nothing is being edited any more.
        finish()
    }
}
