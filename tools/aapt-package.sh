#!/usr/bin/env bash
# Makes R.java for the app and every library package, and the resources .apk that Robolectric loads,
# with Debian's aapt v1. Its framework-res.apk is API 29: a tiny "android" package adds attr lStar
# (0x01010647, as in android.R.attr at API 35), which androidx core's styleables use.
set -euo pipefail
root=$1      # repository root
target=$2    # app/target
libs=$3      # android-libs/target/aar-res
gen="$target/generated-sources/r"
work="$target/aapt"
rm -rf "$gen" "$work"
mkdir -p "$gen" "$work/lstar/res/values"
cat > "$work/lstar/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$work/lstar/res/values/public.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$work/lstar/AndroidManifest.xml" -S "$work/lstar/res" -F "$work/lstar.apk"

res_args=(-S "$root/src/main/res")
pkgs=()
for dir in "$libs"/*/; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^dev\.lanvafen$' | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$work/lstar.apk" \
  -J "$gen" --extra-packages "$extra" -F "$target/resources.apk" 2> >(grep -v "beyond type entryCount" >&2)

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=dev.lanvafen
PROPS
