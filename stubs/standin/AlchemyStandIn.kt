// Stand-in for the Alchemy node / prices APIs and the station API: a local HTTPS server with an in-memory ledger; not part of the app.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets.UTF_8
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.Properties
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.math.sin
import org.bitcoinj.base.AddressParser
import org.bitcoinj.base.BitcoinNetwork
import org.bitcoinj.base.Coin
import org.bitcoinj.base.Sha256Hash
import org.bitcoinj.base.internal.ByteUtils
import org.bitcoinj.core.Transaction
import org.bitcoinj.core.TransactionInput
import org.bitcoinj.script.Script
import org.json.JSONArray
import org.json.JSONObject
import org.web3j.crypto.Hash
import org.web3j.crypto.SignedRawTransaction
import org.web3j.crypto.TransactionDecoder
import org.web3j.crypto.transaction.type.Transaction1559
import org.web3j.crypto.transaction.type.Transaction2930
import org.web3j.utils.Numeric

class AlchemyStandIn(private val settings: Properties = loadSettings()) {

    private class RpcError(val code: Int, message: String) : Exception(message)

    data class EthTransfer(
        val hash: String,
        val from: String,
        val to: String,
        val valueWei: BigInteger,
        val nonce: BigInteger,
        val gasLimit: BigInteger,
        val maxFeePerGas: BigInteger,
        val maxPriorityFeePerGas: BigInteger,
        val data: String,
        val type: Int,
        val gasUsed: BigInteger,
        val blockNumber: Long? = null,
        val effectiveGasPrice: BigInteger? = null
    )

    private class BtcOut(val address: String?, val sats: Long, val script: ByteArray)
    private class BtcIn(val txid: String?, val vout: Long, val address: String?, val sats: Long)
    private class BtcTx(val txid: String, val wtxid: String, val raw: ByteArray, val vsize: Int,
                        val inputs: List<BtcIn>, val outputs: List<BtcOut>) {
        var height = -1
        var blockTime = 0L
    }

    private fun setting(key: String, default: String): String =
        (System.getProperty("standin.$key") ?: settings.getProperty(key))?.trim()?.takeIf { it.isNotEmpty() } ?: default

    val apiKey: String = setting("apiKey", "standin-key")
    val bindAddress: String = setting("host", "127.0.0.1")
    val port: Int = setting("port", "443").toInt()
    @Volatile var stationUp: Boolean = setting("stationUp", "true").toBoolean()
    @Volatile var btcUsd: BigDecimal = BigDecimal(setting("btcUsd", "65000.00"))
    @Volatile var ethUsd: BigDecimal = BigDecimal(setting("ethUsd", "3200.00"))
    @Volatile var btcFeeRateSatPerVByte: Long = setting("btcFeeRateSatPerVByte", "5").toLong()
    @Volatile var ethBaseFeeWei: BigInteger = gwei(setting("ethBaseFeeGwei", "20"))
    @Volatile var ethPriorityFeeWei: BigInteger = gwei(setting("ethPriorityFeeGwei", "2"))

    private val lock = Any()
    private val random = SecureRandom()
    private val btcTxs = LinkedHashMap<String, BtcTx>()
    private val spentBy = HashMap<String, String>()
    private var btcHeight = setting("btcStartHeight", "840000").toInt()
    private val ethTxs = LinkedHashMap<String, EthTransfer>()
    private val ethBalances = HashMap<String, BigInteger>()
    private val ethNonces = HashMap<String, BigInteger>()
    private var ethHeight = setting("ethStartHeight", "20000000").toLong()
    private val ethBlockTimes = HashMap<Long, Long>()
    private val ethBlockTxs = HashMap<Long, List<String>>()

    private val stationBase = setting("station.baseUrl", "https://station.example").trimEnd('/')
    private val sampleRate = setting("station.sampleRate", "44100").toInt()
    private val channels = setting("station.channels", "2").toInt()
    private val trackId = setting("station.trackId", "standin-tone")
    private val trackMs = (setting("station.trackSeconds", "5").toDouble() * 1000).toLong()
    private val wav: ByteArray by lazy { toneWav(setting("station.toneHz", "440").toDouble()) }
    private val segmentFrames = (setting("station.hlsSegmentSeconds", "4").toDouble() * sampleRate / 1024).roundToInt().coerceAtLeast(1)
    private val segmentCount = setting("station.hlsSegments", "3").toInt().coerceAtLeast(1)

    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null
    private var miner: ScheduledExecutorService? = null

    init {
        val funded = setting("fundBitcoin", "").split(',').filter { it.contains(':') }.onEach {
            fundBitcoin(it.substringBefore(':').trim(), it.substringAfter(':').trim().toLong())
        } + setting("fundEthereum", "").split(',').filter { it.contains(':') }.onEach {
            fundEthereum(it.substringBefore(':').trim(), BigInteger(it.substringAfter(':').trim()))
        }
        if (funded.isNotEmpty()) mineBlock()
    }

