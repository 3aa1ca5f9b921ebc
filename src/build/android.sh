#!/usr/bin/env bash
# Android build steps Maven has no plugin for (run by antrun at generate-sources):
# unpacks the AARs that dependency:copy-dependencies put in target/aars, compiles their resources
# and the app's with Debian's aapt2, links them with every id of the committed R.java files kept,
# and writes Robolectric's test_config.properties.
set -euo pipefail
root=$(cd "$(dirname "$0")/../.." && pwd)
cd "$root"
t=$root/target
work=$t/android
gen=$t/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$work" "$gen"
mkdir -p "$work/flat" "$work/assets" "$gen" "$t/classes" "$t/test-classes/com/android/tools"

# Classes of each AAR go to the class path (test-only AARs to the test classes); resources to aapt2.
packages=()
libs=()
for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/aar/$name
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    dest=$t/classes
    case $name in androidx.test*) dest=$t/test-classes ;; esac
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$work/flat/$name.zip"
        libs+=(-R "$work/flat/$name.zip")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt2 compile --dir src/main/res -o "$work/flat/app.zip"

# Debian's framework-res is API 29; AndroidX uses android:attr/lStar (API 31): a tiny extra include.
mkdir -p "$work/lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
    > "$work/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
    > "$work/lstar/res/values/attrs.xml"
aapt package -f -x -M "$work/lstar/AndroidManifest.xml" -S "$work/lstar/res" -F "$work/lstar.apk"

# Ids pinned to the committed R classes: "tv.galdalio.player:type/name = 0x7f......".
committed="src/main/java/tv/galdalio/player/R.java src/main/java/androidx/lifecycle/runtime/R.java src/main/java/androidx/recyclerview/R.java"
# shellcheck disable=SC2086
awk '
    /class [a-z]+ *\{/ { match($0, /class [a-z]+/); type = substr($0, RSTART + 6, RLENGTH - 6) }
    type != "styleable" && /static int [A-Za-z0-9_]+ *= *[0-9x]/ {
        line = $0
        sub(/.*static int /, "", line); sub(/;.*/, "", line)
        split(line, kv, / *= */)
        name = kv[1]; value = kv[2]
        if (type == "style") gsub(/_/, ".", name)
        if (value !~ /^0x/) value = sprintf("0x%08x", value)
        printf "tv.galdalio.player:%s/%s = %s\n", type, name, tolower(value)
    }' $committed | sort -u > "$work/stable-ids.txt"

extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$work/resources.ap_" -I "$framework" -I "$work/lstar.apk" \
    --manifest src/main/AndroidManifest.xml --stable-ids "$work/stable-ids.txt" --auto-add-overlay \
    --java "$gen" --extra-packages "$extra" --output-text-symbols "$work/R.txt" \
    "${libs[@]}" -R "$work/flat/app.zip"

# Every committed id that the link produced must have kept its value.
awk 'NR == FNR { split($1, a, "[:/]"); k = a[2] "/" a[3]; gsub(/\./, "_", k); pinned[k] = $3; next }
     ($2 "/" $3) in pinned && pinned[$2 "/" $3] != $4 {
         print "android.sh: " $2 "/" $3 " is " $4 ", R.java says " pinned[$2 "/" $3]; bad = 1 }
     END { exit bad }' "$work/stable-ids.txt" "$work/R.txt"

# The committed R classes stand; the other library R classes are compiled from the link.
rm -f "$gen/tv/galdalio/player/R.java" "$gen/androidx/lifecycle/runtime/R.java" "$gen/androidx/recyclerview/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$work/assets
android_resource_apk=$work/resources.ap_
android_custom_package=tv.galdalio.player
EOF
