/*
 * Shows and dismisses a single bottom-sheet fragment on a BeaconActivity, finding it by a fixed
 * fragment tag. showSheet stops early in three cases: the context's activity is not a
 * BeaconActivity, a sheet with the tag already exists, or the fragment manager has saved its
 * state. Otherwise it builds the sheet from the Beacon id and the device id. dismissSheet looks up
 * the same tag.
 */
package app.sheet

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import app.beacon.session.BeaconHolder
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.internal.presentation.extension.requireActivity
import com.melvinia.beacon.ui.BeaconActivity

object BeaconBottomSheetHelper {

  private fun hasSheet(activity: Activity): Boolean {
    return findSheet(activity) != null
  }

  /**
   * Returns null if the activity is not an AppCompatActivity, if no fragment has the tag, or if
   * the tagged fragment is of another type.
   */
  private fun findSheet(activity: Activity): BeaconSheetFragment? {
    return (activity as? AppCompatActivity)
      ?.supportFragmentManager
      ?.findFragmentByTag("BeaconBottomSheetDialogFragment") as? BeaconSheetFragment
  }

  fun showSheet(context: Context) {

    val activity = (context.requireActivity() as? BeaconActivity) ?: return

    // The tag lookup keeps repeated calls from stacking a second sheet.
    if (hasSheet(activity)) {
      return
    }

    val fm = activity.supportFragmentManager

    // Skip once the fragment manager has already saved its state
    if (fm.isStateSaved) {
      return
    }

    val beaconId = Beacon.beaconId()
    val deviceId = BeaconHolder.getDelegate().deviceId
    // Beacon.beaconId() must be non-null here, or the !! throws. The tag passed to show must match
    // the one findSheet searches for.
    BeaconSheetFragment.newInstance(beaconId!!, deviceId)
      .show(fm, "BeaconBottomSheetDialogFragment")
  }

  fun dismissSheet(activity: Activity) {
    findSheet(activity)?.stopAndDismiss()
  }
}
