#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes, res/ aside),
# then runs Debian's aapt over the app's res, Capacitor's res and the AARs' res. It writes
# target/resources.ap_ (resources and assets, read by Robolectric) and the R classes of the
# libraries into target/generated-sources/r. The app's own R.java files are committed and stay.
#   build/resources.sh <project dir> <capacitor src/main dir>
set -euo pipefail
base=$1
capacitor=$2
out=$base/target
framework=/usr/share/android-framework-res/framework-res.apk

[ -d "$capacitor/java" ] || { echo "missing $capacitor: run npm ci first" >&2; exit 1; }
command -v aapt >/dev/null && [ -f "$framework" ] || { echo "needs Debian's aapt and android-framework-res" >&2; exit 1; }

unzip_all() { # unzip exits 11 when an exclude pattern matches nothing
  unzip -qq -o "$@" || [ $? -eq 11 ]
}

mkdir -p "$out/aar" "$out/classes"
packages=com.getcapacitor.android
res_args=()
for aar in "$out"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/aar/$name
  if [ ! -d "$dir" ]; then
    unzip_all "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip_all "$jar" -d "$out/classes"
    done
    if [ -d "$dir/res" ]; then
      # aapt v1 takes no <id name=".."/> and no attributes newer than its framework (API 29).
      find "$dir/res" -name '*.xml' -exec perl -0pi -e '
        s#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g;
        s#\s*<item name="android:(lStar|windowSplashScreen\w*)">.*?</item>##gs;
        s#\s*<item name="android:windowLayoutInDisplayCutoutMode">always</item>##g;
        s#\s*<attr name="android:lStar"\s*/>##g;
        s#\s+android:lStar="[^"]*"##g;
      ' {} +
    fi
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages=$packages:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  fi
done

rm -f "$out/classes/META-INF/MANIFEST.MF"
rm -rf "$out/assets" "$out/generated-sources/r"
mkdir -p "$out/assets" "$out/generated-sources/r"
cp -r "$capacitor/assets/." "$out/assets/"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$out/assets/"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" -S "$capacitor/res" "${res_args[@]}" \
  -A "$out/assets" -I "$framework" \
  -J "$out/generated-sources/r" --extra-packages "$packages" \
  -F "$out/resources.ap_"

# The committed io.qualezo.dashboard.R is the app's R class; aapt's copy goes.
rm -f "$out/generated-sources/r/io/qualezo/dashboard/R.java"

# android:lStar (0x01010647) was taken out for aapt but androidx.core reads its index at run
# time: put it back into ColorStateListItem, in sorted place, and move the later indices up.
find "$out/generated-sources/r" -name R.java -exec perl -0pi -e '
  if (/int\[\] ColorStateListItem = \{([^}]*)\}/) {
    my @ids = split /,/, $1;
    s/^\s+|\s+$//g for @ids;
    my $pos = grep { hex($_) < 0x01010647 } @ids;
    splice @ids, $pos, 0, "0x01010647";
    my $array = join(", ", @ids);
    s/(int\[\] ColorStateListItem = \{)[^}]*\}/$1 $array }/;
    s/(int ColorStateListItem_\w+ = )(\d+);/$1 . ($2 >= $pos ? $2 + 1 : $2) . ";"/ge;
    s/(\n(\s*)public static final int ColorStateListItem_android_alpha = \d+;)/$1\n$2public static final int ColorStateListItem_android_lStar = $pos;/;
  }
' {} +
