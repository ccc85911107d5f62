package box.vpn.proxy.master.free.ui.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.View

import box.vpn.proxy.master.free.R

/**
 * A check box that only shows its state; the owner decides what a tap does to it.
 */
class MyCheckBox @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var checked = false
        set(value) {
            field = value
            setBackgroundResource(if (value) R.drawable.check_on else R.drawable.check_off)
        }

    init {
        // The property initializer does not run the setter, so this assignment is what sets the
        // check_off background.
        checked = false
    }
}
