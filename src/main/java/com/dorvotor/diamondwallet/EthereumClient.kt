/*
 * Talks to Ethereum mainnet through Alchemy's JSON-RPC and price endpoints, keyed by the API key,
 * to read balances, quote gas and ETH/USD prices, sign transactions, broadcast them and track
 * their status. Payments take two steps: a prepare method checks inputs and funds, reads the
 * pending nonce and signs two fee-market transactions with consecutive nonces, the payment first
 * and a service fee second, returning raw hex with precomputed hashes. A matching broadcast method
 * then submits them in that same order. Every network call passes through rpc and readResponse,
 * which turn HTTP or RPC errors into IllegalStateException. Companion helpers convert between wei,
 * ETH text and USD cents using a price held as USD micros per ETH.
 */
package com.dorvotor.diamondwallet

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.net.URL
import java.time.Instant
import java.util.Locale

import javax.net.ssl.HttpsURLConnection

import com.dorvotor.bishikiwallet.TransferStatus

import org.json.JSONArray
import org.json.JSONObject
import org.web3j.crypto.Credentials
import org.web3j.crypto.Hash
import org.web3j.crypto.RawTransaction
import org.web3j.crypto.TransactionEncoder
import org.web3j.utils.Numeric

/** Ethereum mainnet service-owned RPC client for the built-in ETH wallet path. */
class EthereumClient(private val apiKey: String) {
    /**
     * True when the key is non-blank; requireConfigured checks it before network calls, so an
     * unconfigured client throws IllegalStateException instead of sending a request.
     */
    val configured: Boolean get() = apiKey.isNotBlank()

    fun snapshot(address: String): EthereumSnapshot {
        requireConfigured()
        require(isEthereumAddress(address)) { "The wallet address is invalid." }
        // The balance is read at the latest block and the price comes from a second request; if
        // either call throws, no snapshot is built.
        return EthereumSnapshot(
            address,
            hexToBigInteger(rpc("eth_getBalance", JSONArray().put(address).put("latest")).getString("result")),
            fetchEthUsdPrice()
        )
    }

    fun balanceWei(address: String): BigInteger {
        requireConfigured()
        // The prepare methods use this to check funds against the latest block, while their nonce
        // comes from the pending state.
        return hexToBigInteger(rpc("eth_getBalance", JSONArray().put(address).put("latest")).getString("result"))
    }

    fun fetchEthUsdPrice(): EthPriceQuote {
        requireConfigured()
        val connection = (URL("https://api.g.alchemy.com/prices/v1/$apiKey/tokens/by-symbol?symbols=ETH")
            .openConnection() as HttpsURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", USER_AGENT)
        }
        // Only the first entry of data is used; an empty or missing array makes org.json throw.
        val data = JSONObject(readResponse(connection)).getJSONArray("data")
        val prices = data.getJSONObject(0).getJSONArray("prices")
        // The first price whose currency is usd in any letter case is taken; others are ignored.
        val usd = (0 until prices.length())
            .map { prices.getJSONObject(it) }
            .firstOrNull { it.optString("currency").equals("usd", true) }
            ?: error("Alchemy did not return an ETH/USD price.")
        // The decimal price becomes whole USD micros, rounding half up: 2500.123456789 gives
        // 2500123456.789 and then 2500123457, and longValueExact throws if the result does not fit
        // a Long.
        val usdMicros = BigDecimal(usd.getString("value"))
            .multiply(USD_MICROS)
            .setScale(0, RoundingMode.HALF_UP)
            .longValueExact()
        // lastUpdatedAt must be an ISO-8601 instant or Instant.parse throws.
        val updatedAt = Instant.parse(usd.getString("lastUpdatedAt")).toEpochMilli()
        // Runs after both fields parse, so a zero or negative price is rejected here.
        require(usdMicros > 0L) { "Alchemy returned an invalid ETH/USD price." }
        return EthPriceQuote(usdMicros, updatedAt)
    }

