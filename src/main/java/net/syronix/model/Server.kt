/*
 * Holds a serializable server id with a ping value that can change.
 */
package net.syronix.model

import java.io.Serializable

data class Server constructor(val id: Int, var ping: Long) : Serializable