    fun start(): AlchemyStandIn = synchronized(this) {
        if (server != null) return this
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "standin-http").apply { isDaemon = true } }
        val https = HttpsServer.create(InetSocketAddress(bindAddress, port), 64)
        https.httpsConfigurator = HttpsConfigurator(sslContext())
        https.createContext("/") { exchange -> handle(exchange) }
        https.executor = pool
        https.start()
        server = https
        executor = pool
        val autoMine = setting("autoMineSeconds", "0").toLong()
        if (autoMine > 0) {
            miner = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "standin-miner").apply { isDaemon = true } }
                .apply { scheduleAtFixedRate({ mineBlock() }, autoMine, autoMine, TimeUnit.SECONDS) }
        }
        return this
    }

    fun stop() = synchronized(this) {
        miner?.shutdownNow()
        server?.stop(0)
        executor?.shutdownNow()
        miner = null
        server = null
        executor = null
    }

    val boundPort: Int get() = server?.address?.port ?: port

    fun fundBitcoin(address: String, sats: Long): String = synchronized(lock) {
        require(sats > 0) { "The amount must be positive." }
        val tx = Transaction()
        tx.addInput(TransactionInput.coinbaseInput(tx, ByteArray(16).also(random::nextBytes)))
        tx.addOutput(Coin.ofSat(sats), AddressParser.getDefault(BitcoinNetwork.MAINNET).parseAddress(address.trim()))
        val raw = tx.serialize()
        val entry = BtcTx(tx.txId.toString(), tx.wTxId.toString(), raw, tx.vsize, listOf(BtcIn(null, 0, null, 0)), outputsOf(tx))
        btcTxs[entry.txid] = entry
        entry.txid
    }

    fun fundEthereum(address: String, wei: BigInteger): Unit = synchronized(lock) {
        require(wei.signum() > 0) { "The amount must be positive." }
        val key = ethAddress(address)
        ethBalances[key] = (ethBalances[key] ?: BigInteger.ZERO) + wei
    }

    /**
     * Each call adds one block to both chains at once and confirms every pending transaction of
     * each, with no block size or gas limit; on Bitcoin and Ethereum, blocks come independently
     * and hold only what fits.
     */
    fun mineBlock(): Int = synchronized(lock) {
        btcHeight++
        ethHeight++
        val now = Instant.now().epochSecond
        btcTxs.values.filter { it.height < 0 }.forEach { it.height = btcHeight; it.blockTime = now }
        val mined = ethTxs.values.filter { it.blockNumber == null }.map { tx ->
            val price = tx.maxFeePerGas.min(ethBaseFeeWei + tx.maxPriorityFeePerGas)
            val cost = tx.valueWei + tx.gasUsed * price
            ethBalances[tx.from] = (ethBalances[tx.from] ?: BigInteger.ZERO) - cost
            ethBalances[tx.to] = (ethBalances[tx.to] ?: BigInteger.ZERO) + tx.valueWei
            ethNonces[tx.from] = (ethNonces[tx.from] ?: BigInteger.ZERO) + BigInteger.ONE
            ethTxs[tx.hash] = tx.copy(blockNumber = ethHeight, effectiveGasPrice = price)
            tx.hash
        }
        ethBlockTimes[ethHeight] = now
        ethBlockTxs[ethHeight] = mined
        btcHeight
    }

    val bitcoinTipHeight: Int get() = synchronized(lock) { btcHeight }

    fun bitcoinOutputs(txid: String): List<Pair<String, Long>> = synchronized(lock) {
        btcTxs[txid.lowercase(Locale.ROOT)]?.outputs?.map { (it.address ?: "") to it.sats } ?: emptyList()
    }

    fun bitcoinConfirmations(txid: String): Int = synchronized(lock) {
        btcTxs[txid.lowercase(Locale.ROOT)]?.let { confirmations(it) } ?: -1
    }

    fun bitcoinTransactionIds(): List<String> = synchronized(lock) { btcTxs.keys.toList() }

    fun bitcoinBalance(address: String, confirmedOnly: Boolean = true): Long = synchronized(lock) {
        utxos(address, confirmedOnly).sumOf { it.third.sats }
    }

    fun ethTransactions(): List<EthTransfer> = synchronized(lock) { ethTxs.values.toList() }

    fun ethereumBalance(address: String): BigInteger = synchronized(lock) { ethBalances[ethAddress(address)] ?: BigInteger.ZERO }

    private fun handle(exchange: HttpExchange) {
        try {
            val host = (exchange.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase(Locale.ROOT)
            val path = exchange.requestURI.rawPath ?: "/"
            val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
                .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
            val body = exchange.requestBody.readBytes().toString(UTF_8)
            when {
                path.startsWith("/standin/") -> admin(exchange, path.removePrefix("/standin/"), query)
                host == "station.example" || host == stationHost() -> station(exchange, path)
                host == "api.g.alchemy.com" -> prices(exchange, path, query)
                host == "bitcoin-mainnet.g.alchemy.com" -> bitcoin(exchange, path, query, body)
                host == "eth-mainnet.g.alchemy.com" -> ethereum(exchange, path, body)
                else -> sendJson(exchange, 404, errorBody("Unknown host: $host"))
            }
        } catch (error: Exception) {
            runCatching { sendJson(exchange, 500, errorBody(error.message ?: error.toString())) }
        } finally {
            exchange.close()
        }
    }

    private fun stationHost() = stationBase.substringAfter("://").substringBefore('/').substringBefore(':').lowercase(Locale.ROOT)

    private fun errorBody(message: String) = JSONObject().put("error", JSONObject().put("message", message)).toString()

    private fun authorized(exchange: HttpExchange, key: String?): Boolean {
        if (key == apiKey) return true
        sendJson(exchange, 401, errorBody("Must be authenticated!"))
        return false
    }

    private fun prices(exchange: HttpExchange, path: String, query: Map<String, String>) {
        val parts = path.trim('/').split('/')
        if (parts.size != 5 || parts[0] != "prices" || parts[1] != "v1" || parts[3] != "tokens" || parts[4] != "by-symbol") {
            return sendJson(exchange, 404, errorBody("Not found"))
        }
        if (!authorized(exchange, parts[2])) return
        val now = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()
        val data = JSONArray()
        (query["symbols"] ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { symbol ->
            val price = when (symbol.uppercase(Locale.ROOT)) { "BTC" -> btcUsd; "ETH" -> ethUsd; else -> null }
            val prices = JSONArray()
            price?.let { prices.put(JSONObject().put("currency", "usd").put("value", it.toPlainString()).put("lastUpdatedAt", now)) }
            data.put(JSONObject().put("symbol", symbol).put("prices", prices)
                .put("error", if (price == null) JSONObject().put("message", "Token not found") else JSONObject.NULL))
        }
        sendJson(exchange, 200, JSONObject().put("data", data).toString())
    }

    private fun bitcoin(exchange: HttpExchange, path: String, query: Map<String, String>, body: String) {
        val parts = path.trim('/').split('/').map(::decode)
        if (parts.size < 2 || parts[0] != "v2") return sendJson(exchange, 404, errorBody("Not found"))
        if (!authorized(exchange, parts[1])) return
        val rest = parts.drop(2)
        when {
            rest.isEmpty() && exchange.requestMethod == "POST" -> sendJson(exchange, 200, jsonRpc(body, true, ::bitcoinRpc))
            rest.size == 4 && rest[0] == "api" && rest[1] == "v2" && rest[2] == "utxo" -> {
                val address = canonicalBtc(rest[3]) ?: return sendJson(exchange, 400, JSONObject().put("error", "Invalid address").toString())
                val list = JSONArray()
                synchronized(lock) {
                    utxos(address, query["confirmed"] == "true").forEach { (tx, n, out) ->
                        list.put(JSONObject().put("txid", tx.txid).put("vout", n).put("value", out.sats.toString())
                            .put("height", if (tx.height < 0) 0 else tx.height).put("confirmations", confirmations(tx)))
                    }
                }
                sendJson(exchange, 200, list.toString())
            }
            rest.size == 4 && rest[0] == "api" && rest[1] == "v2" && rest[2] == "address" -> {
                val address = canonicalBtc(rest[3]) ?: return sendJson(exchange, 400, JSONObject().put("error", "Invalid address").toString())
                sendJson(exchange, 200, addressInfo(address, query))
            }
            rest.size == 4 && rest[0] == "api" && rest[1] == "v2" && rest[2] == "tx" -> {
                val tx = synchronized(lock) { btcTxs[rest[3].lowercase(Locale.ROOT)]?.let { blockbookTx(it) } }
                if (tx == null) sendJson(exchange, 400, JSONObject().put("error", "Transaction not found").toString())
                else sendJson(exchange, 200, tx.toString())
            }
            else -> sendJson(exchange, 404, errorBody("Not found"))
        }
    }

    private fun ethereum(exchange: HttpExchange, path: String, body: String) {
        val parts = path.trim('/').split('/')
        if (parts.size != 2 || parts[0] != "v2" || exchange.requestMethod != "POST") return sendJson(exchange, 404, errorBody("Not found"))
        if (!authorized(exchange, parts[1])) return
        sendJson(exchange, 200, jsonRpc(body, false, ::ethereumRpc))
    }

    private fun jsonRpc(body: String, bitcoinStyle: Boolean, call: (String, JSONArray) -> Any?): String {
        fun one(request: JSONObject): JSONObject {
            val reply = JSONObject().put("jsonrpc", "2.0").put("id", request.opt("id") ?: JSONObject.NULL)
            val failure = try {
                reply.put("result", call(request.optString("method"), request.optJSONArray("params") ?: JSONArray()) ?: JSONObject.NULL)
                null
            } catch (error: RpcError) {
                error
            } catch (error: Exception) {
                RpcError(if (bitcoinStyle) -8 else -32602, "Invalid params: ${error.message ?: error}")
            }
            if (failure != null) {
                if (bitcoinStyle) reply.put("result", JSONObject.NULL)
                reply.put("error", JSONObject().put("code", failure.code).put("message", failure.message))
            } else if (bitcoinStyle) {
                reply.put("error", JSONObject.NULL)
            }
            return reply
        }
        val text = body.trim()
        return try {
            if (text.startsWith("[")) {
                val batch = JSONArray(text)
                JSONArray().also { out -> for (i in 0 until batch.length()) out.put(one(batch.getJSONObject(i))) }.toString()
            } else {
                one(JSONObject(text)).toString()
            }
        } catch (error: Exception) {
            JSONObject().put("jsonrpc", "2.0").put("id", JSONObject.NULL)
                .put("error", JSONObject().put("code", -32700).put("message", "Parse error")).toString()
        }
    }

    /**
     * estimatesmartfee returns the one configured rate whatever the target (5 sat/vB gives
     * 0.00005000 BTC/kvB) and echoes the target back, whereas Bitcoin Core's estimate depends on
     * the target and on recent blocks; only these five methods exist here, and any other answers
     * -32601.
     */
    private fun bitcoinRpc(method: String, params: JSONArray): Any? = when (method) {
        "estimatesmartfee" -> JSONObject()
            .put("feerate", BigDecimal.valueOf(btcFeeRateSatPerVByte * 1000, 8))
            .put("blocks", params.optInt(0, 2).coerceAtLeast(1))
        "getblockcount" -> synchronized(lock) { btcHeight }
        "gettxout" -> synchronized(lock) {
            val tx = btcTxs[params.getString(0).lowercase(Locale.ROOT)]
            val n = params.getLong(1)
            val out = tx?.outputs?.getOrNull(n.toInt())
            val includeMempool = params.optBoolean(2, true)
            // coinbase is always false here, even for outputs of fundBitcoin's coinbase
            // transactions, which Bitcoin Core reports as true; also, any recorded spend hides an
            // output even with include_mempool false, where Core would ignore spends still in the
            // mempool.
            if (tx == null || out == null || spentBy.containsKey("${tx.txid}:$n") || (tx.height < 0 && !includeMempool)) null
            else JSONObject().put("bestblock", btcBlockHash(btcHeight)).put("confirmations", confirmations(tx))
                .put("value", btc(out.sats)).put("scriptPubKey", scriptJson(out)).put("coinbase", false)
        }
        "getrawtransaction" -> synchronized(lock) {
            val tx = btcTxs[params.getString(0).lowercase(Locale.ROOT)]
                ?: throw RpcError(-5, "No such mempool or blockchain transaction. Use gettransaction for wallet transactions.")
            val verbose = params.opt(1).let { it == true || (it is Number && it.toInt() != 0) }
            if (!verbose) ByteUtils.formatHex(tx.raw) else rawTxJson(tx)
        }
        "sendrawtransaction" -> sendBitcoin(params.getString(0).trim())
        else -> throw RpcError(-32601, "Method not found")
    }

    private fun sendBitcoin(hex: String): String = synchronized(lock) {
        val bytes = runCatching { ByteUtils.parseHex(hex) }.getOrNull() ?: throw RpcError(-22, "TX decode failed")
        val tx = runCatching { Transaction.read(ByteBuffer.wrap(bytes)) }.getOrNull() ?: throw RpcError(-22, "TX decode failed")
        val txid = tx.txId.toString()
        btcTxs[txid]?.let { throw RpcError(-27, if (it.height < 0) "txn-already-in-mempool" else "Transaction already in block chain") }
        if (tx.isCoinBase) throw RpcError(-26, "coinbase")
        // Only consensus rules, input scripts, input and output totals and the 1 sat/vB fee floor
        // are checked; Bitcoin Core also applies its standardness policy, such as dust outputs and
        // non-standard scripts, before accepting a transaction.
        try {
            Transaction.verify(BitcoinNetwork.MAINNET, tx)
        } catch (error: Exception) {
            throw RpcError(-26, "bad-txns: ${error.message}")
        }
        val inputs = tx.inputs.mapIndexed { index, input ->
            val outpoint = input.outpoint
            val prevId = outpoint.hash().toString()
            val prev = btcTxs[prevId]?.outputs?.getOrNull(outpoint.index().toInt())
            // Outputs of fundBitcoin's coinbase transactions can be spent at once here, even
            // unconfirmed, while Bitcoin Core refuses to spend a coinbase output before it has 100
            // confirmations.
            if (prev == null || spentBy.containsKey("$prevId:${outpoint.index()}")) {
                throw RpcError(-25, "bad-txns-inputs-missingorspent")
            }
            try {
                input.scriptSig.correctlySpends(tx, index, input.witness, Coin.ofSat(prev.sats), Script.parse(prev.script), Script.ALL_VERIFY_FLAGS)
            } catch (error: Exception) {
                throw RpcError(-26, "mandatory-script-verify-flag-failed (${error.message})")
            }
            BtcIn(prevId, outpoint.index(), prev.address, prev.sats)
        }
        val inTotal = inputs.sumOf { it.sats }
        val outTotal = tx.outputs.sumOf { it.value.toSat() }
        if (inTotal < outTotal) throw RpcError(-26, "bad-txns-in-belowout, value in ($inTotal) < value out ($outTotal)")
        if (inTotal - outTotal < tx.vsize) throw RpcError(-26, "min relay fee not met, ${inTotal - outTotal} < ${tx.vsize}")
        inputs.forEach { spentBy["${it.txid}:${it.vout}"] = txid }
        btcTxs[txid] = BtcTx(txid, tx.wTxId.toString(), bytes, tx.vsize, inputs, outputsOf(tx))
        txid
    }

    private fun outputsOf(tx: Transaction) = tx.outputs.map { out ->
        val script = out.scriptBytes
        BtcOut(runCatching { Script.parse(script).getToAddress(BitcoinNetwork.MAINNET, true).toString() }.getOrNull(), out.value.toSat(), script)
    }

    private fun confirmations(tx: BtcTx) = if (tx.height < 0) 0 else btcHeight - tx.height + 1

    private fun canonicalBtc(address: String): String? =
        runCatching { AddressParser.getDefault(BitcoinNetwork.MAINNET).parseAddress(address.trim()).toString() }.getOrNull()

    private fun utxos(address: String, confirmedOnly: Boolean): List<Triple<BtcTx, Int, BtcOut>> {
        val canonical = canonicalBtc(address) ?: return emptyList()
        return btcTxs.values.filter { !confirmedOnly || it.height >= 0 }.flatMap { tx ->
            tx.outputs.withIndex().filter { (n, out) -> out.address == canonical && !spentBy.containsKey("${tx.txid}:$n") }
                .map { (n, out) -> Triple(tx, n, out) }
        }
    }

    private fun btc(sats: Long) = BigDecimal.valueOf(sats, 8)

    /**
     * Block hashes here are SHA-256 of a height label rather than of any block header, so they
     * match no real block and no block can be fetched by them.
     */
    private fun btcBlockHash(height: Int) = Sha256Hash.of("standin-btc-block-$height".toByteArray()).toString()

    /**
     * Types here are only witness_v0_keyhash, standard or nonstandard, and any bc1q address counts
     * as witness_v0_keyhash; Bitcoin Core names each template (pubkeyhash, scripthash,
     * witness_v0_scripthash, witness_v1_taproot and others) and has no standard type.
     */
    private fun scriptJson(out: BtcOut) = JSONObject().put("hex", ByteUtils.formatHex(out.script)).also { json ->
        out.address?.let { json.put("address", it).put("type", if (it.startsWith("bc1q")) "witness_v0_keyhash" else "standard") }
            ?: json.put("type", "nonstandard")
    }

    private fun rawTxJson(tx: BtcTx): JSONObject {
        val vin = JSONArray()
        tx.inputs.forEach { input ->
            vin.put(if (input.txid == null) JSONObject().put("coinbase", tx.txid.take(16)).put("sequence", 0xffffffffL)
                    else JSONObject().put("txid", input.txid).put("vout", input.vout))
        }
        val vout = JSONArray()
        tx.outputs.forEachIndexed { n, out -> vout.put(JSONObject().put("value", btc(out.sats)).put("n", n).put("scriptPubKey", scriptJson(out))) }
        // The verbose reply has no version, locktime or weight, and inputs other than the coinbase
        // carry no scriptSig, witness or sequence; Bitcoin Core includes all of these.
        val json = JSONObject().put("txid", tx.txid).put("hash", tx.wtxid).put("hex", ByteUtils.formatHex(tx.raw))
            .put("size", tx.raw.size).put("vsize", tx.vsize).put("vin", vin).put("vout", vout).put("confirmations", confirmations(tx))
        if (tx.height >= 0) json.put("blockhash", btcBlockHash(tx.height)).put("blocktime", tx.blockTime).put("time", tx.blockTime)
        return json
    }

    private fun blockbookTx(tx: BtcTx): JSONObject {
        val vin = JSONArray()
        tx.inputs.forEachIndexed { n, input ->
            vin.put(JSONObject().put("n", n).put("txid", input.txid ?: "").put("vout", input.vout)
                .put("addresses", JSONArray().apply { input.address?.let { put(it) } }).put("isAddress", input.address != null)
                .put("value", input.sats.toString()))
        }
        val vout = JSONArray()
        tx.outputs.forEachIndexed { n, out ->
            vout.put(JSONObject().put("value", out.sats.toString()).put("n", n).put("hex", ByteUtils.formatHex(out.script))
                .put("addresses", JSONArray().apply { out.address?.let { put(it) } }).put("isAddress", out.address != null)
                .put("spent", spentBy.containsKey("${tx.txid}:$n")))
        }
        val outTotal = tx.outputs.sumOf { it.sats }
        val inTotal = tx.inputs.sumOf { it.sats }
        // version is always 2 here, whereas Blockbook reports the version written in the
        // transaction.
        return JSONObject().put("txid", tx.txid).put("version", 2).put("vin", vin).put("vout", vout)
            .put("blockHash", if (tx.height < 0) JSONObject.NULL else btcBlockHash(tx.height))
            .put("blockHeight", tx.height).put("confirmations", confirmations(tx)).put("blockTime", tx.blockTime)
            .put("value", outTotal.toString()).put("valueIn", inTotal.toString())
            .put("fees", (if (tx.inputs.any { it.txid == null }) 0 else inTotal - outTotal).toString())
            .put("hex", ByteUtils.formatHex(tx.raw))
    }

    private fun addressInfo(address: String, query: Map<String, String>): String = synchronized(lock) {
        val touching = btcTxs.values.filter { tx -> tx.inputs.any { it.address == address } || tx.outputs.any { it.address == address } }
            .reversed().sortedByDescending { if (it.height < 0) Int.MAX_VALUE else it.height }
        val received = touching.sumOf { tx -> tx.outputs.filter { it.address == address }.sumOf { it.sats } }
        val sent = touching.sumOf { tx -> tx.inputs.filter { it.address == address }.sumOf { it.sats } }
        val confirmed = utxos(address, true).sumOf { it.third.sats }
        val pageSize = (query["pageSize"]?.toIntOrNull() ?: 1000).coerceIn(1, 1000)
        val pages = ((touching.size + pageSize - 1) / pageSize).coerceAtLeast(1)
        val page = (query["page"]?.toIntOrNull() ?: 1).coerceIn(1, pages)
        val json = JSONObject().put("page", page).put("totalPages", pages).put("itemsOnPage", pageSize).put("address", address)
            .put("balance", confirmed.toString()).put("totalReceived", received.toString()).put("totalSent", sent.toString())
            .put("unconfirmedBalance", (utxos(address, false).sumOf { it.third.sats } - confirmed).toString())
            .put("unconfirmedTxs", touching.count { it.height < 0 }).put("txs", touching.size)
        val slice = touching.drop((page - 1) * pageSize).take(pageSize)
        if (query["details"] == "txs") json.put("transactions", JSONArray().apply { slice.forEach { put(blockbookTx(it)) } })
        else json.put("txids", JSONArray().apply { slice.forEach { put(it.txid) } })
        json.toString()
    }

    private fun ethereumRpc(method: String, params: JSONArray): Any? = when (method) {
        "eth_chainId" -> "0x1"
        "net_version" -> "1"
        "eth_blockNumber" -> synchronized(lock) { Numeric.encodeQuantity(BigInteger.valueOf(ethHeight)) }
        "eth_gasPrice" -> Numeric.encodeQuantity(ethBaseFeeWei + ethPriorityFeeWei)
        "eth_maxPriorityFeePerGas" -> Numeric.encodeQuantity(ethPriorityFeeWei)
        "eth_getBalance" -> synchronized(lock) { Numeric.encodeQuantity(ethBalances[ethAddress(params.getString(0))] ?: BigInteger.ZERO) }
        "eth_getTransactionCount" -> synchronized(lock) {
            Numeric.encodeQuantity(nonceOf(ethAddress(params.getString(0)), params.optString(1, "latest") == "pending"))
        }
        "eth_getBlockByNumber" -> synchronized(lock) {
            val tag = params.optString(0, "latest")
            // safe and finalized resolve to the latest block, and the second parameter is ignored,
            // so transactions are always listed by hash; on Ethereum those tags lag behind the
            // head, and true asks for full transaction objects.
            val number = when (tag) { "latest", "pending", "safe", "finalized" -> ethHeight; "earliest" -> 0L; else -> Numeric.toBigInt(tag).toLong() }
            if (number > ethHeight || number < 0) null else ethBlock(number)
        }
        "eth_estimateGas" -> synchronized(lock) {
            val call = params.getJSONObject(0)
            val value = Numeric.toBigInt(call.optString("value", "0x0").ifBlank { "0x0" })
            val from = call.optString("from").takeIf { it.isNotBlank() }?.let(::ethAddress)
            if (from != null && (ethBalances[from] ?: BigInteger.ZERO) < value) throw RpcError(-32000, "insufficient funds for transfer")
            Numeric.encodeQuantity(intrinsicGas(call.optString("data", call.optString("input", "0x"))))
        }
        "eth_sendRawTransaction" -> sendEthereum(params.getString(0).trim())
        "eth_getTransactionByHash" -> synchronized(lock) { ethTxs[params.getString(0).lowercase(Locale.ROOT)]?.let(::ethTxJson) }
        "eth_getTransactionReceipt" -> synchronized(lock) {
            ethTxs[params.getString(0).lowercase(Locale.ROOT)]?.takeIf { it.blockNumber != null }?.let { tx ->
                JSONObject().put("transactionHash", tx.hash).put("status", "0x1").put("blockNumber", hex(tx.blockNumber!!))
                    .put("blockHash", ethBlockHash(tx.blockNumber)).put("transactionIndex", hex(ethBlockTxs[tx.blockNumber]!!.indexOf(tx.hash).toLong()))
                    .put("from", tx.from).put("to", tx.to).put("gasUsed", Numeric.encodeQuantity(tx.gasUsed))
                    .put("cumulativeGasUsed", Numeric.encodeQuantity(tx.gasUsed))
                    .put("effectiveGasPrice", Numeric.encodeQuantity(tx.effectiveGasPrice!!)).put("logs", JSONArray())
                    .put("logsBloom", "0x" + "0".repeat(512)).put("contractAddress", JSONObject.NULL).put("type", hex(tx.type.toLong()))
            }
        }
        else -> throw RpcError(-32601, "the method $method does not exist/is not available")
    }

    private fun sendEthereum(input: String): String = synchronized(lock) {
        val raw = if (input.startsWith("0x")) input.lowercase(Locale.ROOT) else "0x" + input.lowercase(Locale.ROOT)
        val decoded = runCatching { TransactionDecoder.decode(raw) }.getOrNull() as? SignedRawTransaction
            ?: throw RpcError(-32000, "rlp: invalid signed transaction")
        val hash = Hash.sha3(raw).lowercase(Locale.ROOT)
        if (ethTxs.containsKey(hash)) throw RpcError(-32000, "already known")
        val inner = decoded.transaction
        val chainId = (inner as? Transaction2930)?.chainId ?: decoded.chainId
        if (chainId != 1L) throw RpcError(-32000, "invalid chain id for signer")
        val from = runCatching { ethAddress(decoded.from) }.getOrNull() ?: throw RpcError(-32000, "invalid sender")
        // An empty or missing to is refused, so no contract can be deployed here, while Ethereum
        // treats such a transaction as contract creation.
        val to = decoded.to?.takeIf { it.length > 2 }?.let(::ethAddress) ?: throw RpcError(-32000, "contract creation is not supported")
        val (maxFee, tip) = if (inner is Transaction1559) inner.maxFeePerGas to inner.maxPriorityFeePerGas else decoded.gasPrice to decoded.gasPrice
        val expected = nonceOf(from, true)
        if (decoded.nonce < expected) throw RpcError(-32000, "nonce too low: next nonce $expected, tx nonce ${decoded.nonce}")
        if (decoded.nonce > expected) throw RpcError(-32000, "nonce too high: next nonce $expected, tx nonce ${decoded.nonce}")
        val gasUsed = intrinsicGas(decoded.data ?: "")
        if (decoded.gasLimit < gasUsed) throw RpcError(-32000, "intrinsic gas too low: gas ${decoded.gasLimit}, minimum needed $gasUsed")
        if (tip > maxFee) throw RpcError(-32000, "max priority fee per gas higher than max fee per gas")
        if (maxFee < ethBaseFeeWei) throw RpcError(-32000, "max fee per gas less than block base fee: maxFeePerGas: $maxFee, baseFee: $ethBaseFeeWei")
        val cost = decoded.value + decoded.gasLimit * maxFee
        val reserved = ethTxs.values.filter { it.from == from && it.blockNumber == null }
            .fold(BigInteger.ZERO) { sum, tx -> sum + tx.valueWei + tx.gasLimit * tx.maxFeePerGas }
        val available = (ethBalances[from] ?: BigInteger.ZERO) - reserved
        if (available < cost) throw RpcError(-32000, "insufficient funds for gas * price + value: balance $available, tx cost $cost")
        val type = when (inner) { is Transaction1559 -> 2; is Transaction2930 -> 1; else -> 0 }
        ethTxs[hash] = EthTransfer(hash, from, to, decoded.value, decoded.nonce, decoded.gasLimit, maxFee, tip,
            decoded.data?.let { if (it.startsWith("0x")) it else "0x$it" } ?: "0x", type, gasUsed)
        hash
    }

    private fun ethTxJson(tx: EthTransfer): JSONObject {
        val block = tx.blockNumber
        return JSONObject().put("hash", tx.hash).put("from", tx.from).put("to", tx.to).put("value", Numeric.encodeQuantity(tx.valueWei))
            .put("nonce", Numeric.encodeQuantity(tx.nonce)).put("gas", Numeric.encodeQuantity(tx.gasLimit))
            .put("gasPrice", Numeric.encodeQuantity(tx.effectiveGasPrice ?: tx.maxFeePerGas))
            .put("maxFeePerGas", Numeric.encodeQuantity(tx.maxFeePerGas)).put("maxPriorityFeePerGas", Numeric.encodeQuantity(tx.maxPriorityFeePerGas))
            .put("input", tx.data).put("type", hex(tx.type.toLong())).put("chainId", "0x1")
            .put("blockNumber", block?.let(::hex) ?: JSONObject.NULL).put("blockHash", block?.let(::ethBlockHash) ?: JSONObject.NULL)
            .put("transactionIndex", block?.let { hex(ethBlockTxs[it]!!.indexOf(tx.hash).toLong()) } ?: JSONObject.NULL)
    }

    private fun ethBlock(number: Long): JSONObject {
        val hashes = ethBlockTxs[number] ?: emptyList()
        val gasUsed = hashes.fold(BigInteger.ZERO) { sum, h -> sum + ethTxs.getValue(h).gasUsed }
        return JSONObject().put("number", hex(number)).put("hash", ethBlockHash(number))
            .put("parentHash", if (number == 0L) "0x" + "0".repeat(64) else ethBlockHash(number - 1))
            .put("timestamp", hex(ethBlockTimes[number] ?: Instant.now().epochSecond)).put("baseFeePerGas", Numeric.encodeQuantity(ethBaseFeeWei))
            .put("gasLimit", hex(30_000_000)).put("gasUsed", Numeric.encodeQuantity(gasUsed))
            .put("transactions", JSONArray().apply { hashes.forEach { put(it) } })
    }

    private fun ethBlockHash(number: Long) = Numeric.toHexString(Hash.sha3("standin-eth-block-$number".toByteArray()))

    private fun nonceOf(address: String, pending: Boolean): BigInteger {
        val confirmed = ethNonces[address] ?: BigInteger.ZERO
        return if (!pending) confirmed else confirmed + BigInteger.valueOf(ethTxs.values.count { it.from == address && it.blockNumber == null }.toLong())
    }

    /**
     * Any non-empty data adds a flat 20,000 gas on top of Ethereum's 4 per zero byte and 16 per
     * other byte, so data 0x00ff costs 41,020 here against 21,020 on Ethereum; empty data costs
     * the usual 21,000.
     */
    private fun intrinsicGas(data: String): BigInteger {
        val bytes = Numeric.hexStringToByteArray(data.ifBlank { "0x" })
        if (bytes.isEmpty()) return BigInteger.valueOf(21_000)
        return BigInteger.valueOf(21_000L + 20_000L + bytes.sumOf { if (it.toInt() == 0) 4L else 16L })
    }

    private fun hex(value: Long) = Numeric.encodeQuantity(BigInteger.valueOf(value))

    private fun station(exchange: HttpExchange, path: String) {
        val segment = Regex("/hls/main-(\\d+)\\.aac").matchEntire(path)?.groupValues?.get(1)?.toIntOrNull()
        when {
            path.startsWith("/api/station/") && !stationUp -> sendJson(exchange, 503, errorBody("The station is off the air."))
            path == "/api/station/main/now" -> sendJson(exchange, 200, stationNow().toString())
            path.startsWith("/media/") && path.endsWith(".wav") -> sendMedia(exchange, wav, "audio/wav")
            path == "/hls/main.m3u8" -> sendMedia(exchange, playlist().toByteArray(UTF_8), "application/vnd.apple.mpegurl")
            segment != null && segment < segmentCount -> sendMedia(exchange, adtsSegment(segment), "audio/aac")
            else -> sendJson(exchange, 404, errorBody("Not found"))
        }
    }

    private fun stationNow(): JSONObject {
        val track = JSONObject().put("id", trackId).put("title", setting("station.title", "Stand-in Tone"))
            .put("artist", setting("station.artist", "Stand-in Station")).put("programBlock", setting("station.programBlock", "Stand-in Block"))
            .put("audioUrl", "$stationBase/media/$trackId.wav").put("mediaType", "audio/wav").put("nativeBitDepth", 16)
            .put("sampleRate", sampleRate).put("channels", channels).put("durationMs", trackMs)
        val hls = JSONObject().put("url", "$stationBase/hls/main.m3u8").put("scheduleVersion", setting("station.scheduleVersion", "standin-1"))
            .put("sampleRate", sampleRate).put("codec", "AAC-LC")
        return JSONObject().put("stationId", "main").put("serverTime", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString())
            .put("currentTrack", track).put("currentOffsetMs", setting("station.currentOffsetMs", "0").toLong())
            .put("positionInLoopMs", setting("station.positionInLoopMs", "0").toLong())
            .put("transport", JSONObject().put("hls", hls))
    }

    private fun toneWav(frequency: Double): ByteArray {
        val frames = (sampleRate * trackMs / 1000).toInt()
        val dataSize = frames * channels * 2
        val buffer = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVE".toByteArray())
        buffer.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort()).putInt(sampleRate)
            .putInt(sampleRate * channels * 2).putShort((channels * 2).toShort()).putShort(16)
        buffer.put("data".toByteArray()).putInt(dataSize)
        for (i in 0 until frames) {
            val sample = (sin(2 * PI * frequency * i / sampleRate) * 0.2 * Short.MAX_VALUE).roundToInt().toShort()
            repeat(channels) { buffer.putShort(sample) }
        }
        return buffer.array()
    }

    private fun segmentSeconds() = segmentFrames * 1024.0 / sampleRate

    private fun playlist(): String = buildString {
        append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-PLAYLIST-TYPE:VOD\n")
        append("#EXT-X-TARGETDURATION:${ceil(segmentSeconds()).toInt()}\n#EXT-X-MEDIA-SEQUENCE:0\n")
        repeat(segmentCount) { append(String.format(Locale.US, "#EXTINF:%.3f,\n%s/hls/main-%d.aac\n", segmentSeconds(), stationBase, it)) }
        append("#EXT-X-ENDLIST\n")
    }

    private fun adtsSegment(index: Int): ByteArray {
        val rateIndex = listOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000)
            .indexOf(sampleRate).takeIf { it >= 0 } ?: 4
        val out = ByteArrayOutputStream()
        val owner = "com.apple.streaming.transportStreamTimestamp".toByteArray()
        val frameSize = owner.size + 1 + 8
        val timestamp = (index.toLong() * segmentFrames * 1024 * 90_000 / sampleRate) and 0x1FFFFFFFFL
        out.write("ID3".toByteArray())
        out.write(byteArrayOf(4, 0, 0))
        out.write(syncSafe(10 + frameSize))
        out.write("PRIV".toByteArray())
        out.write(syncSafe(frameSize))
        out.write(byteArrayOf(0, 0))
        out.write(owner)
        out.write(0)
        out.write(ByteBuffer.allocate(8).putLong(timestamp).array())
        val silence = byteArrayOf(0x01, 0x40, 0x20, 0x07)
        val length = 7 + silence.size
        val header = byteArrayOf(
            0xFF.toByte(), 0xF1.toByte(), ((1 shl 6) or (rateIndex shl 2)).toByte(),
            ((1 shl 6) or (length shr 11)).toByte(), ((length shr 3) and 0xFF).toByte(),
            (((length and 7) shl 5) or 0x1F).toByte(), 0xFC.toByte()
        )
        repeat(segmentFrames) { out.write(header); out.write(silence) }
        return out.toByteArray()
    }

    private fun syncSafe(value: Int) = byteArrayOf(
        ((value shr 21) and 0x7F).toByte(), ((value shr 14) and 0x7F).toByte(), ((value shr 7) and 0x7F).toByte(), (value and 0x7F).toByte()
    )

    private fun admin(exchange: HttpExchange, command: String, query: Map<String, String>) {
        val reply = JSONObject()
        try {
            when (command) {
                "fund" -> when (query["chain"]) {
                    "btc" -> reply.put("txid", fundBitcoin(query.getValue("address"), query.getValue("amount").toLong()))
                    "eth" -> { fundEthereum(query.getValue("address"), BigInteger(query.getValue("amount"))); reply.put("ok", true) }
                    else -> throw IllegalArgumentException("chain must be btc or eth")
                }
                "mine" -> reply.put("height", mineBlock())
                "station" -> { query["up"]?.let { stationUp = it.toBoolean() }; reply.put("stationUp", stationUp) }
                "prices" -> { query["btc"]?.let { btcUsd = BigDecimal(it) }; query["eth"]?.let { ethUsd = BigDecimal(it) }; reply.put("btc", btcUsd).put("eth", ethUsd) }
                else -> return sendJson(exchange, 404, errorBody("Unknown command"))
            }
        } catch (error: Exception) {
            return sendJson(exchange, 400, errorBody(error.message ?: error.toString()))
        }
        sendJson(exchange, 200, reply.toString())
    }

    private fun sendJson(exchange: HttpExchange, code: Int, body: String) {
        exchange.responseHeaders.set("Content-Type", "application/json")
        send(exchange, code, body.toByteArray(UTF_8))
    }

    private fun sendMedia(exchange: HttpExchange, bytes: ByteArray, type: String) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.responseHeaders.set("Accept-Ranges", "bytes")
        val range = Regex("bytes=(\\d*)-(\\d*)").matchEntire(exchange.requestHeaders.getFirst("Range")?.trim() ?: "")
        if (range == null) return send(exchange, 200, bytes)
        val (first, last) = range.destructured
        val start = if (first.isEmpty()) (bytes.size - (last.toLongOrNull() ?: 0L)).coerceAtLeast(0L) else first.toLong()
        val end = if (first.isEmpty() || last.isEmpty()) bytes.size - 1L else minOf(last.toLong(), bytes.size - 1L)
        if (start >= bytes.size || start > end) {
            exchange.responseHeaders.set("Content-Range", "bytes */${bytes.size}")
            return send(exchange, 416, ByteArray(0))
        }
        exchange.responseHeaders.set("Content-Range", "bytes $start-$end/${bytes.size}")
        send(exchange, 206, bytes.copyOfRange(start.toInt(), end.toInt() + 1))
    }

    private fun send(exchange: HttpExchange, code: Int, bytes: ByteArray) {
        if (exchange.requestMethod == "HEAD" || bytes.isEmpty()) {
            exchange.responseHeaders.set("Content-Length", bytes.size.toString())
            exchange.sendResponseHeaders(code, -1)
            return
        }
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun sslContext(): SSLContext {
        val path = System.getProperty("standin.keystore") ?: setting("keystore", "")
        require(path.isNotEmpty()) { "No key store: set -Dstandin.keystore=<PKCS12 file>." }
        val password = setting("keystorePassword", "standin").toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { File(path).inputStream().use { load(it, password) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    companion object {
        fun loadSettings(): Properties {
            val properties = Properties()
            val explicit = System.getProperty("standin.settings")?.let(::File)
            val resource = AlchemyStandIn::class.java.getResourceAsStream("/standin/standin.properties")
            when {
                explicit != null -> explicit.inputStream().use(properties::load)
                resource != null -> resource.use(properties::load)
                File("stubs/standin/standin.properties").isFile -> File("stubs/standin/standin.properties").inputStream().use(properties::load)
            }
            resource?.takeIf { explicit != null }?.close()
            return properties
        }

        private fun gwei(text: String) = BigDecimal(text).movePointRight(9).setScale(0, RoundingMode.DOWN).toBigIntegerExact()

        private fun decode(text: String) = URLDecoder.decode(text, UTF_8)

        private fun ethAddress(address: String): String {
            val clean = Numeric.cleanHexPrefix(address.trim()).lowercase(Locale.ROOT)
            require(clean.length == 40 && clean.all { it in '0'..'9' || it in 'a'..'f' }) { "invalid address: $address" }
            return "0x$clean"
        }
    }
}

fun main() {
    val standIn = AlchemyStandIn().start()
    Runtime.getRuntime().addShutdownHook(Thread { standIn.stop() })
    println("Stand-in listening on ${standIn.bindAddress}:${standIn.boundPort}")
    CountDownLatch(1).await()
}
