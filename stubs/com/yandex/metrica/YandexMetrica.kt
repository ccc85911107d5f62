// Stand-in for AppMetrica (YandexMetrica), which can't report without the maker's API key: it
// builds the revenue report and writes it to the Android log. Only the members the app calls.
package com.yandex.metrica

import android.util.Log

import java.util.Currency

/**
 * Builders collect price, currency and optional product, quantity, receipt and payload into
 * immutable objects whose toString spells out every field, so reportRevenue's log line shows the
 * whole report; nothing leaves the device, unlike AppMetrica, which delivers the revenue event to
 * its service.
 */
object YandexMetrica {
    @JvmStatic
    fun reportRevenue(revenue: Revenue) {
        Log.i("YandexMetrica", "reportRevenue $revenue")
    }
}

class Revenue private constructor(
    val priceMicros: Long,
    val currency: Currency,
    val productID: String?,
    val quantity: Int?,
    val receipt: Receipt?,
    val payload: String?
) {
    class Builder internal constructor(private val priceMicros: Long, private val currency: Currency) {
        private var productID: String? = null
        private var quantity: Int? = null
        private var receipt: Receipt? = null
        private var payload: String? = null

        fun withProductID(productID: String) = apply { this.productID = productID }
        fun withQuantity(quantity: Int) = apply { this.quantity = quantity }
        fun withReceipt(receipt: Receipt) = apply { this.receipt = receipt }
        fun withPayload(payload: String) = apply { this.payload = payload }
        fun build() = Revenue(priceMicros, currency, productID, quantity, receipt, payload)
    }

    class Receipt private constructor(val data: String?, val signature: String?) {
        class Builder internal constructor() {
            private var data: String? = null
            private var signature: String? = null

            fun withData(data: String) = apply { this.data = data }
            fun withSignature(signature: String) = apply { this.signature = signature }
            fun build() = Receipt(data, signature)
        }

        override fun toString() = "Receipt(data=$data, signature=$signature)"

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    override fun toString() =
        "Revenue(priceMicros=$priceMicros, currency=$currency, productID=$productID, quantity=$quantity, " +
            "receipt=$receipt, payload=$payload)"

    companion object {
        @JvmStatic
        fun newBuilderWithMicros(priceMicros: Long, currency: Currency) = Builder(priceMicros, currency)
    }
}
