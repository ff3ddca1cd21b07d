/*
 * Stores media in a vault rooted under the app's files directory and offers import, listing,
 * streaming and deletion of its records. Every public operation except the Media3 factory takes
 * ioLock, and the private helpers named with a Locked suffix rely on that lock already being held.
 * Local streams go straight to importLocked. HTTPS imports first pass through openHttpsConnection,
 * which rechecks scheme, credentials and resolved host on every redirect, and then read through a
 * size cap. When an expected SHA-256 is given, the record is stored, compared with the vault's
 * hash and deleted on a mismatch. Callers get one shared store per process through open.
 */
package com.jalrirel.music.player.vault

import android.content.Context

import androidx.media3.datasource.DataSource

import com.hzontal.tella_vault.BaseVault
import com.hzontal.tella_vault.Metadata
import com.hzontal.tella_vault.Vault
import com.hzontal.tella_vault.VaultFile

import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URI

import javax.net.ssl.HttpsURLConnection

class DiamondVaultStore private constructor(
    private val vault: Vault,
) {
    /** Serialises all access to the vault from this store. */
    private val ioLock = Any()

    data class ImportRequest(
        val fileName: String,
        val mimeType: String,
        val durationMs: Long = 0L,
        val thumbnail: ByteArray? = null,
        /** Marks new records as internal to the vault; true by default. */
        val vaultOnly: Boolean = true,
        /** Optional SHA-256 that the stored content must match. */
        val expectedSha256: String? = null,
    ) {
        // Each check throws IllegalArgumentException from the constructor, so an invalid request
        // never reaches the vault.
        init {
            require(fileName.isNotBlank()) { "fileName must not be blank" }
            require(mimeType.isNotBlank()) { "mimeType must not be blank" }
            require(durationMs >= 0L) { "durationMs must not be negative" }
            // The pattern accepts either letter case, which is why importLocked compares hashes
            // ignoring case.
            require(expectedSha256 == null || SHA_256_PATTERN.matches(expectedSha256)) {
                "expectedSha256 must contain exactly 64 hexadecimal characters"
            }
        }

        // Prints the thumbnail's bytes through contentToString; the default data-class output
        // would show only the array's identity.
        override fun toString(): String =
            "ImportRequest(fileName=$fileName, mimeType=$mimeType, durationMs=$durationMs, " +
                "thumbnail=${thumbnail?.contentToString()}, vaultOnly=$vaultOnly, " +
                "expectedSha256=$expectedSha256)"
    }

    data class HttpsImportRequest(
        val source: URI,
        val media: ImportRequest,
        val connectTimeoutMs: Int = DEFAULT_CONNECT_TIMEOUT_MS,
        val readTimeoutMs: Int = DEFAULT_READ_TIMEOUT_MS,
        val maxBytes: Long = DEFAULT_MAX_IMPORT_BYTES,
    ) {
        init {
            // A relative URI has a null scheme, so the comparison is false and construction fails.
            require(source.scheme.equals("https", ignoreCase = true)) {
                "Only HTTPS media sources are accepted"
            }
            require(source.userInfo == null) { "Credentials must not be embedded in the media URL" }
            require(connectTimeoutMs > 0) { "connectTimeoutMs must be positive" }
            require(readTimeoutMs > 0) { "readTimeoutMs must be positive" }
            require(maxBytes > 0L) { "maxBytes must be positive" }
        }

        override fun toString(): String =
            "HttpsImportRequest(source=$source, media=$media, " +
                "connectTimeoutMs=$connectTimeoutMs, readTimeoutMs=$readTimeoutMs, " +
                "maxBytes=$maxBytes)"
    }

    /**
     * The stream is closed by use even when the import throws, so the caller hands ownership of it
     * to this method.
     */
    fun import(input: InputStream, request: ImportRequest): DiamondVaultRecord = synchronized(ioLock) {
        input.use { importLocked(it, request) }
    }

    /**
     * Downloads only a validated HTTPS source and stores the bytes as encrypted vault content.
     *
     * Redirects are followed manually so every hop is revalidated as credential-free HTTPS.
     * After DNS resolution, local, private, link-local, multicast, and documentation ranges are
     * rejected for both the initial request and every redirect. The download is limited to
     * [HttpsImportRequest.maxBytes] and checked against the optional expected hash.
     */
    fun ingestHttps(request: HttpsImportRequest): DiamondVaultRecord = synchronized(ioLock) {
        val connection = openHttpsConnection(request)
        try {
            // contentLengthLong is -1 when the server sends no length, so this early rejection
            // only applies to a declared size; the size-limited stream still caps the bytes
            // actually read.
            if (connection.contentLengthLong > request.maxBytes) {
                throw DiamondVaultTransportException("Protected media exceeds the vault import limit")
            }
            connection.inputStream.use { remoteBytes ->
                importLocked(SizeLimitedInputStream(remoteBytes, request.maxBytes), request.media)
            }
        } finally {
            // Runs after both success and failure, so the connection opened by openHttpsConnection
            // is always released here.
            connection.disconnect()
        }
    }

    fun list(): List<DiamondVaultRecord> = synchronized(ioLock) {
        vault.list(null).map(::DiamondVaultRecord)
    }

    fun openStream(record: DiamondVaultRecord): InputStream = synchronized(ioLock) {
        vault.getStream(
            findVaultFileLocked(record.id)
                ?: throw FileNotFoundException("Vault record ${record.id} no longer exists")
        )
    }

    fun delete(record: DiamondVaultRecord): Boolean = synchronized(ioLock) {
        // Returns false when the id is no longer listed; otherwise it returns whatever
        // vault.delete reports.
        findVaultFileLocked(record.id)?.let(vault::delete) == true
    }

    /** Creates a Media3 data source factory that reads records from this store. */
    fun media3DataSourceFactory(): DataSource.Factory = DiamondVaultDataSource.Factory(this)

    internal fun find(recordId: String): DiamondVaultRecord? = synchronized(ioLock) {
        findVaultFileLocked(recordId)?.let(::DiamondVaultRecord)
    }

    /**
     * Caller must hold ioLock; the input is read by the vault builder and is not closed here.
     */
    private fun importLocked(input: InputStream, request: ImportRequest): DiamondVaultRecord {
        val metadata = Metadata().apply {
            setInternal(request.vaultOnly)
            setDataType(DIAMOND_MEDIA_DATA_TYPE)
            setFileName(request.fileName)
        }
        val builder = vault.builder(request.fileName, input)
            .setMimeType(request.mimeType)
            .setDuration(request.durationMs)
            .setMetadata(metadata)
        request.thumbnail?.let(builder::setThumb)
        val vaultFile = builder.build()
        val expectedHash = request.expectedSha256
        // If the expected hash is "AB12…" and the vault reports "ab12…", the import succeeds. Any
        // other difference deletes the stored file before throwing, so no unverified record is
        // left behind.
        if (expectedHash != null && !expectedHash.equals(vaultFile.hash, ignoreCase = true)) {
            vault.delete(vaultFile)
            throw DiamondVaultIntegrityException("SHA-256 mismatch while importing ${request.fileName}")
        }
        return DiamondVaultRecord(vaultFile)
    }

    /**
     * Scans the full vault listing on every call and returns the first id match; callers must hold
     * ioLock.
     */
    private fun findVaultFileLocked(recordId: String): VaultFile? = vault.list(null).firstOrNull { it.id == recordId }

    private fun openHttpsConnection(request: HttpsImportRequest): HttpsURLConnection {
        var source = request.source
        // Counts followed redirects. With a limit of 5, hops 0 to 4 may redirect, and a redirect
        // status on the sixth response throws, so at most six connections are made.
        var redirects = 0
        while (true) {
            require(source.scheme.equals("https", ignoreCase = true)) {
                "HTTPS redirect attempted to leave the secure transport"
            }
            require(source.userInfo == null) { "Credentials must not be embedded in the media URL" }
            // Runs on every pass, so each redirect target is resolved and checked before any
            // connection to it is opened.
            requirePublicInternetHost(source)
            val connection = source.toURL().openConnection() as? HttpsURLConnection
                ?: throw DiamondVaultTransportException("Media URL is not an HTTPS connection")
            // Automatic following would let HttpURLConnection reach a new host without the checks
            // above.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = request.connectTimeoutMs
            connection.readTimeout = request.readTimeoutMs
            connection.useCaches = false
            // Asks for uncompressed bytes, so the declared length, the size cap and the stored
            // hash all refer to the same bytes that are read.
            connection.setRequestProperty("Accept-Encoding", "identity")
            // Reading the status is what sends the request. A 2xx connection is returned still
            // open for the caller to read and disconnect.
            val status = connection.responseCode
            if (status in 200..299) return connection
            if (status !in HTTPS_REDIRECT_CODES || redirects >= MAX_HTTPS_REDIRECTS) {
                connection.errorStream?.close()
                connection.disconnect()
                throw DiamondVaultTransportException("HTTPS media request failed with status $status")
            }
            // The header is read before disconnecting, because the connection's headers are needed
            // to find the next hop.
            val redirectTarget = connection.getHeaderField("Location") ?: run {
                connection.disconnect()
                throw DiamondVaultTransportException("HTTPS redirect is missing Location")
            }
            // Resolving against the current URI turns a relative Location such as "/a/b" into an
            // absolute URI on the same host. The next pass then revalidates it.
            source = source.resolve(redirectTarget)
            connection.errorStream?.close()
            connection.disconnect()
            redirects += 1
        }
    }

    private fun requirePublicInternetHost(uri: URI) {
        val host = uri.host?.takeIf { it.isNotBlank() }
            ?: throw DiamondVaultTransportException("HTTPS media source is missing a host")
        // Any failure during lookup, including a SecurityException, is turned into a transport
        // exception.
        val addresses = try {
            InetAddress.getAllByName(host).toList()
        } catch (ignored: Throwable) {
            throw DiamondVaultTransportException("HTTPS media host could not be resolved")
        }
        // One non-public address rejects the host even when its other addresses are public.
        if (addresses.isEmpty() || addresses.any(::isNonPublicAddress)) {
            throw DiamondVaultTransportException("Private and special-use media hosts are not accepted")
        }
    }

    private fun isNonPublicAddress(address: InetAddress): Boolean {
        if (address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress ||
            address.isSiteLocalAddress || address.isMulticastAddress
        ) return true
        // Masks each signed byte into 0..255, so byte -64 becomes 192.
        val bytes = address.address.map { it.toInt() and 0xff }
        return when (bytes.size) {
            4 -> {
                val first = bytes[0]
                val second = bytes[1]
                val third = bytes[2]
                first == 0 || first == 10 || first == 127 || first >= 224 ||
                    first == 100 && second in 64..127 || first == 169 && second == 254 ||
                    first == 172 && second in 16..31 || first == 192 && second == 168 ||
                    first == 192 && second == 0 && third in setOf(0, 2) ||
                    first == 198 && second in setOf(18, 19) ||
                    first == 198 && second == 51 && third == 100 ||
                    first == 203 && second == 0 && third == 113
            }
            // The first test matches a first byte of 0xfc or 0xfd. The second matches the
            // 2001:0db8 prefix.
            16 -> (
                (bytes[0] and 0xfe) == 0xfc ||
                    bytes[0] == 0x20 && bytes[1] == 0x01 && bytes[2] == 0x0d && bytes[3] == 0xb8
                )
            else -> true
        }
    }

    companion object {
        private const val VAULT_DIRECTORY = "diamond_vault/media"
        private const val DIAMOND_MEDIA_DATA_TYPE = "diamond-vault-media-v1"
        private const val DEFAULT_CONNECT_TIMEOUT_MS = 15_000
        private const val DEFAULT_READ_TIMEOUT_MS = 30_000
        /**
         * 8 × 1024 × 1024 × 1024 = 8,589,934,592 bytes.
         */
        private const val DEFAULT_MAX_IMPORT_BYTES = 8L * 1024L * 1024L * 1024L
        private const val MAX_HTTPS_REDIRECTS = 5
        private val HTTPS_REDIRECT_CODES = setOf(
            HttpURLConnection.HTTP_MOVED_PERM,
            HttpURLConnection.HTTP_MOVED_TEMP,
            HttpURLConnection.HTTP_SEE_OTHER,
            307,
            308,
        )
        private val SHA_256_PATTERN = Regex("^[0-9a-fA-F]{64}$")
        private val instanceLock = Any()

        /**
         * Volatile lets the unlocked first read in open see a store published by another thread.
         */
        @Volatile
        private var instance: DiamondVaultStore? = null

        @JvmStatic
        fun open(context: Context): DiamondVaultStore = instance ?: synchronized(instanceLock) {
            // The second null check inside the lock stops two racing callers from each creating a
            // vault. The application context is cached rather than the caller's context.
            instance ?: create(context.applicationContext).also { instance = it }
        }

        private fun create(context: Context): DiamondVaultStore {
            val mainKey = DiamondVaultKeyAdapter(context).loadOrCreate()
            val config = BaseVault.Config().apply {
                root = File(context.filesDir, VAULT_DIRECTORY)
            }
            // The main key from DiamondVaultKeyAdapter and the files-directory root are fixed when
            // the store is created, and later calls to open reuse them.
            return DiamondVaultStore(Vault(context, mainKey, config))
        }
    }
}