    fun gasQuote(transactionCount: Int): GasQuote {
        requireConfigured()
        // The count is stored in the quote; the two-transaction flows then require it to be 2.
        require(transactionCount in 1..2)
        val block = rpc("eth_getBlockByNumber", JSONArray().put("latest").put(false)).getJSONObject("result")
        val baseFee = hexToBigInteger(block.getString("baseFeePerGas"))
        // Any failure of the priority-fee call falls back to the default of 2 gwei.
        val suggestedPriority = runCatching {
            hexToBigInteger(rpc("eth_maxPriorityFeePerGas", JSONArray()).getString("result"))
        }.getOrDefault(DEFAULT_PRIORITY_FEE_WEI)
        // The tip is clamped to 0.1 through 10 gwei, so 0.05 gwei becomes 0.1 and 30 gwei becomes
        // 10.
        val priority = suggestedPriority
            .coerceAtLeast(MIN_PRIORITY_FEE_WEI)
            .coerceAtMost(MAX_PRIORITY_FEE_WEI)
        // The fee cap is twice the base fee plus the tip, leaving room for the base fee to rise
        // before inclusion: base 20 gwei and tip 1.5 gwei give 41.5 gwei.
        val maxFee = baseFee.multiply(BigInteger.TWO).add(priority)
        return GasQuote(baseFee, priority, maxFee, transactionCount)
    }

    fun prepareNfcPayment(
        credentials: Credentials,
        receiverAddress: String,
        paymentWei: BigInteger,
        serviceFeeWei: BigInteger,
        gasQuote: GasQuote
    ): PreparedNfcPayment {
        requireConfigured()
        // One quote prices both signed transactions, so it must have been made for two.
        require(gasQuote.transactionCount == 2)
        require(isEthereumAddress(receiverAddress)) { "The receiving Ethereum address is invalid." }
        require(paymentWei > BigInteger.ZERO) { "The payment amount must be greater than zero." }
        require(serviceFeeWei > BigInteger.ZERO) { "The service fee amount is invalid." }

        val senderAddress = credentials.address
        // The pending tag counts transactions sent but not yet mined, so new nonces follow them.
        val firstNonce = pendingNonce(senderAddress)
        // Payment, fee and the quote's maximum gas total must all be covered by the current
        // balance before anything is signed.
        val maximumCost = paymentWei.add(serviceFeeWei).add(gasQuote.maximumTotalWei)
        require(balanceWei(senderAddress) >= maximumCost) {
            "Insufficient ETH for the payment, service fee, and network gas."
        }
        // Both transactions use the fixed transfer gas limit and the same fee fields; the fee
        // takes the next nonce, so it cannot be mined before the payment.
        val paymentRaw = signedEtherTransaction(credentials, firstNonce, receiverAddress, paymentWei, gasQuote)
        val serviceRaw = signedEtherTransaction(
            credentials = credentials,
            nonce = firstNonce + BigInteger.ONE,
            receiverAddress = SERVICE_FEE_ADDRESS,
            amountWei = serviceFeeWei,
            gasQuote = gasQuote
        )
        // Nothing is sent here; each hash is Keccak-256 of the signed bytes, the same hash the
        // network assigns, so callers can store it and later broadcast or look it up.
        return PreparedNfcPayment(
            paymentRawTransaction = paymentRaw,
            paymentTxHash = Hash.sha3(paymentRaw),
            serviceRawTransaction = serviceRaw,
            serviceTxHash = Hash.sha3(serviceRaw)
        )
    }

    fun broadcastPreparedNfcPayment(prepared: PreparedNfcPayment): PaymentBroadcast {
        // Submission is strictly ordered: if the payment throws, the fee is never sent; if the fee
        // throws, the exception propagates after the payment was already accepted.
        val paymentHash = submitRawTransaction(
            prepared.paymentRawTransaction,
            prepared.paymentTxHash
        )
        val serviceFeeHash = submitRawTransaction(
            prepared.serviceRawTransaction,
            prepared.serviceTxHash
        )
        return PaymentBroadcast(paymentHash, serviceFeeHash)
    }

