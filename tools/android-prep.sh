#!/usr/bin/env bash
# Build step (generate-sources): puts each AAR's classes on the class path, builds the library R
# classes and the resource apk with Debian's aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
base=$1
t=$base/target
rm -rf "$t/aars" "$t/aar-res" "$t/gen"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aars" "$t/aar-res" "$t/gen"
res_args=() main_pkgs=() test_pkgs=()
while read -r line; do
  line=$(sed -E -e 's/\x1b\[[0-9;]*m//g' -e 's/ -- .*//' <<<"$line")
  [[ $line == *.aar ]] || continue
  IFS=: read -r g a _ v scope path <<<"$(xargs <<<"$line")"
  dir=$t/aars/$g.$a
  unzip -qo "$path" -d "$dir"
  out=$t/classes; [[ $scope == test ]] && out=$t/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [[ -f $jar ]] && unzip -qo "$jar" -d "$out" -x 'META-INF/MANIFEST.MF'; done
  if [[ -f $dir/res/values/values.xml ]]; then
    mkdir -p "$t/aar-res/$g.$a/values"
    sed -E -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' \
      "$dir/res/values/values.xml" > "$t/aar-res/$g.$a/values/values.xml"
    res_args+=(-S "$t/aar-res/$g.$a")
  fi
  if [[ -s $dir/R.txt ]]; then
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [[ $scope == test ]]; then test_pkgs+=("$pkg"); else main_pkgs+=("$pkg"); fi
  fi
done < "$t/aars.txt"
all=$(IFS=:; echo "${main_pkgs[*]}${test_pkgs:+:}${test_pkgs[*]:-}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$t/gen" \
  -F "$t/resources.ap_" --extra-packages "$all"
rm -f "$t/gen/com/obvenor/windesk/R.java"
r_files() { for p in "$@"; do echo "$t/gen/${p//.//}/R.java"; done; }
[[ ${#main_pkgs[@]} -gt 0 ]] && javac -nowarn -d "$t/classes" $(r_files "${main_pkgs[@]}")
[[ ${#test_pkgs[@]} -gt 0 ]] && javac -nowarn -d "$t/test-classes" $(r_files "${test_pkgs[@]}")
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.obvenor.windesk
EOF
