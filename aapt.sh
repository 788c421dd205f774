#!/bin/sh
# Unzips every AAR (and apklib) that Maven copied to target/aar, puts its classes on the class path (target/classes),
# then runs aapt: R.java for the app package, the extra app packages and every library package that has res,
# plus the binary resource apk that Robolectric reads (target/resources.ap_).
set -e
S="-S src/main/res" P="com.garronia.app:com.garronia.resources"
mkdir -p target/classes target/generated-sources/r
for a in target/aar/*.aar target/aar/*.apklib; do
  [ -f "$a" ] || continue
  d="${a%.*}"
  unzip -qo "$a" -d "$d"
  [ -d "$d/src" ] && cp -r "$d/src/." target/generated-sources/r/
  case "$a" in  # an apklib brings sources (above), res, and an old support-v4 jar in libs/ that must not replace 28.0.0
    *.aar) for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d target/classes; done;;
  esac
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  case "$d" in */androidx.*) ;; *) S="$S -S $d/res";; esac
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
f=target/generated-sources/r/com/viewpagerindicator/IcsLinearLayout.java
[ -f $f ] && sed -i "s/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/" $f
/usr/bin/aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $S -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$P" \
  -J target/generated-sources/r -F target/resources.ap_
