/*
 * Reads balances, prices and history for one mainnet P2WPKH wallet, quotes miner fees, and builds,
 * signs and broadcasts payments that always carry a service-fee output. Address data and candidate
 * UTXOs come from REST endpoints; every UTXO is re-checked with a JSON-RPC gettxout call before it
 * is counted or spent. Quoting and signing share selectUtxos and estimateFeeSats, so a
 * NetworkFeeQuote taken first bounds the fee the later signed transaction may pay. A signed
 * transaction can be kept as hex and broadcast later, and its txid is checked against the hex
 * before it is sent.
 */
package com.dorvotor.bishikiwallet

import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import kotlin.math.max
import org.bitcoinj.base.Address
import org.bitcoinj.base.Coin
import org.bitcoinj.base.ScriptType
import org.bitcoinj.base.Sha256Hash
import org.bitcoinj.base.internal.ByteUtils
import org.bitcoinj.core.Transaction
import org.bitcoinj.core.TransactionInput
import org.bitcoinj.core.TransactionOutPoint
import org.bitcoinj.core.TransactionOutput
import org.bitcoinj.core.TransactionWitness
import org.bitcoinj.crypto.ECKey
import org.bitcoinj.params.MainNetParams
import org.bitcoinj.script.ScriptBuilder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every network method calls requireConfigured, so a blank apiKey makes each of them throw
 * IllegalStateException before any request is made; the companion helpers work without a key.
 */
internal class BitcoinClient(private val apiKey: String) {

    /**
     * All address parsing and key-to-address derivation use mainnet, so testnet or regtest
     * addresses fail in parseAddress.
     */
    private val params = MainNetParams.get()

    val configured: Boolean
        get() = apiKey.isNotBlank()

    /**
     * True only when SERVICE_FEE_ADDRESS passes isBitcoinAddress; prepareNfcPayment checks this
     * before it builds anything.
     */
    val serviceFeeConfigured: Boolean
        get() = isBitcoinAddress(SERVICE_FEE_ADDRESS)

    /**
     * The balance and the price must both load, or the call throws; only a history failure is
     * tolerated.
     */
    fun snapshot(address: String): BitcoinSnapshot {
        requireConfigured()
        val canonicalAddress = canonicalAddress(address)
        // The balance is the sum of confirmed UTXOs that survived verifyUtxo, so outputs the node
        // reports as spent or mismatched are left out.
        val balance = fetchConfirmedUtxos(canonicalAddress).sumOf { it.valueSats }
        val price = fetchBtcUsdPrice()
        // Any history error, including an overflow in its sums, gives an empty list instead of
        // failing the snapshot.
        val history = runCatching { addressHistory(canonicalAddress) }.getOrDefault(emptyList())
        return BitcoinSnapshot(
            address = canonicalAddress,
            balanceSats = balance,
            price = price,
            history = history
        )
    }

    /**
     * Sums the same verified confirmed UTXOs as snapshot, without fetching the price or the
     * history.
     */
    fun balanceSats(address: String): Long {
        requireConfigured()
        return fetchConfirmedUtxos(canonicalAddress(address)).sumOf { it.valueSats }
    }

    /**
     * Gives the BTC price in millionths of a dollar, together with the quote time in epoch
     * milliseconds.
     */
    fun fetchBtcUsdPrice(): BtcPriceQuote {
        requireConfigured()
        // Only the first entry of "data" is read, and its prices array is searched for the USD
        // entry.
        val prices = getJson("https://api.g.alchemy.com/prices/v1/$apiKey/tokens/by-symbol?symbols=BTC")
            .getJSONArray("data")
            .getJSONObject(0)
            .getJSONArray("prices")
        val usd = (0 until prices.length())
            .asSequence()
            .map { prices.getJSONObject(it) }
            .firstOrNull { it.optString("currency").equals("usd", ignoreCase = true) }
            ?: error("Alchemy did not return a BTC/USD price.")
        // For example, a value of "65000.1234567" becomes 65000123456.7 micros, which HALF_UP
        // rounds to 65000123457; longValueExact throws if the result does not fit in a Long.
        val microsPerBtc = BigDecimal(usd.getString("value"))
            .multiply(USD_MICROS)
            .setScale(0, RoundingMode.HALF_UP)
            .longValueExact()
        // The timestamp must be ISO-8601 text that Instant.parse accepts, or the quote fails.
        val lastUpdated = Instant.parse(usd.getString("lastUpdatedAt")).toEpochMilli()
        require(microsPerBtc > 0L) { "Alchemy returned an invalid BTC/USD price." }
        return BtcPriceQuote(microsPerBtc, lastUpdated)
    }