    fun walletConnectGasQuote(
        senderAddress: String,
        receiverAddress: String,
        valueWei: BigInteger,
        data: String
    ): WalletConnectGasQuote {
        requireConfigured()
        require(isEthereumAddress(senderAddress)) { "The sending Ethereum address is invalid." }
        require(isEthereumAddress(receiverAddress)) { "The receiving Ethereum address is invalid." }
        require(valueWei >= BigInteger.ZERO) { "The Ethereum value cannot be negative." }
        // Blank data becomes 0x, so a plain transfer can be estimated too.
        val normalizedData = normalizeTransactionData(data)
        val call = JSONObject()
            .put("from", senderAddress)
            .put("to", receiverAddress)
            .put("value", Numeric.encodeQuantity(valueWei))
            .put("data", normalizedData)
        // The node simulates the call from the sender; a revert comes back as an RPC error and rpc
        // throws.
        val estimated = hexToBigInteger(
            rpc("eth_estimateGas", JSONArray().put(call)).getString("result")
        )
        // Adds 20 percent with integer division, then floors at the transfer limit: an estimate of
        // 50000 becomes 60000.
        val bounded = estimated
            .multiply(BigInteger.valueOf(120L))
            .divide(BigInteger.valueOf(100L))
            .max(ETH_TRANSFER_GAS_LIMIT)
        // Calls needing more than 2,000,000 gas after the margin are refused.
        require(bounded <= MAX_WALLETCONNECT_GAS_LIMIT) {
            "The requested contract call exceeds the wallet gas limit."
        }
        // Fee fields come from a single-transaction quote; the bounded estimate supplies the gas
        // limit.
        val fees = gasQuote(1)
        return WalletConnectGasQuote(
            baseFeePerGas = fees.baseFeePerGas,
            priorityFeePerGas = fees.priorityFeePerGas,
            maxFeePerGas = fees.maxFeePerGas,
            requestedGasLimit = bounded
        )
    }

    fun prepareWalletConnectPayment(
        credentials: Credentials,
        receiverAddress: String,
        valueWei: BigInteger,
        data: String,
        serviceFeeWei: BigInteger,
        gasQuote: WalletConnectGasQuote
    ): PreparedWalletConnectPayment {
        requireConfigured()
        require(isEthereumAddress(receiverAddress)) { "The receiving Ethereum address is invalid." }
        // Compared case-insensitively, so checksummed and lowercase forms of the own address both
        // match.
        require(!receiverAddress.equals(credentials.address, true)) {
            "The receiving address is this wallet."
        }
        require(valueWei >= BigInteger.ZERO) { "The Ethereum value cannot be negative." }
        require(serviceFeeWei > BigInteger.ZERO) { "The disclosed service fee is invalid." }
        require(isEthereumAddress(SERVICE_FEE_ADDRESS)) { "The Ethereum service-fee address is invalid." }
        val normalizedData = normalizeTransactionData(data)
        // A request must move value or carry contract data; zero value with empty data is refused.
        require(valueWei > BigInteger.ZERO || normalizedData != "0x") {
            "The WalletConnect transaction has no value or contract data."
        }

        // Checked before the nonce is read, so an underfunded request makes no nonce lookup.
        val maximumCost = valueWei.add(serviceFeeWei).add(gasQuote.maximumTotalWei)
        require(balanceWei(credentials.address) >= maximumCost) {
            "Insufficient ETH for the request, disclosed service fee, and maximum network gas."
        }
        val nonce = pendingNonce(credentials.address)
        // The payment uses the estimated gas limit and the caller's data at the pending nonce.
        val paymentRaw = signedDynamicTransaction(
            credentials = credentials,
            nonce = nonce,
            gasLimit = gasQuote.requestedGasLimit,
            receiverAddress = receiverAddress,
            valueWei = valueWei,
            data = normalizedData,
            priorityFeePerGas = gasQuote.priorityFeePerGas,
            maxFeePerGas = gasQuote.maxFeePerGas
        )
        // The fee is a plain transfer with no data at the next nonce, sharing the payment's fee
        // fields.
        val feeRaw = signedDynamicTransaction(
            credentials = credentials,
            nonce = nonce + BigInteger.ONE,
            gasLimit = ETH_TRANSFER_GAS_LIMIT,
            receiverAddress = SERVICE_FEE_ADDRESS,
            valueWei = serviceFeeWei,
            data = "0x",
            priorityFeePerGas = gasQuote.priorityFeePerGas,
            maxFeePerGas = gasQuote.maxFeePerGas
        )
        return PreparedWalletConnectPayment(
            paymentRawTransaction = paymentRaw,
            paymentTxHash = Hash.sha3(paymentRaw),
            serviceRawTransaction = feeRaw,
            serviceTxHash = Hash.sha3(feeRaw)
        )
    }

