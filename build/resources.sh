#!/usr/bin/env bash
# Maven's generate-sources step: puts the AARs' classes on the class path, links the app's and the
# AARs' resources with Debian's aapt into target/resources.ap_ and R sources, and tells Robolectric
# where they are. The AARs were copied by maven-dependency-plugin into target/aars/{main,all}.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" && mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() pkgs=()
for aar in "$t"/aars/all/*.aar; do
  name=$(basename "$aar" .aar) dir="$t/aar/$name"
  unzip -qo "$aar" -d "$dir"
  out="$t/classes"
  [ -f "$t/aars/main/$name.aar" ] || out="$t/test-classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [ "$out" = "$t/classes" ] || continue
  # aapt2's <id name="x"/> shorthand is unknown to aapt.
  find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} + 2>/dev/null || true
  case "$name" in support-*) continue ;; esac
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.evsatro.beldavio
EOF
