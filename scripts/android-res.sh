#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of every AAR on the class path, compiles the resources with
# aapt v1 (the app's res with the ids of the checked-in R.java, and the libraries' R classes), and tells
# Robolectric where the binary resources are.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/aar-x" "$t/generated-sources/r" "$t/test-classes/com/android/tools"

resdirs=() pkgs=()
for aar in "$t"/aar/*.aar; do
  [ -e "$aar" ] || continue
  n=$(basename "$aar" .aar)
  x=$t/aar-x/$n
  if [ ! -d "$x" ]; then
    mkdir -p "$x"
    unzip -q -o "$aar" -d "$x"
    for j in "$x"/classes.jar "$x"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -qq -o "$j" -d "$t/classes"; fi
    done
    # aapt v1 does not know aapt2's <id name="x"/> shorthand.
    [ -d "$x/res" ] && find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  fi
  if [ -d "$x/res" ] && [ -s "$x/R.txt" ]; then
    resdirs+=(-S "$x/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done

# framework-res.apk (API 29) lacks android:attr/lStar, which androidx.core uses: a tiny extension package adds it.
ext=$t/lstar
if [ ! -f "$ext/lstar.apk" ]; then
  mkdir -p "$ext/res/values"
  cat > "$ext/AndroidManifest.xml" <<'X'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
X
  cat > "$ext/res/values/attrs.xml" <<'X'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
X
  aapt package -f -x -M "$ext/AndroidManifest.xml" -S "$ext/res" -I "$fw" -F "$ext/lstar.apk"
fi

# As AGP merges ui-test-manifest into test builds (resources.apk serves only Robolectric): the tests' host activity
# for Compose rules.
mkdir -p "$t/test-manifest"
sed 's|</application>|    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>|' \
  "$root/src/main/AndroidManifest.xml" > "$t/test-manifest/AndroidManifest.xml"

first=${pkgs[0]}
extra=$(IFS=:; echo "${pkgs[*]:1}")
assets=(); [ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$t/test-manifest/AndroidManifest.xml" -S "$root/src/main/res" "${resdirs[@]}" \
  "${assets[@]}" -I "$fw" -I "$ext/lstar.apk" -F "$t/resources.apk" -J "$t/generated-sources/r" \
  --output-text-symbols "$t" --custom-package "$first" --extra-packages "$extra" 2>&1 \
  | { grep -v 'is beyond type entryCount' || true; }

# The checked-in R.java must agree with the table aapt built.
rjava=$root/src/main/java/ru/melvelix/app/R.java
bad=0
while read -r type name id; do
  got=$(grep -E "^int $type $name " "$t/R.txt" | awk '{print $4}')
  if [ "$got" != "$id" ]; then echo "R.java $type.$name = $id, aapt gave ${got:-nothing}" >&2; bad=1; fi
done < <(awk '/static final class/ {type=$5} /public static int/ {gsub(/;/,""); print type, $4, $6}' "$rjava")
[ $bad = 0 ] || exit 1

cat > "$t/test-classes/com/android/tools/test_config.properties" <<X
android_resource_apk=$t/resources.apk
android_merged_manifest=$t/test-manifest/AndroidManifest.xml
android_custom_package=ru.melvelix.app
X
