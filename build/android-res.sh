#!/bin/bash
# Explodes the AARs that maven-dependency-plugin copied, puts their classes on the class paths,
# compiles the app's and the libraries' resources with Debian's aapt (R.java and resources.ap_),
# and writes Robolectric's test_config.properties.
# usage: android-res.sh BASEDIR TARGETDIR PACKAGE
set -euo pipefail
base=$1; target=$2; pkg=$3
fw=/usr/share/android-framework-res/framework-res.apk
aar=$target/aar
for kind in main test; do
  rm -rf "$aar/$kind"; mkdir -p "$aar/$kind"
  for f in "$aar/files/$kind"/*.aar; do
    [ -e "$f" ] || continue
    unzip -q -o "$f" -d "$aar/$kind/$(basename "$f" .aar)"
  done
done
# AAR classes: main ones into target/classes, test ones into target/test-classes
mkdir -p "$target/classes" "$target/test-classes"
for j in "$aar"/main/*/classes.jar "$aar"/main/*/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -x META-INF/MANIFEST.MF -d "$target/classes" 2>/dev/null; done
for j in "$aar"/test/*/classes.jar "$aar"/test/*/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -x META-INF/MANIFEST.MF -d "$target/test-classes" 2>/dev/null; done
# aapt 1 can't read a few aapt2-era constructs in library resources
find "$aar/main" -path '*/res/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
find "$aar/main" -path '*/res/layout*/*.xml' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
args=(); pkgs=()
for d in "$aar"/main/*/; do
  [ -d "$d/res" ] || continue
  args+=(-S "$d/res")
  pkgs+=("$(sed -n -E 's/.*[[:space:]]package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
  -S "$base/src/main/res" "${args[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$pkg
PROPS
