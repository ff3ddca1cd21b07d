// Jobs of the Bitcoin NFC transfer between two phones (Phones): phone A is the screen the start
// opened, phone B a second device. Run with -Djob=NfcJobs.send or -Djob=NfcJobs.receive.
package start

import android.app.Activity

object NfcJobs {
    /** A asks B for $25.00 over NFC, approves, broadcasts and settles once a block confirms it. */
    fun send(screen: Activity) {
        pay(screen)
    }

    /** After the payment, B taps A again, reads the receipt, verifies it on the chain and keeps it. */
    fun receive(screen: Activity) {
        // receive runs the whole payment of send first.
        val (a, b) = pay(screen)
        // Count taken before the tap, so only the confirmation from this tap is taken.
        val before = Host.calls().size
        Phones.tap(b.screen, a.card)
        println("B confirmed: ${Host.await("bishikiIncomingConfirmed", after = before)}")
        println("History on B: ${b.state().getJSONArray("history")}")
    }

    private fun pay(screen: Activity): Pair<Phones.Phone, Phones.Phone> {
        // The request below is 2500 cents, $25.00.
        val a = Phones.first(screen, 1_000_000)
        val b = Phones.second()
        println("Phone A ${a.address}, phone B ${b.address}")
        val ready = Phones.request(a, b, 2500)
        println("B acked, A reviews: $ready")
        val txid = Phones.approve(a, ready.getString("sessionId")).getString("paymentTxHash")
        println("Broadcast $txid, outputs on the ledger: ${Host.server.bitcoinOutputs(txid)}")
        // A settles only after this block is mined.
        println("Block ${Host.server.mineBlock()} mined")
        println("A settled: ${Phones.settle(a)}")
        println("History on A: ${a.state().getJSONArray("history")}")
        return a to b
    }
}
