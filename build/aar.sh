#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to TARGET/aar and links the app's resources with theirs.
# - classes.jar of each library goes into TARGET/classes (main code) or, for androidx.test,
#   TARGET/test-classes (Robolectric's runtime), so javac and surefire see them;
# - aapt links src/main/res (ids pinned by res/values/public.xml, so the committed R.java holds)
#   with every library's res into TARGET/resources.ap_ for Robolectric, and writes R classes for
#   the library packages; the app's own generated R is dropped in favour of the committed one.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aar
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$aars/x/$name
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  dest=$target/classes
  [[ $name == androidx.test.* ]] && dest=$target/test-classes
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || true
  [[ $name == androidx.test.* ]] && continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Debian's aapt takes ids only as <item type="id">, not the newer <id> tag
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$dir/res")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
rm -f "$target/generated-sources/r/online/brinedor/game/R.java"
