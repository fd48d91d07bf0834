/*
 * Checks each screen and argument pair as it is built. Article and search screens need a non-empty
 * first argument, or an SDKInitException is thrown. Other screens, and a null screen, accept any
 * args.
 */
package beacon.command

import com.melvinia.beacon.SDKInitException
import com.melvinia.beacon.model.BeaconScreens

data class BeaconScreenSelector(val screen: BeaconScreens?, val args: List<String>) {
  init {
    when (screen) {
      BeaconScreens.ARTICLE_SCREEN ->
        if (args.isEmpty() || args[0].isEmpty()) {
          throw SDKInitException("You cannot open an article screen without adding an article id")
        }
      BeaconScreens.SEARCH_SCREEN ->
        if (args.isEmpty() || args[0].isEmpty()) {
          throw SDKInitException("You cannot open a search screen without adding a search term")
        }
      else -> {}
    }
  }
}
