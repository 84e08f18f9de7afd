// Starts the stand-ins in stubs/ for the app, once per process, and points the app at them:
// the Solana RPC node with the escrow program, the relay server and the Android keystore.
package standin

import standin.keystore.AndroidKeyStoreStandIn
import standin.relay.RelayStandIn
import standin.solana.SolanaRpcStandIn

object StandIns {
    /** The program id the app's code names, where the stand-in chain deploys the escrow program. */
    const val PROGRAM_ID = "shbtW8RoD2Gv7yHCF8ZppQcSpCcZUwTM2pmvP4bdCQX"

    val solana: SolanaRpcStandIn by lazy { SolanaRpcStandIn(PROGRAM_ID).start() }
    val relay: RelayStandIn by lazy { RelayStandIn().start() }

    /** Starts what is not running yet and sets the app's RPC and relay URLs to them. */
    fun start() {
        System.setProperty("galrevio.rpc.url", solana.url)
        System.setProperty("galrevio.relay.url", relay.url)
        AndroidKeyStoreStandIn.install()
    }
}
