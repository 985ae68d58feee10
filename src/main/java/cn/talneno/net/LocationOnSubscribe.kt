/*
 * Wraps a one-shot AMap location fix as an RxJava source. Each subscription builds a fresh client
 * with the sign-in purpose and starts it, and the listener emits the first location it receives
 * and then completes.
 */
package cn.talneno.net

import cn.talneno.core.Core

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

internal object LocationOnSubscribe : ObservableOnSubscribe<AMapLocation> {
    override fun subscribe(emitter: ObservableEmitter<AMapLocation>) {
        val locationClient = AMapLocationClient(Core.instance)
        val locationOption = AMapLocationClientOption()
        locationOption.locationPurpose = AMapLocationClientOption.AMapLocationPurpose.SignIn
        locationClient.setLocationOption(locationOption)
        // Emits a single location, then releases the client
        locationClient.setLocationListener { location ->
            locationClient.stopLocation()
            // Stopping and destroying the client here means each subscription yields exactly one
            // item and releases its client.
            locationClient.onDestroy()
            emitter.onNext(location)
            emitter.onComplete()
        }
        locationClient.stopLocation()
        locationClient.startLocation()
    }
}