    /**
     * Both outputs are sized as 22-byte P2WPKH scripts, whatever the recipient's address type;
     * exportFeeQuote sizes them from the real addresses instead.
     */
    fun paymentFeeQuote(
        senderAddress: String,
        paymentSats: Long,
        serviceFeeSats: Long
    ): NetworkFeeQuote {
        // 330 sats is the floor that buildSignedTransaction enforces on every output, so a quote
        // is never given for a payment that could not be signed.
        if (paymentSats < MIN_STANDARD_OUTPUT_SATS) {
            throw IllegalArgumentException("The payment is below the Bitcoin network's standard output minimum.")
        }
        if (serviceFeeSats < MIN_STANDARD_OUTPUT_SATS) {
            throw IllegalArgumentException("The service fee output is too small.")
        }
        val feeRate = feeRateSatsPerVByte()
        // The outputs are the payment plus the service fee; the fee estimate also always allows
        // for a change output.
        val selection = selectUtxos(
            available = fetchConfirmedUtxos(canonicalAddress(senderAddress)),
            outputTotalSats = paymentSats + serviceFeeSats,
            outputScriptSizes = listOf(P2WPKH_SCRIPT_SIZE, P2WPKH_SCRIPT_SIZE),
            feeRate = feeRate
        )
        return networkQuote(feeRate, selection)
    }

    /**
     * Unlike paymentFeeQuote, this parses both addresses first, so an invalid receiver fails
     * before any fee or UTXO request is made.
     */
    fun exportFeeQuote(
        senderAddress: String,
        receiverAddress: String,
        amountSats: Long,
        serviceFeeSats: Long
    ): NetworkFeeQuote {
        if (amountSats < MIN_STANDARD_OUTPUT_SATS) {
            throw IllegalArgumentException("The export is below the Bitcoin network's standard output minimum.")
        }
        if (serviceFeeSats < MIN_STANDARD_OUTPUT_SATS) {
            throw IllegalArgumentException("The disclosed service-fee output is below the Bitcoin network minimum.")
        }
        val recipient = parseAddress(receiverAddress)
        val serviceFee = parseAddress(SERVICE_FEE_ADDRESS)
        val feeRate = feeRateSatsPerVByte()
        // Math.addExact throws on an overflowing total instead of wrapping to a negative target.
        val selection = selectUtxos(
            available = fetchConfirmedUtxos(canonicalAddress(senderAddress)),
            outputTotalSats = Math.addExact(amountSats, serviceFeeSats),
            outputScriptSizes = listOf(
                ScriptBuilder.createOutputScript(recipient).program().size,
                ScriptBuilder.createOutputScript(serviceFee).program().size
            ),
            feeRate = feeRate
        )
        return networkQuote(feeRate, selection)
    }

    /**
     * Builds and signs the payment but does not broadcast it; the returned hex and txid are later
     * passed to broadcastPreparedNfcPayment.
     */
    fun prepareNfcPayment(
        key: ECKey,
        receiverAddress: String,
        paymentSats: Long,
        serviceFeeSats: Long,
        quote: NetworkFeeQuote
    ): PreparedNfcPayment {
        requireConfigured()
        check(serviceFeeConfigured) { "The Bitcoin service-fee address is not configured." }
        // The sender is always the key's P2WPKH address, which is the only script type this class
        // can sign.
        val senderAddress =
            key.toAddress(ScriptType.P2WPKH, params.network()).toString()
        val recipient = parseAddress(receiverAddress)
        val serviceFee = parseAddress(SERVICE_FEE_ADDRESS)
        // Both sides are canonical address strings, so whitespace or letter case in the input
        // cannot get past the self-payment check.
        require(recipient.toString() != senderAddress) {
            "The receiving address is this wallet."
        }
        // Any quote whose rate, input count or maximum fee no longer fits the current UTXOs makes
        // this throw instead of signing.
        val built = buildSignedTransaction(
            key = key,
            outputs = listOf(
                recipient to paymentSats,
                serviceFee to serviceFeeSats
            ),
            quote = quote
        )
        return PreparedNfcPayment(
            rawTransaction = built.rawTransaction,
            transactionId = built.transactionId,
            feeSats = built.actualFeeSats
        )
    }

    /**
     * submitRawTransaction checks the saved hex against the saved txid before sending it.
     */
    fun broadcastPreparedNfcPayment(prepared: PreparedNfcPayment): String =
        submitRawTransaction(prepared.rawTransaction, prepared.transactionId)

    /**
     * Signs and broadcasts in one call; the result holds the txid reported after broadcast and the
     * fee actually paid.
     */
    fun broadcastExport(
        key: ECKey,
        receiverAddress: String,
        amountSats: Long,
        serviceFeeSats: Long,
        quote: NetworkFeeQuote
    ): ExportBroadcast {
        requireConfigured()
        val senderAddress = key.toAddress(ScriptType.P2WPKH, params.network()).toString()
        val recipient = parseAddress(receiverAddress)
        val serviceFee = parseAddress(SERVICE_FEE_ADDRESS)
        // The export amount is checked against the 330-sat minimum inside buildSignedTransaction,
        // not here.
        require(recipient.toString() != senderAddress) { "The export address is this wallet." }
        require(serviceFeeSats >= MIN_STANDARD_OUTPUT_SATS) {
            "The disclosed service fee is invalid."
        }
        val built = buildSignedTransaction(
            key = key,
            outputs = listOf(
                recipient to amountSats,
                serviceFee to serviceFeeSats
            ),
            quote = quote
        )
        // If the node rejects a resend because it already knows the transaction,
        // submitRawTransaction still returns its txid.
        val transactionId = submitRawTransaction(
            rawTransaction = built.rawTransaction,
            expectedTransactionId = built.transactionId
        )
        return ExportBroadcast(
            transactionId = transactionId,
            feeSats = built.actualFeeSats
        )
    }

