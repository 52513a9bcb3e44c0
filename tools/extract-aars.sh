#!/usr/bin/env bash
# Unpacks the copied AARs: classes.jar and libs/*.jar into classes/, res/, R.txt and manifest into aar-res/<name>/.
# AAR values use <id name=.../>, which Debian's aapt v1 refuses; the staged copy spells it <item type="id" .../>.
set -euo pipefail
target=$1
[ -f "$target/aar-res/.done" ] && exit 0
rm -rf "$target/aar-res" "$target/aar-tmp"
mkdir -p "$target/classes" "$target/aar-res" "$target/aar-tmp"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  tmp="$target/aar-tmp/$name"
  unzip -q -o "$aar" -d "$tmp"
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class'
  done
  out="$target/aar-res/$name"
  mkdir -p "$out"
  cp "$tmp/AndroidManifest.xml" "$out/"
  [ -f "$tmp/R.txt" ] && cp "$tmp/R.txt" "$out/"
  if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
    cp -r "$tmp/res" "$out/res"
    find "$out/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  fi
done
rm -rf "$target/aar-tmp"
touch "$target/aar-res/.done"
