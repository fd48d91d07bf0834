/*
 * Builds intents that open BeaconActivity on a chosen screen, with optional string arguments
 * passed as an extra. conversationIntent and messagesIntent both target PREVIOUS_MESSAGES and
 * differ only in the conversation id argument.
 */
package beacon.intent

import android.content.Context
import android.content.Intent
import com.melvinia.beacon.model.BeaconScreens
import com.melvinia.beacon.ui.BeaconActivity

object BeaconIntents {

  internal fun createIntent(
    context: Context,
    screen: BeaconScreens,
    args: ArrayList<String>
  ): Intent {
    return Intent(context, BeaconActivity::class.java).apply {
      // NEW_TASK lets this start from a non-Activity context. CLEAR_TOP finishes activities above
      // an existing BeaconActivity instead of stacking another one.
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
      putExtra(BeaconActivity.KEY_SCREEN, screen)

      // For an empty list, KEY_ARGS is left out entirely rather than sent as an empty list.
      if (args.isNotEmpty()) {
        putStringArrayListExtra(
          BeaconActivity.KEY_ARGS,
          args
        )
      }
    }
  }

  fun conversationIntent(context: Context, conversationId: String): Intent {
    return createIntent(
      context,
      BeaconScreens.PREVIOUS_MESSAGES,
      arrayListOf(conversationId)
    )
  }

  fun chatIntent(context: Context): Intent {
    return createIntent(
      context,
      BeaconScreens.CHAT,
      arrayListOf()
    )
  }

  fun messagesIntent(context: Context): Intent {
    return createIntent(
      context,
      BeaconScreens.PREVIOUS_MESSAGES,
      arrayListOf()
    )
  }
}
