/*
 * Holds the activity and four star views given at construction, and each click sets those four
 * backgrounds to the off drawable.
 */
package box.vpn.proxy.master.free.ui.activity

import android.view.View
import android.widget.ImageView

import box.vpn.proxy.master.free.R

// Turns stars two to five off, leaving only the first star lit.
class RateUsStarsClickListener(
    private val activity: ActivityConnectedSuccessfully,
    private val star2: ImageView,
    private val star3: ImageView,
    private val star4: ImageView,
    private val star5: ImageView,
) :
    View.OnClickListener {
    /**
     * The clicked view is ignored and the first star is untouched, so repeated clicks give the
     * same result.
     */
    override fun onClick(view: View?) {
        // Loading through the activity applies its theme to each drawable.
        star2.background = activity.getDrawable(R.drawable.ic_star_off)
        star3.background = activity.getDrawable(R.drawable.ic_star_off)
        star4.background = activity.getDrawable(R.drawable.ic_star_off)
        star5.background = activity.getDrawable(R.drawable.ic_star_off)
    }
}
