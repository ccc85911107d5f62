/*
 * A dialog fragment whose only content is an indeterminate ProgressBar, built in code without a
 * layout file.
 */
package box.vpn.proxy.master.free.util

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.fragment.app.DialogFragment

class CustomProgressDialog : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ProgressBar(requireContext()).apply { isIndeterminate = true }
}
