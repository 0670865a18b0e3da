#!/bin/bash
# Packs src/main/AndroidManifest.xml, res and assets with Debian's aapt into a resource apk for Robolectric,
# checks that aapt's ids equal those of the given R.java (aapt's R.java is not compiled), and writes the
# test config through which Robolectric finds the apk, the manifest and the assets. Also takes classes.jar out of
# the androidx.test:monitor AAR that Maven copied to target/monitor-aar.
# usage: build/aapt.sh FRAMEWORK_RES_APK TARGET_DIR
set -euo pipefail
framework=$1
target=$2
main=$(pwd)/src/main
rm -rf "$target/aapt" && mkdir -p "$target/aapt/r"
aapt package -f -m -M "$main/AndroidManifest.xml" -S "$main/res" -A "$main/assets" -I "$framework" \
  -J "$target/aapt/r" -F "$target/aapt/resources.ap_"
ids() { awk '/static final class/ {c=$5} /static final int/ {gsub(/[ \t;]/, "", $0); sub(/publicstaticfinalint/, ""); print c "." $0}' "$1" | sort; }
if ! diff <(ids "$(find "$target/aapt/r" -name R.java)") <(ids "$main/java/com/zenberix/puzzle/R.java") > "$target/aapt/ids.diff"; then
  echo "aapt's resource ids differ from src/main/java/com/zenberix/puzzle/R.java:" >&2
  cat "$target/aapt/ids.diff" >&2
  exit 1
fi
(cd "$target/monitor-aar" && jar xf monitor.aar classes.jar)
config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<CONFIG
android_resource_apk=$target/aapt/resources.ap_
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$main/assets
android_custom_package=com.zenberix.puzzle
CONFIG
