#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and builds R and the resource package with Debian's aapt
# (v1, framework-res of API 29), rewriting the few aapt2-only forms in the libraries' res folders.
# Usage: build/android-res.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
T=$1; FW=$2
rm -rf "$T/aar" "$T/res" "$T/lstar" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/res" "$T/lstar/res/values" "$T/assets"

extract() { # folder of AARs, class output
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d="$T/aar/$(basename "$f" .aar)"
    mkdir -p "$d"; unzip -qo "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do if [ -e "$j" ]; then unzip -qo "$j" -d "$2"; fi; done
  done
}
extract "$T/aars/main" "$T/classes"
extract "$T/aars/test" "$T/test-classes"

# Runtime AARs' res, rewritten for aapt v1; material and appcompat first after the app's own.
resargs=(-S src/main/res); pkgs=()
for f in $(ls "$T/aars/main"/material-*.aar "$T/aars/main"/appcompat-*.aar; ls "$T/aars/main"/*.aar | grep -v -e /material- -e /appcompat-); do
  n=$(basename "$f" .aar); d="$T/aar/$n"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$T/res/$n"
    find "$T/res/$n" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    find "$T/res/$n" -name '*.xml' -path '*/layout*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    resargs+=(-S "$T/res/$n")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done

# android:lStar (API 31), used by androidx.core, in a tiny extra "android" package at its real id.
cat > "$T/lstar/AndroidManifest.xml" <<'X'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
X
cat > "$T/lstar/res/values/attrs.xml" <<'X'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
X
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -I "$FW" -F "$T/lstar/lstar.apk"

aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M src/main/AndroidManifest.xml "${resargs[@]}" \
  -I "$FW" -I "$T/lstar/lstar.apk" -J "$T/generated-sources/r" -F "$T/resources.ap_" 2> >(grep -v "beyond type entryCount" >&2)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<X
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=ir.obroren.options
X