    /**
     * A transfer is CONFIRMED only if the transaction has an output paying exactly
     * expectedValueSats to expectedAddress and has at least one confirmation.
     */
    fun transferStatus(
        transactionId: String,
        expectedAddress: String,
        expectedValueSats: Long
    ): TransferStatus {
        // Bad arguments can never match an output, so they map straight to FAILED with no network
        // call.
        if (
            !isTransactionId(transactionId) ||
            !isBitcoinAddress(expectedAddress) ||
            expectedValueSats <= 0L
        ) {
            return TransferStatus.FAILED
        }
        // Network or RPC errors and an unknown txid all give PENDING, so a transaction not yet
        // seen by the node is never marked FAILED.
        val transaction = try {
            rpc("getrawtransaction", JSONArray().put(transactionId).put(true)) as? JSONObject
        } catch (error: Exception) {
            return TransferStatus.PENDING
        } ?: return TransferStatus.PENDING
        // A transaction without a vout array counts as FAILED, the same as one with no matching
        // output.
        val hasMatchingOutput = transaction.optJSONArray("vout")?.let { outputs ->
            (0 until outputs.length()).any { index ->
                val output = outputs.optJSONObject(index) ?: return@any false
                val valueSats = btcToSats(output.opt("value")) ?: return@any false
                val script = output.optJSONObject("scriptPubKey") ?: return@any false
                // The single "address" field is read first, with the first entry of the older
                // "addresses" array as a fallback.
                val address = script.optString("address").ifBlank {
                    script.optJSONArray("addresses")?.optString(0).orEmpty()
                }
                address == expectedAddress && valueSats == expectedValueSats
            }
        } ?: return TransferStatus.FAILED
        if (!hasMatchingOutput) return TransferStatus.FAILED
        // REQUIRED_CONFIRMATIONS is 1, so any mined transaction with the matching output counts as
        // confirmed.
        return if (transaction.optInt("confirmations", 0) >= REQUIRED_CONFIRMATIONS) {
            TransferStatus.CONFIRMED
        } else {
            TransferStatus.PENDING
        }
    }

    /**
     * Returns the lowercase txid, and succeeds even when this broadcast fails, as long as the node
     * already knows the transaction.
     */
    fun submitRawTransaction(
        rawTransaction: String,
        expectedTransactionId: String
    ): String {
        require(isSignedTransaction(rawTransaction)) {
            "The saved signed Bitcoin transaction is invalid."
        }
        require(isTransactionId(expectedTransactionId)) {
            "The saved Bitcoin transaction ID is invalid."
        }
        // Decoding and recomputing the txid ties the stored hex to its stored ID; a malformed
        // transaction throws here, before anything is sent.
        val decoded = Transaction.read(ByteBuffer.wrap(ByteUtils.parseHex(rawTransaction)))
        require(decoded.txId.toString().equals(expectedTransactionId, ignoreCase = true)) {
            "The saved signed Bitcoin transaction does not match its transaction ID."
        }
        // Any failure inside this try, including an unexpected returned ID, falls through to the
        // transactionKnown lookup.
        return try {
            val transactionId = rpc("sendrawtransaction", JSONArray().put(rawTransaction)) as? String
                ?: error("Bitcoin did not accept the signed transaction.")
            require(transactionId.equals(expectedTransactionId, ignoreCase = true)) {
                "Bitcoin returned an unexpected transaction ID."
            }
            transactionId.lowercase(Locale.ROOT)
        } catch (error: Exception) {
            // For example, a resend rejected because the transaction is already in the mempool or
            // chain succeeds here, while a real rejection of an unknown transaction rethrows the
            // original error.
            if (!transactionKnown(expectedTransactionId)) throw error
            expectedTransactionId.lowercase(Locale.ROOT)
        }
    }

    /**
     * Asks for the non-verbose form, which returns hex text, so a String result means the node can
     * find the transaction; any error gives false.
     */
    fun transactionKnown(transactionId: String): Boolean {
        if (!isTransactionId(transactionId)) return false
        return runCatching {
            rpc("getrawtransaction", JSONArray().put(transactionId).put(false)) is String
        }.getOrDefault(false)
    }

