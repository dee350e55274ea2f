#!/usr/bin/env bash
# Puts the classes of every AAR on the classpath and compiles the Android resources with aapt:
# the app's res/ and manifest plus each library's res/, into target/resources.ap_, with the R
# classes of the library packages (the app keeps its own R.java).
set -euo pipefail
target=$1
framework=$2
base=$(cd "$target/.." && pwd)
work=$target/aar-exploded
rm -rf "$work" "$target/generated-r"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-r" "$target/r-classes"
res_args=()
# unzip exits 11 for a jar that holds nothing it extracts.
extract() { unzip -qq -o "$1" -d "$2" -x 'META-INF/versions/*' 'module-info.class' 2>/dev/null || [ $? = 11 ]; }
packages=()
for scope in main test; do
  out=$target/classes
  [ "$scope" = test ] && out=$target/test-classes
  for aar in "$target/aars/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/$name
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then extract "$dir/classes.jar" "$out"; fi
    for jar in "$dir"/libs/*.jar; do if [ -f "$jar" ]; then extract "$jar" "$out"; fi; done
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    packages+=("$pkg")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # Debian's aapt (API 29) reads neither <id name=".."/> nor the newer android:lStar.
      find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
        -e '/android:lStar/d' {} +
      res_args+=(-S "$dir/res")
    fi
  done
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com.jalrafen.messenger$' | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-r" -F "$target/resources.ap_"
find "$target/generated-r" -name R.java ! -path '*/com/jalrafen/messenger/R.java' > "$target/r-sources.txt"
javac -nowarn -d "$target/classes" @"$target/r-sources.txt"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.jalrafen.messenger
PROPS
