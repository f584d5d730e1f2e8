#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R with Debian's aapt (v1), since Maven has no
# Android plug-in here: main AARs go into target/classes, test AARs into target/test-classes, and
# the app's res is linked with every main AAR's res into target/app.ap_, which Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || { echo "needs: apt-get install aapt android-framework-res" >&2; exit 1; }
mkdir -p "$t/classes" "$t/test-classes" "$t/aar/x" "$t/generated-sources/r"

unpack() { # aar, classes folder
  local name; name=$(basename "$1" .aar)
  local dir="$t/aar/x/$name"
  if [ ! -d "$dir" ]; then mkdir -p "$dir" && (cd "$dir" && jar xf "../../../../$1"); fi
  for jarfile in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jarfile" ] && (cd "$2" && jar xf "$OLDPWD/$jarfile")
  done
  return 0
}

packages=()
resdirs=()
for aar in "$t"/aar/main/*.aar; do
  unpack "$aar" "$t/classes"
  dir="$t/aar/x/$(basename "$aar" .aar)"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    fixed="$dir/res-aapt1"
    if [ ! -d "$fixed" ]; then
      cp -r "$dir/res" "$fixed"
      # aapt v1 knows neither aapt2's <id name=…/> nor API 31's android:lStar.
      find "$fixed" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"\/>/d' {} +
    fi
    resdirs+=(-S "$fixed")
  fi
done
for aar in "$t"/aar/test/*.aar; do unpack "$aar" "$t/test-classes"; done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I "$framework" -m -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/app.ap_"
javac --release 17 -nowarn -d "$t/classes" $(find "$t/generated-sources/r" -name R.java)

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=local.khang.punchlink
PROPS