    /**
     * Converts the address's transactions into sent or received entries with the amount shown to
     * the user and a counterparty address.
     */
    private fun addressHistory(address: String): List<BitcoinHistoryEntry> {
        val encodedAddress = URLEncoder.encode(address, StandardCharsets.UTF_8.name())
        // Only the first page of up to 100 transactions is requested, the same number as
        // MAX_HISTORY_ITEMS.
        val response = getJson(
            "https://bitcoin-mainnet.g.alchemy.com/v2/$apiKey/api/v2/address/$encodedAddress?page=1&pageSize=100&details=txs"
        )
        val transactions = response.optJSONArray("transactions") ?: JSONArray()
        return (0 until transactions.length())
            .mapNotNull { transactionIndex ->
                val transaction = transactions.optJSONObject(transactionIndex) ?: return@mapNotNull null
                val txid = transaction.optString("txid")
                if (!isTransactionId(txid)) return@mapNotNull null
                val inputs = transaction.optJSONArray("vin") ?: JSONArray()
                val outputs = transaction.optJSONArray("vout") ?: JSONArray()
                // Values from this endpoint are satoshi strings, unlike the BTC decimals returned
                // by the RPC calls.
                var ownInputSats = 0L
                val inputAddresses = mutableListOf<String>()
                val paymentAddresses = mutableListOf<String>()
                var ownReceivedSats = 0L
                var paymentSats = 0L
                var serviceFeeSats = 0L

                for (index in 0 until inputs.length()) {
                    val input = inputs.optJSONObject(index) ?: continue
                    val addresses = input.normalizedAddresses()
                    inputAddresses += addresses
                    // Inputs whose value is missing or non-numeric add 0, but their addresses are
                    // still collected.
                    if (address in addresses) {
                        ownInputSats = Math.addExact(
                            ownInputSats,
                            input.optString("value").toLongOrNull() ?: 0L
                        )
                    }
                }

                for (index in 0 until outputs.length()) {
                    val output = outputs.optJSONObject(index) ?: continue
                    // Outputs without a numeric value are skipped completely, so they affect
                    // neither the totals nor the counterparty.
                    val valueSats = output.optString("value").toLongOrNull() ?: continue
                    val addresses = output.normalizedAddresses()
                    // Outputs back to this wallet, change included, count as received; every other
                    // output counts as paid out.
                    if (address in addresses) {
                        ownReceivedSats = Math.addExact(ownReceivedSats, valueSats)
                    } else {
                        paymentSats = Math.addExact(paymentSats, valueSats)
                        paymentAddresses += addresses
                        // A service-fee output is also counted in paymentSats, so it is subtracted
                        // again when the sent amount is shown.
                        if (SERVICE_FEE_ADDRESS in addresses) {
                            serviceFeeSats = Math.addExact(serviceFeeSats, valueSats)
                        }
                    }
                }

                // Any input from this wallet marks the whole transaction as sent. For example,
                // paying 10000 to a recipient plus 500 to the service-fee address gives
                // paymentSats 10500 and shows 10000; a transaction paying only the 500 fee shows
                // 500.
                val sent = ownInputSats > 0L
                // Sent amounts exclude the service fee unless nothing else was paid out.
                val displayedSats = if (sent) {
                    (paymentSats - serviceFeeSats).takeIf { it > 0L } ?: paymentSats
                } else {
                    ownReceivedSats
                }
                // This drops received transactions with no output to this wallet, and sent ones
                // that pay nothing out.
                if (displayedSats <= 0L) return@mapNotNull null
                // Sent entries prefer a payee other than the service-fee address; received entries
                // prefer a sender other than this wallet. If there is no address, the result is an
                // empty string.
                val counterparty = if (sent) {
                    paymentAddresses.firstOrNull { it != SERVICE_FEE_ADDRESS }
                        ?: paymentAddresses.firstOrNull()
                } else {
                    inputAddresses.firstOrNull { it != address } ?: inputAddresses.firstOrNull()
                }.orEmpty()
                // Unmined transactions have no blockTime, so they are stamped with the current
                // time and sort to the top.
                val timestampSeconds = transaction.optLong("blockTime", 0L)
                BitcoinHistoryEntry(
                    type = if (sent) "sent" else "received",
                    amountSats = displayedSats,
                    transactionId = txid.lowercase(Locale.ROOT),
                    counterparty = counterparty,
                    timestamp = if (timestampSeconds > 0L) {
                        Math.multiplyExact(timestampSeconds, 1000L)
                    } else {
                        System.currentTimeMillis()
                    },
                    confirmations = transaction.optInt("confirmations", 0).coerceAtLeast(0)
                )
            }
            .sortedByDescending { it.timestamp }
            .take(MAX_HISTORY_ITEMS)
    }

    /**
     * Reads only the "addresses" array and drops blank entries; an object without that array
     * yields an empty list.
     */
    private fun JSONObject.normalizedAddresses(): List<String> {
        val addresses = optJSONArray("addresses") ?: return emptyList()
        return (0 until addresses.length()).mapNotNull { index ->
            addresses.optString(index).takeIf { it.isNotBlank() }
        }
    }