    fun broadcastWalletConnectPayment(
        prepared: PreparedWalletConnectPayment
    ): PaymentBroadcast {
        // Same ordering as the NFC broadcast: the fee is only sent after the payment submission
        // returns.
        val paymentHash = submitRawTransaction(
            prepared.paymentRawTransaction,
            prepared.paymentTxHash
        )
        val serviceFeeHash = submitRawTransaction(
            prepared.serviceRawTransaction,
            prepared.serviceTxHash
        )
        return PaymentBroadcast(paymentHash, serviceFeeHash)
    }

    fun broadcastExport(
        credentials: Credentials,
        receiverAddress: String,
        amountWei: BigInteger,
        serviceFeeWei: BigInteger,
        gasQuote: GasQuote
    ): PaymentBroadcast {
        // Checks repeated from prepareNfcPayment, plus a refusal to export to the wallet's own
        // address.
        require(gasQuote.transactionCount == 2)
        require(isEthereumAddress(receiverAddress)) { "Enter a valid Ethereum mainnet address." }
        require(!receiverAddress.equals(credentials.address, true)) {
            "The export address is this wallet."
        }
        require(amountWei > BigInteger.ZERO) { "The export amount must be greater than zero." }
        require(serviceFeeWei > BigInteger.ZERO) { "The disclosed service fee is invalid." }
        val prepared = prepareNfcPayment(
            credentials = credentials,
            receiverAddress = receiverAddress,
            paymentWei = amountWei,
            serviceFeeWei = serviceFeeWei,
            gasQuote = gasQuote
        )
        // Signing and broadcasting happen back to back, so no prepared transactions are kept for a
        // later retry.
        return broadcastPreparedNfcPayment(prepared)
    }

    fun verifyPayment(
        transactionHash: String,
        expectedFrom: String,
        expectedTo: String,
        expectedValueWei: BigInteger
    ): Boolean {
        // Only CONFIRMED counts; pending and failed both give false.
        return transferStatus(
            transactionHash = transactionHash,
            expectedFrom = expectedFrom,
            expectedTo = expectedTo,
            expectedValueWei = expectedValueWei
        ) == TransferStatus.CONFIRMED
    }

