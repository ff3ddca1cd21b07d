#!/usr/bin/env bash
# Android part of the Maven build: unpacks the AARs (classes onto the class path, resources into
# one aapt run), makes R, BuildConfig and the resource apk that Robolectric reads, and the
# stand-in server's TLS key and trust store.
set -euo pipefail
framework=$1 api_key=${2:-} fee_address=${3:-}
cd "$(dirname "$0")/.."
out=target/android
gen=target/generated-sources/android
rm -rf "$out" "$gen"
mkdir -p "$out/aar" "$gen/com/dorvotor/gtavi/ps5wallet" target/classes/com/android/tools target/standin

packages=()
resources=()
for aar in target/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/aar/$name
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        # Debian's framework is Android 10: drop resources that name newer framework attributes.
        { grep -rlE 'android:(lStar)|<id name=' "$dir/res" || true; } |
            xargs -r sed -i -E -e '/android:(lStar)/d' -e 's/<id name="([^"]*)"[^>]*>/<item type="id" name="\1"\/>/'
        rm -rf "$dir"/res/*-v3[0-9]* "$dir"/res/*-v2[6-9]-* 2>/dev/null || true
        resources+=(-S "$dir/res")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --min-sdk-version 28 --target-sdk-version 34 \
    -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" -A src/main/assets \
    -I "$framework" --extra-packages "$extra" -J "$gen" -F "$out/resources.ap_"

cat > "$gen/com/dorvotor/gtavi/ps5wallet/BuildConfig.java" <<JAVA
package com.dorvotor.gtavi.ps5wallet;

public final class BuildConfig {
    public static final String ALCHEMY_API_KEY = "$api_key";
    public static final String BITCOIN_SERVICE_FEE_ADDRESS = "$fee_address";
}
JAVA

top=$(pwd)
cat > target/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_resources=$top/src/main/res
android_merged_assets=$top/src/main/assets
android_resource_apk=$top/$out/resources.ap_
android_custom_package=com.dorvotor.gtavi.ps5wallet
PROPS

if [ ! -f target/standin/truststore.p12 ]; then
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -dname CN=standin -validity 3650 \
        -ext SAN=dns:api.g.alchemy.com,dns:bitcoin-mainnet.g.alchemy.com,dns:eth-mainnet.g.alchemy.com,dns:station.example \
        -keystore target/standin/server.p12 -storetype PKCS12 -storepass standin -keypass standin >/dev/null 2>&1
    keytool -exportcert -alias standin -keystore target/standin/server.p12 -storepass standin -file target/standin/server.cer >/dev/null 2>&1
    keytool -importcert -noprompt -alias standin -file target/standin/server.cer \
        -keystore target/standin/truststore.p12 -storetype PKCS12 -storepass standin >/dev/null
fi