    /**
     * The fee cap is double the estimate or the estimate plus 500 sats, whichever is larger. For
     * example, an estimate of 1730 caps at 3460, and an estimate of 300 caps at 800.
     */
    private fun networkQuote(feeRate: Long, selection: SelectedSpend): NetworkFeeQuote =
        NetworkFeeQuote(
            satPerVByte = feeRate,
            estimatedFeeSats = selection.estimatedFeeSats,
            maximumFeeSats = max(
                selection.estimatedFeeSats * 2L,
                selection.estimatedFeeSats + NETWORK_FEE_SAFETY_SATS
            ),
            inputCount = selection.utxos.size
        )

    /**
     * Re-runs UTXO selection at the quoted rate, adds the outputs and change, then signs and
     * verifies each input, and finally checks the actual fee against the quote.
     */
    private fun buildSignedTransaction(
        key: ECKey,
        outputs: List<Pair<Address, Long>>,
        quote: NetworkFeeQuote
    ): BuiltTransaction {
        // The quoted rate must lie in the same 1 to 500 sat/vB range that feeRateSatsPerVByte
        // produces.
        require(quote.satPerVByte in MIN_FEE_RATE..MAX_FEE_RATE) {
            "The stored Bitcoin network fee quote is invalid."
        }
        require(outputs.isNotEmpty())
        require(outputs.all { it.second >= MIN_STANDARD_OUTPUT_SATS }) {
            "A Bitcoin transaction output is below the standard minimum."
        }
        val fromAddress = key.toAddress(ScriptType.P2WPKH, params.network())
        val senderScript = ScriptBuilder.createP2WPKHOutputScript(key)
        // The UTXOs are fetched again here, so coins spent or received since the quote change what
        // gets selected.
        val outputTotal = outputs.sumOf { it.second }
        // Use the same deterministic selection algorithm and UTXO ordering as quoting.
        val selection = selectUtxos(
            available = fetchConfirmedUtxos(fromAddress.toString()),
            outputTotalSats = outputTotal,
            outputScriptSizes = outputs.map { ScriptBuilder.createOutputScript(it.first).program().size },
            feeRate = quote.satPerVByte
        )
        // Up to two more inputs than quoted are allowed; a larger jump means the wallet's UTXOs
        // changed enough that the quoted maximum fee may no longer hold.
        require(
            selection.utxos.size <= quote.inputCount + MAX_INPUT_COUNT_DRIFT
        ) { "The wallet's spendable outputs changed. Review the network fee again." }

        val transaction = Transaction()
        outputs.forEach { (address, satoshis) ->
            transaction.addOutput(Coin.ofSat(satoshis), address)
        }
        // For example, inputs of 80000, outputs of 60000 and a fee of 2410 leave 17590 sats of
        // change.
        val change = selection.totalInputSats - outputTotal - selection.estimatedFeeSats
        require(change >= 0L) { "Insufficient confirmed Bitcoin balance." }
        // Change below 330 sats gets no output, so it is added to the miner fee; the
        // maximumFeeSats check later limits how much that can be.
        if (change >= MIN_STANDARD_OUTPUT_SATS) {
            transaction.addOutput(Coin.ofSat(change), fromAddress)
        }

        // All inputs are added before any signing, because each SIGHASH_ALL signature commits to
        // every input and output in the transaction.
        selection.utxos.forEach { utxo ->
            transaction.addInput(
                TransactionInput(
                    transaction,
                    ByteArray(0),
                    TransactionOutPoint(utxo.outputIndex, Sha256Hash.wrap(utxo.transactionId)),
                    Coin.ofSat(utxo.valueSats)
                ).withSequence(RBF_SEQUENCE)
            )
        }

        // BIP143 signs each input over its own amount, so Coin.ofSat(utxo.valueSats) must equal
        // the UTXO value that verifyUtxo checked against gettxout; a different amount yields a
        // signature the network rejects.
        val classicP2PkhScript = ScriptBuilder.createP2PKHOutputScript(key)
        // BIP143 signs P2WPKH inputs with the P2PKH script as scriptCode; the witness
        // stack then carries the signature and the public key.
        selection.utxos.forEachIndexed { index, utxo ->
            val signature = transaction.calculateWitnessSignature(
                index,
                key,
                classicP2PkhScript,
                Coin.ofSat(utxo.valueSats),
                Transaction.SigHash.ALL,
                false
            )
            // The input is rebuilt with its witness and swapped in by index, so input order must
            // match selection.utxos order.
            val witnessInput = transaction.inputs[index].withWitness(
                TransactionWitness.redeemP2WPKH(signature, key)
            )
            transaction.replaceInput(index, witnessInput)
            // This rebuilds the spent output as a P2WPKH output of the sender's key, so verify can
            // check the new witness against it.
            val sourceOutput = TransactionOutput(
                null,
                Coin.ofSat(utxo.valueSats),
                senderScript.program()
            )
            transaction.inputs[index].verify(sourceOutput)
        }
        // Checks the whole transaction, such as its structure and value ranges, after every input
        // has its witness.
        Transaction.verify(params.network(), transaction)

        // Recompute the fee from the final transaction outputs and check it against the quote.
        val actualFee = selection.totalInputSats - transaction.outputs.sumOf { it.value.toSat() }
        require(actualFee > 0L && actualFee <= quote.maximumFeeSats) {
            "The Bitcoin miner fee changed beyond the approved limit. Review the payment again."
        }
        // vsize is measured on the signed transaction, so a fee estimate that fell short of its
        // real size fails here instead of being broadcast.
        require(actualFee >= transaction.vsize * quote.satPerVByte) {
            "The signed Bitcoin transaction does not meet the approved miner fee rate."
        }
        return BuiltTransaction(
            rawTransaction = ByteUtils.formatHex(transaction.serialize()),
            transactionId = transaction.txId.toString(),
            actualFeeSats = actualFee
        )
    }