    /** Confirms that the RPC transaction exactly matches one expected ETH transfer. */
    fun transferStatus(
        transactionHash: String,
        expectedFrom: String,
        expectedTo: String,
        expectedValueWei: BigInteger
    ): TransferStatus {
        // Malformed input is reported as FAILED without any network call.
        if (!isTransactionHash(transactionHash) || !isEthereumAddress(expectedFrom) ||
            !isEthereumAddress(expectedTo) || expectedValueWei <= BigInteger.ZERO
        ) {
            return TransferStatus.FAILED
        }
        // A hash the node does not know yet is PENDING rather than FAILED.
        val transaction = rpc("eth_getTransactionByHash", JSONArray().put(transactionHash))
            .optJSONObject("result") ?: return TransferStatus.PENDING
        val toMatches = transaction.optString("to").equals(expectedTo, true)
        val fromMatches = transaction.optString("from").equals(expectedFrom, true)
        // The value is compared exactly in wei; a missing value field reads as zero.
        val valueMatches = fromMatches && toMatches &&
            hexToBigInteger(transaction.optString("value", "0x0")) == expectedValueWei
        if (!toMatches || !fromMatches || !valueMatches) return TransferStatus.FAILED
        val receipt = rpc("eth_getTransactionReceipt", JSONArray().put(transactionHash))
            .optJSONObject("result") ?: return TransferStatus.PENDING
        // A receipt status of 0x1 means success and 0x0 means reverted; any other value stays
        // PENDING.
        return when (receipt.optString("status").lowercase(Locale.ROOT)) {
            "0x1" -> TransferStatus.CONFIRMED
            "0x0" -> TransferStatus.FAILED
            else -> TransferStatus.PENDING
        }
    }

    private fun pendingNonce(address: String): BigInteger {
        // Returns the count of transactions from the address including pending ones, which is the
        // next free nonce.
        return hexToBigInteger(rpc("eth_getTransactionCount", JSONArray().put(address).put("pending")).getString("result"))
    }

    private fun signedEtherTransaction(
        credentials: Credentials,
        nonce: BigInteger,
        receiverAddress: String,
        amountWei: BigInteger,
        gasQuote: GasQuote
    ): String {
        // A fee-market transfer with the fixed transfer gas limit and no data.
        val transaction = RawTransaction.createEtherTransaction(
            ETHEREUM_CHAIN_ID,
            nonce,
            ETH_TRANSFER_GAS_LIMIT,
            receiverAddress,
            amountWei,
            gasQuote.priorityFeePerGas,
            gasQuote.maxFeePerGas
        )
        return Numeric.toHexString(TransactionEncoder.signMessage(transaction, credentials))
    }

    private fun signedDynamicTransaction(
        credentials: Credentials,
        nonce: BigInteger,
        gasLimit: BigInteger,
        receiverAddress: String,
        valueWei: BigInteger,
        data: String,
        priorityFeePerGas: BigInteger,
        maxFeePerGas: BigInteger
    ): String {
        // Like signedEtherTransaction but with a caller-chosen gas limit and call data.
        val transaction = RawTransaction.createTransaction(
            ETHEREUM_CHAIN_ID,
            nonce,
            gasLimit,
            receiverAddress,
            valueWei,
            data,
            priorityFeePerGas,
            maxFeePerGas
        )
        return Numeric.toHexString(TransactionEncoder.signMessage(transaction, credentials))
    }

    private fun normalizeTransactionData(raw: String): String {
        // Surrounding whitespace is dropped and a blank string means no data.
        val normalized = raw.trim().ifBlank { "0x" }
        // Needs the 0x prefix, an even length so the hex forms whole bytes, and at most 32770
        // characters, which is the prefix plus 32768 hex digits or 16384 bytes.
        require(
            normalized.startsWith("0x") &&
                normalized.length <= MAX_TRANSACTION_DATA_CHARS &&
                normalized.length % 2 == 0
        ) { "The Ethereum contract data is invalid or too large." }
        // Every character after the prefix must be a hex digit in either case.
        require(
            normalized.drop(2).all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
        ) { "The Ethereum contract data is invalid." }
        return normalized
    }

