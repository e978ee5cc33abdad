#!/usr/bin/env bash
# Compiles the app's resources together with the unpacked AARs' resources using
# Debian's aapt (apt-get install aapt android-framework-res):
#   - R.java for the app package and for every AAR package (--extra-packages)
#   - a resource APK (.ap_) and the manifest that Robolectric loads
#   - com/android/tools/test_config.properties on the test class path
# Usage: android-res.sh <basedir> <build directory> [more R packages, colon-separated]
set -euo pipefail
basedir=$1
target=$2
more=${3:-}
aars=$target/aars/main
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
out=$target/android
gen=$target/generated-sources/r
manifest=$basedir/src/main/AndroidManifest.xml

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework not found: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" "$target/test-classes/com/android/tools"

# Unpack each AAR that maven-dependency-plugin copied into its own folder.
for aar in "$target"/aars/main/*.aar "$target"/aars/test/*.aar; do
  [ -f "$aar" ] || continue
  dir=${aar%.aar}
  rm -rf "$dir"; mkdir -p "$dir"
  if command -v unzip >/dev/null; then unzip -q -o "$aar" -d "$dir"; else (cd "$dir" && jar xf "$aar"); fi
done

# aapt: the first -S wins, so the app's res/ comes first; the AARs' res/ are overlays
# (hence --auto-add-overlay). Assets: the app's, then each AAR's.
args=(-S "$basedir/src/main/res")
assets=()
if [ -d "$basedir/src/main/assets" ]; then
  assets+=(-A "$basedir/src/main/assets")
fi
packages=()
for dir in "$aars"/*/; do
  dir=${dir%/}
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    args+=(-S "$dir/res")
  fi
  if [ -d "$dir/assets" ] && [ -n "$(ls -A "$dir/assets")" ]; then
    assets+=(-A "$dir/assets")
  fi
  if [ -f "$dir/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
[ -n "$more" ] && packages+=(${more//:/ })
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

# The "merged" manifest is the app's own: no manifest merger is run. Of the support
# libraries' manifests only support-compat's <application android:appComponentFactory>
# is left out; the rest hold just <uses-sdk> and an empty <application/>.
cp "$manifest" "$out/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$out/AndroidManifest.xml" \
  "${args[@]}" ${assets[@]+"${assets[@]}"} \
  -I "$framework" \
  -J "$gen" \
  --extra-packages "$extra" \
  -F "$out/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$out/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n1)
PROPS
echo "android-res: $(ls "$aars"/*.aar | wc -l) main AARs, R.java for the app and $(echo "$extra" | tr ':' '\n' | wc -l) library packages"
