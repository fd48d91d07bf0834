/*
 * Builds a text banner of 2*margin+3 lines around a message: a band of V shapes, a row of '=', the
 * message padded toward the middle, another '=' row, then a band of inverted V shapes.
 * formatBanner calls the private builders in that order, and every line starts with the corner
 * backtick. With the defaults (margin 5, scale 7), each V row is a 12-character unit repeated 8
 * times.
 */
package app.text.util

/**
 * Builds a decorative text banner around a message, returned as separate lines.
 */
internal class BannerFormatter(
    private val margin: Int = 5,
    private val scale: Int = 7
) {

    private val corner = "`"

    private val backslash = "\\"

    private val slash = "/"

    private val space = " "

    /**
     * Returns margin spaces (5 by default); the other builders derive widths from its length.
     */
    private fun spaces(): String {
        var output = ""
        repeat(margin) {
            output += space
        }
        return output
    }

    /**
     * Each step widens the outer padding by one and removes two inner spaces, so every unit stays
     * 12 wide. Step 1 gives " \" + 8 spaces + "/ ", and step 5 gives 5 spaces, "\/" and 5 spaces.
     */
    private fun rotatedLines(spaces: String): List<String> {
        val output = mutableListOf<String>()

        var newSpaces = ""
        var message = spaces + spaces
        repeat(margin) {
            newSpaces += space
            message = message.replaceFirst(Regex(space + space), "")
            output.add(corner + (newSpaces + backslash + message + slash + newSpaces).repeatText())
        }
        return output
    }

    /**
     * Returns scale+1 copies of the receiver, because the loop appends scale more copies to the
     * first one (8 copies by default).
     */
    private fun String.repeatText(): String {
        var output = this
        repeat(scale) {
            output += this
        }
        return output
    }

    private fun borderLines(message: String, spaces: String): List<String> {
        val output = mutableListOf<String>()
        // capacity() is read once, before any append, so the row holds ((5+2)*2)*7 = 98 '='
        // characters; the message argument is not used.
        output.add(corner + StringBuilder(((spaces.length + 2) * 2) * scale).apply {
            repeat(capacity()) {
                append('=')
            }
        })
        return output

    }

    private fun centerLine(message: String, spaces: String): List<String> {
        val output = mutableListOf<String>()
        // With the defaults this is 49 - length/2, so a 20-character message gets 39 spaces; a
        // negative count makes repeat do nothing.
        val empty = ((spaces.length + 2) * scale) - (message.length / 2)
        var space = ""
        repeat(empty) {
            space += " "
        }
        output.add(corner + (space + message))
        return output
    }

    /**
     * The outer padding shrinks by one and the gap grows by two, keeping units 12 wide; rows go
     * from a closed "/\" to "/" + 8 spaces + "\".
     */
    private fun slantedLines(spaces: String): List<String> {
        val output = mutableListOf<String>()
        var message = spaces
        var newSpaces = ""

        repeat(margin) {
            output.add(corner + (message + slash + newSpaces + backslash + message).repeatText())
            message = message.replaceFirst(Regex(space), "")
            newSpaces += space + space
        }
        return output
    }


    fun formatBanner(message: String): List<String> {
        val output = ArrayList<String>(margin * 2 + 1)
        val spaces = this.spaces()

        output += rotatedLines(spaces)
        output += borderLines(message, spaces)
        output += centerLine(message, spaces)
        output += borderLines(message, spaces)
        output += slantedLines(spaces)

        return output
    }
}
