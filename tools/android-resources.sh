#!/usr/bin/env bash
# Build step (generate-sources): puts each AAR's classes on the class paths, makes R for the app,
# the sign-in SDK and every AAR package with Debian's aapt, packages the resource apk, and writes
# the Robolectric config that points at them.
set -euo pipefail
base=$1
target=${2:-$base/target}
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_dirs=() core_res=() packages=(com.garnelix.lip)
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"; done
  if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    case $name in
      material-*) res_dirs=(-S "$dir/res" "${res_dirs[@]}") ;;
      core-[0-9]*) core_res=(-S "$dir/res") ;;
      *) res_dirs+=(-S "$dir/res") ;;
    esac
  fi
done

# the sign-in SDK's R is made from the same resources, under its own package
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_dirs[@]}" "${core_res[@]}" \
  $( [ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets" ) \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/brownie.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/brownie.ap_
android_custom_package=com.jalnovia.brownie
PROPS
echo "$(cat "$target/jars-classpath.txt"):$target/classes" > "$target/classpath.txt"