    fun submitRawTransaction(rawTransaction: String, expectedHash: String): String {
        // Input is checked before any request, so a corrupted saved transaction never reaches the
        // node.
        require(isSignedTransaction(rawTransaction)) { "The saved signed transaction is invalid." }
        require(isTransactionHash(expectedHash)) { "The saved transaction hash is invalid." }
        // The stored hash must be the Keccak-256 of the raw bytes, which ties the broadcast to
        // what was prepared.
        require(Hash.sha3(rawTransaction).equals(expectedHash, true)) {
            "The saved signed transaction does not match its hash."
        }
        return try {
            val hash = rpc("eth_sendRawTransaction", JSONArray().put(rawTransaction))
                .optString("result")
                .takeIf { isTransactionHash(it) }
                ?: error("Ethereum did not accept the signed transaction.")
            // The node's returned hash must equal the precomputed one, ignoring case.
            require(hash.equals(expectedHash, true)) {
                "Ethereum returned an unexpected transaction hash."
            }
            hash
        } catch (error: Exception) {
            // On any failure, if the node already knows the hash, such as when an earlier attempt
            // reached it, the expected hash is returned, so resubmitting is harmless.
            if (transactionKnown(expectedHash)) expectedHash else throw error
        }
    }

    fun transactionKnown(transactionHash: String): Boolean {
        // Malformed hashes and any lookup error both give false rather than throwing.
        if (!isTransactionHash(transactionHash)) return false
        return runCatching {
            rpc("eth_getTransactionByHash", JSONArray().put(transactionHash))
                .optJSONObject("result") != null
        }.getOrDefault(false)
    }

    /** Reports the status of a transaction looked up by its hash. */
    fun transactionStatus(transactionHash: String): TransferStatus {
        if (!isTransactionHash(transactionHash)) return TransferStatus.FAILED
        val transaction = rpc("eth_getTransactionByHash", JSONArray().put(transactionHash))
            .optJSONObject("result") ?: return TransferStatus.PENDING
        // A returned hash that differs from the one asked for counts as FAILED; a missing hash
        // field is accepted.
        if (transaction.optString("hash").isNotBlank() &&
            !transaction.optString("hash").equals(transactionHash, true)
        ) return TransferStatus.FAILED
        // Unlike transferStatus, sender, receiver and value are not checked; only the receipt
        // decides.
        val receipt = rpc("eth_getTransactionReceipt", JSONArray().put(transactionHash))
            .optJSONObject("result") ?: return TransferStatus.PENDING
        return when (receipt.optString("status").lowercase(Locale.ROOT)) {
            "0x1" -> TransferStatus.CONFIRMED
            "0x0" -> TransferStatus.FAILED
            else -> TransferStatus.PENDING
        }
    }

    private fun rpc(method: String, params: JSONArray): JSONObject {
        requireConfigured()
        val request = JSONObject()
            .put("jsonrpc", "2.0")
            .put("id", System.nanoTime())
            .put("method", method)
            .put("params", params)
        val connection = (URL("https://eth-mainnet.g.alchemy.com/v2/$apiKey")
            .openConnection() as HttpsURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", USER_AGENT)
        }
        // The body must be written before readResponse reads the response code.
        connection.outputStream.use { it.write(request.toString().toByteArray(Charsets.UTF_8)) }
        val response = JSONObject(readResponse(connection))
        // JSON-RPC errors arrive with HTTP 200, so the error object is turned into an exception
        // here.
        response.optJSONObject("error")?.let {
            error(it.optString("message", "Ethereum RPC request failed."))
        }
        return response
    }

    private fun readResponse(connection: HttpsURLConnection): String {
        val code = connection.responseCode
        // Non-2xx responses are read from the error stream, which can be null and then yields
        // empty text.
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        // Each request opens a new connection and disconnects after reading.
        connection.disconnect()
        if (code !in 200..299) {
            // Uses the JSON error message when the body has one, otherwise a message with the HTTP
            // code.
            val message = runCatching { JSONObject(text).optJSONObject("error")?.optString("message") }
                .getOrNull()
            error(message?.takeIf { it.isNotBlank() } ?: "Ethereum service returned HTTP $code.")
        }
        return text
    }

