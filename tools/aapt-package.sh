#!/bin/bash
# Builds the resource package with Debian's aapt v1 and checks that every id aapt gives
# matches the committed R.java; writes the config through which Robolectric loads it.
# usage: tools/aapt-package.sh BUILD_DIR
set -euo pipefail
cd "$(dirname "$0")/.."
out="$1"
gen="$out/aapt/gen"
rm -rf "$out/aapt"
mkdir -p "$gen" "$out/test-classes/com/android/tools"
main=src/main
aapt package -f -m -0 "" -M $main/AndroidManifest.xml -S $main/res -A $main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$out/aapt/resources.ap_" -J "$gen"

ids() { # "class.name value" for each int field of an R.java
  awk '/static final class/ {c=$5} /static final int [A-Za-z_0-9]+ *= *[0-9]/ {
         gsub(/[=;]/," "); print c "." $5, tolower($6) }' "$1" | sort
}
ids "$gen/com/torvirix/apprec/R.java" > "$out/aapt/generated.ids"
ids src/main/java/com/torvirix/apprec/R.java > "$out/aapt/committed.ids"
bad=$(join -a1 "$out/aapt/generated.ids" "$out/aapt/committed.ids" | awk 'NF != 3 || $2 != $3')
if [ -n "$bad" ]; then
  echo "aapt ids differ from the committed R.java (name generated committed):" >&2
  echo "$bad" >&2
  exit 1
fi

base="$(pwd)"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/$main/AndroidManifest.xml
android_merged_assets=$base/$main/assets
android_resource_apk=$out/aapt/resources.ap_
android_custom_package=com.torvirix.apprec
PROPS
