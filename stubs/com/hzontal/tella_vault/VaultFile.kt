// Stand-in for the Tella vault library (not served by any registry): only what the vault files call.
package com.hzontal.tella_vault

class VaultFile internal constructor(
    val id: String,
    val name: String,
    val mimeType: String,
    val size: Long,
    val duration: Long,
    val hash: String?,
    val metadata: Metadata?,
    val thumb: ByteArray?,
)
