/*
 * Bridges a socket.io acknowledgement to a suspended send.
 */
package chat.socket

import io.socket.client.Ack
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/** Resumes a send with true when the backend acknowledges its emit on channel. */
internal class EmitAck(
    val channel: String?,
    private val continuation: CancellableContinuation<Boolean>
) : Ack {
    override fun call(vararg args: Any?) {
        // The check stops a late or repeated acknowledgement from resuming the send twice, which
        // would throw.
        if (continuation.isActive) continuation.resume(true)
    }
}
