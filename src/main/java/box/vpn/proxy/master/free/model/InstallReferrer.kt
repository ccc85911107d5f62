/*
 * Reads the utm_source, utm_content and utm_medium parameters of an install referrer, either from
 * a full URL or from an install referrer response.
 */
package box.vpn.proxy.master.free.model

import android.net.Uri
import com.android.installreferrer.api.ReferrerDetails

class InstallReferrer {
    var installReferrerSource: String? = null
    var installReferrerContent: String? = null
    var installReferrerMedium: String? = null

    constructor(url: String) {
        with(Uri.parse(url)) {
            installReferrerSource = getQueryParameter("utm_source")
            installReferrerContent = getQueryParameter("utm_content")
            installReferrerMedium = getQueryParameter("utm_medium")
        }
    }

    constructor(response: ReferrerDetails) {
        // The response holds only a query string, so it is appended to a placeholder URL that Uri
        // can parse. Any missing parameter leaves its field null.
        with(Uri.parse("https://google.com/stub?${response.installReferrer}")) {
            installReferrerSource = getQueryParameter("utm_source")
            installReferrerContent = getQueryParameter("utm_content")
            installReferrerMedium = getQueryParameter("utm_medium")
        }
    }
}
