/*
 * Runs a STUN lookup for a local port, turning exceptions into a failed Result.
 */
package com.jalrafen.messenger.ui

import com.jalrafen.messenger.transport.StunClient

private suspend fun discoverPublicAddressResult(localPort: Int): Result<StunClient.PublicAddress?> =
    runCatching { StunClient.discover(localPort) }
