#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aar (classes on the class path,
# resources for aapt), then builds R classes and target/resources.ap_ with Debian's aapt (v1).
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
aars=$target/aar
mkdir -p "$target/classes" "$target/generated-sources/r"
if [ ! -f "$aars/.unpacked" ]; then
  for aar in "$aars"/*.aar; do
    dir=$aars/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" classes.jar R.txt AndroidManifest.xml 'res/*' 'libs/*.jar' -d "$dir" || [ $? -eq 11 ]
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/versions/*'
    done
    if [ -d "$dir/res" ]; then
      # aapt v1 reads neither <id name=".."/> nor android:lStar inside declare-styleable
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
    fi
  done
  touch "$aars/.unpacked"
fi
resdirs=(); pkgs=()
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
  [ -f "$dir/AndroidManifest.xml" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^$' | sort -u | paste -sd: -)
aapt package -f -m -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${resdirs[@]}" --auto-add-overlay --extra-packages "$extra" \
  --non-constant-id -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
# the project's own R.java stays; res/values/public.xml keeps its ids
rm -f "$target/generated-sources/r/app/zenmerex/android/R.java"
