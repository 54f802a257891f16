#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs, puts their classes on the class path,
# ports TitlePageIndicator from its source zip to androidx, runs Debian's aapt to write R and
# the resource package, and tells Robolectric where both are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || {
    echo "build-res.sh: needs Debian's aapt and android-framework-res (apt-get install -y aapt android-framework-res)" >&2
    exit 1
}
rm -rf "$T/aar" "$T/vpi" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/vpi/src/com/viewpagerindicator" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

res_args=(-S src/main/res)
packages=()
for f in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$f" .aar)"
    unzip -q -o "$f" -d "$d"
    unzip -q -o "$d/classes.jar" -d "$T/classes"
    if [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
        res_args+=(-S "$d/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
    fi
done

rm -rf "$T/classes/META-INF"

# ViewPagerIndicator 2.4.1 ships as source: only TitlePageIndicator and its interface are used.
vpi="$T/aar/vpi"
unzip -q -o "$T"/aars/library-*.apklib -d "$vpi"
for c in TitlePageIndicator PageIndicator; do
    sed -E -e 's/android\.support\.v4\.view\.(ViewPager|PagerAdapter)/androidx.viewpager.widget.\1/g' \
           -e 's/android\.support\.v4\.view\./androidx.core.view./g' \
        "$vpi/src/com/viewpagerindicator/$c.java" > "$T/vpi/src/com/viewpagerindicator/$c.java"
done
res_args+=(-S "$vpi/res")
packages+=(com.viewpagerindicator)

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
EOF
