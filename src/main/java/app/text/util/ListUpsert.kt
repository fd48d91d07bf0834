package app.text.util

import beacon.command.BeaconCommand

/**
 * Replaces the first element matching [matchesExisting] with [command]; otherwise inserts it at the
 * index returned by [insertIndexIfNotFound], or appends it when that returns null.
 */
internal fun MutableList<BeaconCommand>.upsert(
    command: BeaconCommand,
    matchesExisting: (BeaconCommand) -> Boolean,
    insertIndexIfNotFound: List<BeaconCommand>.() -> Int? = { null },
) {
    // Only the first match is replaced; later matching elements stay as they are.
    val existingIndex = indexOfFirst(matchesExisting)
    if (existingIndex >= 0) {
        this[existingIndex] = command
        return
    }

    // The lambda sees the list before insertion. An index outside 0..size makes add throw
    // IndexOutOfBoundsException.
    val insertIndex = insertIndexIfNotFound(this)
    if (insertIndex != null) {
        add(insertIndex, command)
        return
    }

    add(command)
}
