// Stand-in for the Tella vault library (not served by any registry): only what the vault files call.
package com.hzontal.tella_vault

import java.io.File

abstract class BaseVault {
    class Config {
        var root: File? = null
    }
}
