package cn.talneno.net

import cn.talneno.config.Config
import cn.talneno.core.net.CoreNet
import cn.talneno.core.store.Session

internal object ApiInit : () -> Api {
    override fun invoke(): Api  {
        // The domain must end with a slash, because the API path is appended to it with no
        // separator.
        val host = Config.info.domain

        // Adds the bearer token of the signed-in user to every request
        return CoreNet.createApi("${host}api/v1/", Api::class.java) {
            val headers = hashMapOf<String, String>()
            // With no signed-in session the map stays empty, so no Authorization header is added.
            Session.current?.let {
                headers["Authorization"] = "Bearer ${it.user.localToken}"
            }

            headers
        }
    }
}
