// Stand-in for the Tella vault library (not served by any registry): only what the vault files call.
package com.hzontal.tella_vault

class Metadata {
    private var isInternal = false
    var dataType: String? = null
        private set
    var fileName: String? = null
        private set

    val internal: Boolean get() = isInternal

    fun setInternal(value: Boolean) {
        isInternal = value
    }

    fun setDataType(value: String) {
        dataType = value
    }

    fun setFileName(value: String) {
        fileName = value
    }
}
