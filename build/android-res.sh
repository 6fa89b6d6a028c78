#!/bin/bash
# Makes the AndroidX AARs usable by this Maven build: unpacks each AAR's classes.jar into target/classes
# (on both the compile and test class paths), rewrites the parts of their res/ that Debian's aapt 1 can
# read, and packages the app's resources with them into target/resources.ap_ for Robolectric. The app's
# own R stays the hand-written src/main/java/com/sollarix/ai/R.java (ids pinned by res/values/public.xml),
# so the R.java that aapt writes for com.sollarix.ai is dropped; the libraries' R classes are kept.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/aar-x $T/aar-res $T/generated-sources/r
pkgs=()
resdirs=()
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    x=$T/aar-x/$name
    if [ ! -d "$x" ]; then
        mkdir -p "$x" && unzip -q -o "$aar" -d "$x"
        [ -f "$x/classes.jar" ] && unzip -q -o "$x/classes.jar" -d $T/classes
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
    if [ -f "$x/res/values/values.xml" ] && [ -n "$pkg" ]; then
        r=$T/aar-res/$name
        if [ ! -d "$r" ]; then
            mkdir -p "$r/values"
            # aapt 1 knows ids only as <item type="id">, and android:lStar is newer than its framework.
            sed -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' \
                "$x/res/values/values.xml" > "$r/values/values.xml"
            case "$name" in core-splashscreen*) cp -r "$x"/res/drawable* "$r"/ 2>/dev/null || true ;; esac
        fi
        pkgs+=("$pkg")
        resdirs+=(-S "$r")
    fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx com.sollarix.ai | paste -sd:)
aapt package -m -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ \
    -J $T/generated-sources/r --extra-packages "$extra"
rm -f $T/generated-sources/r/com/sollarix/ai/R.java