    /**
     * Takes the largest UTXOs first until they cover the outputs plus a fee that allows for
     * change. For example, with UTXOs of 50000 and 30000, outputs of 60000 and a rate of 10: one
     * input needs 61730, and two need 62410, which 80000 covers, so the fee is 2410.
     */
    private fun selectUtxos(
        available: List<SpendableUtxo>,
        outputTotalSats: Long,
        outputScriptSizes: List<Int>,
        feeRate: Long
    ): SelectedSpend {
        require(outputTotalSats > 0L)
        if (available.isEmpty()) {
            throw IllegalArgumentException("No confirmed Bitcoin UTXOs are available.")
        }
        val selected = mutableListOf<SpendableUtxo>()
        var total = 0L
        // Sorting by value alone gives the same order at quote time and at signing time, as long
        // as the UTXO set has not changed.
        for (utxo in available.sortedByDescending { it.valueSats }) {
            selected += utxo
            total = Math.addExact(total, utxo.valueSats)
            // The fee is re-estimated for each added input, since every input adds 68 vbytes.
            val fee = estimateFeeSats(
                inputCount = selected.size,
                outputScriptSizes = outputScriptSizes,
                includeChange = true,
                feeRate = feeRate
            )
            if (total >= Math.addExact(outputTotalSats, fee)) {
                return SelectedSpend(selected.toList(), fee)
            }
        }
        error("Insufficient confirmed Bitcoin for the amount and miner fee.")
    }

    /**
     * Each output costs its script size plus 9 bytes; a change output costs 31, which is a 22-byte
     * P2WPKH script plus 9. For example, one input and two 22-byte outputs give 12 + 68 + 62 + 31
     * = 173 vbytes, or 1730 sats at 10 sat/vB.
     */
    private fun estimateFeeSats(
        inputCount: Int,
        outputScriptSizes: List<Int>,
        includeChange: Boolean,
        feeRate: Long
    ): Long {
        val outputBytes = outputScriptSizes.sumOf { it + 9L } +
            if (includeChange) 31L else 0L
        val vbytes = TX_BASE_VBYTES + inputCount * P2WPKH_INPUT_VBYTES + outputBytes
        return Math.multiplyExact(vbytes, feeRate)
    }

    /**
     * Lists confirmed UTXOs from the REST endpoint, drops malformed entries, then checks each
     * remaining one with its own gettxout call.
     */
    private fun fetchConfirmedUtxos(address: String): List<SpendableUtxo> {
        requireConfigured()
        val encodedAddress = URLEncoder.encode(address, StandardCharsets.UTF_8.name())
        val endpoint = "https://bitcoin-mainnet.g.alchemy.com/v2/$apiKey/api/v2/utxo/$encodedAddress?confirmed=true"
        val response = try {
            getJsonArray(endpoint)
        } catch (error: Exception) {
            // The matched text is the error detail that readResponse pulls from the response body;
            // it is rethrown with a clearer message and the original error kept as the cause.
            if (error.message.orEmpty().contains("UTXO requests are not allowed", ignoreCase = true)) {
                throw IllegalStateException(
                    "Alchemy's Bitcoin UTXO add-on is not enabled for this API key.",
                    error
                )
            }
            throw error
        }
        // Missing fields become -1 or 0 values that the filter below then removes.
        return (0 until response.length())
            .mapNotNull { index ->
                val item = response.optJSONObject(index) ?: return@mapNotNull null
                SpendableUtxo(
                    transactionId = item.optString("txid"),
                    outputIndex = item.optLong("vout", -1L),
                    valueSats = item.optString("value").toLongOrNull() ?: -1L,
                    confirmations = item.optInt("confirmations", 0)
                )
            }
            .filter {
                // Entries with fewer than REQUIRED_CONFIRMATIONS are dropped, even though the
                // request already asked for confirmed outputs only.
                isTransactionId(it.transactionId) &&
                    it.outputIndex >= 0L &&
                    it.valueSats > 0L &&
                    it.confirmations >= REQUIRED_CONFIRMATIONS
            }
            .mapNotNull { verifyUtxo(it, address) }
    }

