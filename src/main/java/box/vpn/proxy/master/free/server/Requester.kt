/*
 * A process-wide singleton that exposes the three Transporter API calls, with work subscribed on
 * the RxJava io scheduler and results observed on the Android main thread.
 */
package box.vpn.proxy.master.free.server

import box.vpn.proxy.master.free.model.entities.ServersList

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import okhttp3.ResponseBody

class Requester private constructor() {

    private object HolderRequester {
        val INSTANCE: Requester = Requester()
    }

    /**
     * Each read builds a new Single from the shared service. No request is made until it is
     * subscribed, and each subscription makes its own request.
     */
    val premiumSever: Single<ServersList>?
        get() = Transporter.requestTransportService.premiumSever
            .subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())

    val basicServer: Single<ServersList>?
        get() = Transporter.requestTransportService.basicServer
            .subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())

    val country: Single<ResponseBody>?
        get() = Transporter.requestTransportService.country
            .subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())

    companion object {

        val INSTANCE: Requester by lazy { HolderRequester.INSTANCE }
    }


}
