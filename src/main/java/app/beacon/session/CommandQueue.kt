/*
 * Upserts Init, Identify and Config commands into the coordinator's pending list. Each is keyed on
 * its command type through a predicate handed to the upsert extension. Only Init also passes a
 * position: the index of the first non-Reset command.
 */
package app.beacon.session

import beacon.command.BeaconCommand
import com.melvinia.beacon.internal.domain.model.BeaconUser
import app.text.util.upsert

/**
 * Each helper hands upsert a predicate matching one command type. Init also supplies a
 * position.
 */
internal object CommandQueue {
    fun enqueueInit(queue: MutableList<BeaconCommand>, beaconId: String, deviceId: String) =
        queue.addInitCommand(beaconId, deviceId)

    fun enqueueUser(queue: MutableList<BeaconCommand>, user: BeaconUser) =
        queue.addUserCommand(user)

    fun enqueueConfig(queue: MutableList<BeaconCommand>, payload: Map<String, Any>) =
        queue.addConfigCommand(payload)

    private fun MutableList<BeaconCommand>.addUserCommand(user: BeaconUser) {
        upsert(BeaconCommand.Identify(user), ::isUserCommand)
    }

    private fun MutableList<BeaconCommand>.addInitCommand(beaconId: String, deviceId: String) {
        upsert(BeaconCommand.Init(beaconId, deviceId), ::isInitCommand, { firstIndexOfNonReset() })
    }

    private fun MutableList<BeaconCommand>.addConfigCommand(payload: Map<String, Any>) {
        upsert(BeaconCommand.Config(payload), ::isConfigCommand)
    }

    private fun isUserCommand(command: BeaconCommand) = command is BeaconCommand.Identify

    private fun isInitCommand(command: BeaconCommand) = command is BeaconCommand.Init

    /**
     * Returns null when the list is empty or holds only Reset commands. For example, [Reset,
     * Navigate] gives 1 and [Reset] gives null.
     */
    private fun List<BeaconCommand>.firstIndexOfNonReset(): Int? = indexOfFirst { it !is BeaconCommand.Reset }.takeIf { it != -1 }

    private fun isConfigCommand(command: BeaconCommand) = command is BeaconCommand.Config
}