    /**
     * Keeps a candidate only if the node still has the output, and it pays expectedAddress exactly
     * the value reported by the REST endpoint.
     */
    private fun verifyUtxo(
        candidate: SpendableUtxo,
        expectedAddress: String
    ): SpendableUtxo? {
        val result = rpc(
            "gettxout",
            JSONArray().put(candidate.transactionId).put(candidate.outputIndex).put(true)
        ) as? JSONObject ?: return null
        val valueSats = btcToSats(result.opt("value")) ?: return null
        val script = result.optJSONObject("scriptPubKey") ?: return null
        // The comparison is an exact string match, so it relies on the node writing the address in
        // the same form as the canonical string.
        val address = script.optString("address").ifBlank {
            script.optJSONArray("addresses")?.optString(0).orEmpty()
        }
        return candidate.takeIf {
            address == expectedAddress && valueSats == candidate.valueSats
        }
    }

    /**
     * Converts the node's BTC-per-kilobyte estimate into whole sats per vbyte, rounding up, and
     * clamps it to 1 to 500.
     */
    private fun feeRateSatsPerVByte(): Long {
        val estimate = rpc(
            "estimatesmartfee",
            JSONArray().put(TARGET_CONFIRMATION_BLOCKS).put("CONSERVATIVE")
        ) as? JSONObject ?: error("Bitcoin did not return a miner fee estimate.")
        // The estimate's error text is thrown as the message, so the caller sees exactly why no
        // rate was given.
        val errors = estimate.optString("errors")
        if (errors.isNotBlank()) error(errors)
        val btcPerKilobyte = estimate.opt("feerate")?.toString()?.toBigDecimalOrNull()
            ?: error("Bitcoin did not return a usable miner fee estimate.")
        // For example, 0.00012 BTC/kB becomes 12000 sats/kB and 12 sat/vB, while 0.000015 becomes
        // 1.5, which rounds up to 2.
        return btcPerKilobyte
            .multiply(SATOSHIS_PER_BTC)
            .divide(BigDecimal(1000), 0, RoundingMode.CEILING)
            .longValueExact()
            .coerceIn(MIN_FEE_RATE, MAX_FEE_RATE)
    }

    private fun canonicalAddress(rawAddress: String): String = parseAddress(rawAddress).toString()

    private fun parseAddress(rawAddress: String): Address =
        Address.fromString(params, rawAddress.trim())

    /**
     * Sends one JSON-RPC 2.0 call and returns its result, mapping a JSON null result to Kotlin
     * null so callers can fall back with their own "as?" handling.
     */
    private fun rpc(method: String, params: JSONArray): Any? {
        requireConfigured()
        val payload = JSONObject()
            .put("jsonrpc", "2.0")
            .put("id", System.nanoTime())
            .put("method", method)
            .put("params", params)
        // The API key is part of the URL path.
        val connection = URL("https://bitcoin-mainnet.g.alchemy.com/v2/" + apiKey).openConnection() as HttpsURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        configure(connection)
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { stream ->
            stream.write(payload.toString().toByteArray(StandardCharsets.UTF_8))
        }
        // An "error" object in the reply is thrown even when the HTTP status is 2xx.
        val response = JSONObject(readResponse(connection))
        response.optJSONObject("error")?.let { failure ->
            error(failure.optString("message", "Bitcoin RPC request failed."))
        }
        return response.opt("result").takeIf { it != JSONObject.NULL }
    }

    private fun getJson(url: String): JSONObject = JSONObject(readGet(url))

    private fun getJsonArray(url: String): JSONArray = JSONArray(readGet(url))

    /**
     * Refuses any non-HTTPS URL before a connection is opened.
     */
    private fun readGet(url: String): String {
        val parsed = URI(url).toURL()
        require(parsed.protocol == "https") { "Only HTTPS Bitcoin services are allowed." }
        val connection = parsed.openConnection() as HttpsURLConnection
        connection.requestMethod = "GET"
        configure(connection)
        return readResponse(connection)
    }

    private fun configure(connection: HttpsURLConnection) {
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", USER_AGENT)
    }

    /**
     * Returns the body for any 2xx status; otherwise it throws, using a message taken from the
     * JSON body when there is one.
     */
    private fun readResponse(connection: HttpsURLConnection): String {
        val code = connection.responseCode
        // Reading responseCode first lets the error body be read for non-2xx replies; errorStream
        // may be null, and then the text is empty.
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
        connection.disconnect()
        if (code in 200..299) return text
        // Looks for error.message, then a plain "error" string, then "message"; a body that is not
        // JSON gives an empty detail and the generic HTTP message.
        val detail = runCatching {
            val json = JSONObject(text)
            json.optJSONObject("error")?.optString("message")
                ?.takeIf { it.isNotBlank() }
                ?: json.optString("error").takeIf { it.isNotBlank() }
                ?: json.optString("message")
        }.getOrDefault("")
        error(detail.ifBlank { "Bitcoin service returned HTTP $code." })
    }