    private fun requireConfigured() {
        // check throws IllegalStateException, unlike the require calls, which throw
        // IllegalArgumentException.
        check(configured) { "Alchemy API key is not configured in this build." }
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 12_000
        private const val READ_TIMEOUT_MS = 20_000
        /**
         * The prefix plus 32768 hex digits, checked in normalizeTransactionData.
         */
        private const val MAX_TRANSACTION_DATA_CHARS = 32_770
        private const val USER_AGENT = "GTAVIDualWallet-Ethereum/1.1"
        private val USD_MICROS = BigDecimal("1000000")
        /**
         * 2 gwei, used when the node gives no tip suggestion.
         */
        private val DEFAULT_PRIORITY_FEE_WEI = BigInteger("2000000000")
        /**
         * Priority fee bounds of 0.1 gwei and 10 gwei.
         */
        private val MIN_PRIORITY_FEE_WEI = BigInteger("100000000")
        private val MAX_PRIORITY_FEE_WEI = BigInteger("10000000000")
        /**
         * Upper bound on the margin-adjusted gas estimate for WalletConnect calls.
         */
        private val MAX_WALLETCONNECT_GAS_LIMIT = BigInteger("2000000")

        /**
         * Null or empty gives false; needs 0x, 4 to 4096 characters of even length and hex digits
         * in either case.
         */
        fun isSignedTransaction(value: String?): Boolean =
            value.orEmpty().let {
                it.startsWith("0x") && it.length in 4..4096 && it.length % 2 == 0 &&
                    it.drop(2).all { character -> character in '0'..'9' || character in 'a'..'f' || character in 'A'..'F' }
            }

        fun usdCentsToWei(usdCents: Long, usdMicrosPerEth: Long): BigInteger {
            require(usdCents > 0L)
            require(usdMicrosPerEth > 0L)
            // Cents become a scale-2 decimal, so 1000 cents becomes 10.00 USD.
            return usdAmountToWei(BigDecimal.valueOf(usdCents, 2), usdMicrosPerEth)
        }

        fun usdAmountToWei(usd: BigDecimal, usdMicrosPerEth: Long): BigInteger {
            require(usd > BigDecimal.ZERO)
            require(usdMicrosPerEth > 0L)
            // Divides USD by the price in USD, keeping 18 decimals and truncating: 10.00 at
            // 2500000000 micros is 0.004 ETH, which becomes 4000000000000000 wei.
            return usd.divide(BigDecimal.valueOf(usdMicrosPerEth, 6), 18, RoundingMode.DOWN)
                .movePointRight(18)
                .setScale(0, RoundingMode.DOWN)
                .toBigIntegerExact()
        }

        fun weiToUsdCents(wei: BigInteger, usdMicrosPerEth: Long): Long {
            // Non-positive amounts or prices give zero instead of throwing.
            if (wei <= BigInteger.ZERO || usdMicrosPerEth <= 0L) return 0L
            // Wei to ETH, times the price, to cents, truncated: 4000000000000000 wei at 2500000000
            // micros gives 1000 cents.
            return BigDecimal(wei)
                .movePointLeft(18)
                .multiply(BigDecimal.valueOf(usdMicrosPerEth, 6))
                .movePointRight(2)
                .setScale(0, RoundingMode.DOWN)
                .longValueExact()
        }

        /**
         * Truncates to the given decimals and drops trailing zeros: 1234567890123456789 wei gives
         * 1.234567 and zero gives 0.
         */
        fun weiToEthString(wei: BigInteger, decimals: Int = 6): String =
            BigDecimal(wei).movePointLeft(18).setScale(decimals, RoundingMode.DOWN)
                .stripTrailingZeros().toPlainString()

        /**
         * A blank value is read as zero; other text must be 0x-prefixed hex for Numeric to parse.
         */
        private fun hexToBigInteger(value: String): BigInteger =
            Numeric.toBigInt(value.ifBlank { "0x0" })
    }
}