    private fun requireConfigured() {
        check(configured) { "Alchemy API key is not configured in this build." }
    }

    companion object {
        /**
         * Passed to estimatesmartfee as the number of blocks the transaction should confirm
         * within.
         */
        private const val TARGET_CONFIRMATION_BLOCKS = 3
        private const val REQUIRED_CONFIRMATIONS = 1
        /**
         * How many more inputs signing may select than the quote counted.
         */
        private const val MAX_INPUT_COUNT_DRIFT = 2
        private const val MAX_HISTORY_ITEMS = 100
        private const val MIN_FEE_RATE = 1L
        private const val MAX_FEE_RATE = 500L
        private const val NETWORK_FEE_SAFETY_SATS = 500L
        /**
         * Every payment, fee and change output must be at least this many sats.
         */
        private const val MIN_STANDARD_OUTPUT_SATS = 330L
        private const val TX_BASE_VBYTES = 12L
        private const val P2WPKH_INPUT_VBYTES = 68L
        private const val P2WPKH_SCRIPT_SIZE = 22
        /**
         * Set on every input; under BIP125 any sequence below 0xFFFFFFFE marks the transaction as
         * replaceable.
         */
        private const val RBF_SEQUENCE = 0xFFFF_FFFDL
        private const val CONNECT_TIMEOUT_MS = 12_000
        private const val READ_TIMEOUT_MS = 20_000
        private const val USER_AGENT = "GTAVIDualWallet-Bitcoin/1.1"
        private val SATOSHIS_PER_BTC = BigDecimal("100000000")
        private val USD_MICROS = BigDecimal("1000000")

        /**
         * For example, 1000 cents at 50000000000 micros per BTC is 10 / 50000 = 0.0002 BTC, or
         * 20000 sats; the 12-digit BTC quotient uses the same rounding mode as the final sats.
         */
        fun usdCentsToSats(
            usdCents: Long,
            usdMicrosPerBtc: Long,
            roundingMode: RoundingMode = RoundingMode.DOWN
        ): Long {
            require(usdCents > 0L)
            require(usdMicrosPerBtc > 0L)
            return BigDecimal.valueOf(usdCents, 2)
                .divide(BigDecimal.valueOf(usdMicrosPerBtc, 6), 12, roundingMode)
                .multiply(SATOSHIS_PER_BTC)
                .setScale(0, roundingMode)
                .longValueExact()
        }

        /**
         * Always rounds down to whole cents and returns 0 for any non-positive input. For example,
         * 20000 sats at 50000 dollars per BTC is 0.0002 × 50000 = 10 dollars, or 1000 cents.
         */
        fun satsToUsdCents(sats: Long, usdMicrosPerBtc: Long): Long {
            if (sats <= 0L || usdMicrosPerBtc <= 0L) return 0L
            return BigDecimal.valueOf(sats)
                .divide(SATOSHIS_PER_BTC)
                .multiply(BigDecimal.valueOf(usdMicrosPerBtc, 6))
                .movePointRight(2)
                .setScale(0, RoundingMode.DOWN)
                .longValueExact()
        }

        /**
         * Truncates to the given number of decimals and drops trailing zeros; for example, 150000
         * sats become "0.0015".
         */
        fun satsToBtcString(sats: Long, decimals: Int = 8): String =
            BigDecimal.valueOf(sats)
                .divide(SATOSHIS_PER_BTC, decimals, RoundingMode.DOWN)
                .stripTrailingZeros()
                .toPlainString()

        /**
         * Accepts only positive amounts with at most 8 decimals, so the conversion to sats is
         * always exact; for example, "0.001" becomes 100000.
         */
        fun btcTextToSats(raw: String): Long {
            val decimal = raw.trim().toBigDecimalOrNull()
                ?: error("Enter a valid BTC amount.")
            require(decimal > BigDecimal.ZERO) { "The export amount must be greater than zero." }
            require(decimal.scale() <= 8) { "Bitcoin supports at most 8 decimal places." }
            return decimal.multiply(SATOSHIS_PER_BTC)
                .setScale(0, RoundingMode.UNNECESSARY)
                .longValueExact()
        }

        /**
         * Converts an RPC BTC value to sats and returns null if the value is missing or not
         * numeric; a value with a fraction of a satoshi throws ArithmeticException.
         */
        private fun btcToSats(value: Any?): Long? {
            val decimal = value?.toString()?.toBigDecimalOrNull() ?: return null
            return decimal.multiply(SATOSHIS_PER_BTC)
                .setScale(0, RoundingMode.UNNECESSARY)
                .longValueExact()
        }

        /**
         * Checks only the shape of the text: even-length hex from 100 to 400000 characters.
         * Whether it decodes is checked later by Transaction.read.
         */
        fun isSignedTransaction(value: String?): Boolean {
            val text = value.orEmpty()
            return text.length in 100..400_000 &&
                text.length % 2 == 0 &&
                text.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
        }
    }
}
