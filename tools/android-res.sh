#!/usr/bin/env bash
# Android build glue for a Maven-only build (run by exec-maven-plugin in generate-sources).
#  1. AARs copied by maven-dependency-plugin to target/aar-files/ are unzipped to target/aars/<name>/,
#     their classes.jar (+ libs/*.jar) into target/classes
#  2. public.xml generated from the hand-written R.java, so aapt keeps the app's FIXED ids
#  3. Debian aapt (v1) compiles app + AAR resources into target/app-resources.ap_ and
#     generates R.java for every AAR package (target/generated-sources/aapt)
set -euo pipefail
BASE=$(cd "${1:-.}" && pwd)
T=$BASE/target
AARS=$T/aars
MANIFEST=$BASE/src/main/AndroidManifest.xml
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || {
  echo "android-res.sh: need Debian packages: apt-get install -y aapt android-framework-res" >&2; exit 1; }

PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
RJAVA=$BASE/src/main/java/${PKG//.//}/R.java

# nothing to do when the AARs, res/, the manifest, R.java and this script are as at the last run
STAMP=$T/android-res.stamp
NEW_STAMP=$( { stat -c "%n %s" "$T"/aar-files/*.aar; cat "$MANIFEST" "$RJAVA" "$0"; find "$BASE/src/main/res" -type f | sort | xargs md5sum; } | md5sum)
if [ -f "$STAMP" ] && [ "$(cat "$STAMP")" = "$NEW_STAMP" ] && [ -f "$T/app-resources.ap_" ] && [ -d "$T/generated-sources/aapt" ] && [ -f "$T/classes/.aars-unpacked" ]; then
  echo "android-res.sh: up to date"; exit 0
fi
rm -f "$STAMP"

# 1. AAR classes onto the JVM class path
mkdir -p "$T/classes"
rm -rf "$AARS"; mkdir -p "$AARS"
for f in "$T"/aar-files/*.aar; do
  unzip -qo "$f" -d "$AARS/$(basename "$f" .aar)"
done
for d in "$AARS"/*/; do
  for j in "$d"classes.jar "$d"libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
done
# Debian's aapt is v1 with an API 29 framework-res.apk (the API 35 arsc in android-all uses
# offset16/compact entries aapt v1 cannot read). Adapt AAR values: aapt2's <id name="x"/>
# shorthand -> <item type="id" .../>, and drop references to framework attrs newer than API 29
# (e.g. android:lStar); the R fields those would have produced are stubbed below.
FWATTRS=$T/framework-attrs.txt
aapt dump resources "$FRAMEWORK" 2>/dev/null | grep -oE 'spec resource 0x[0-9a-f]+ android:attr/[A-Za-z0-9_]+' \
  | sed 's#.*attr/##' | sort -u > "$FWATTRS"
find "$AARS" -path '*/res/values*' -name '*.xml' | while read -r f; do
  sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' "$f"
  # (an <item>/<attr> spread over several lines, e.g. core-splashscreen's values-v31
  #  android:windowSplashScreenAnimationDuration, is dropped up to its closing tag)
  awk -v fw="$FWATTRS" 'BEGIN { while ((getline a < fw) > 0) known[a] = 1 }
    skip { if (index($0, endtag)) skip = 0; next }
    match($0, /<(attr|item) name="android:[A-Za-z0-9_]+"/) {
      n = substr($0, RSTART, RLENGTH); tag = (n ~ /^<attr/) ? "attr" : "item"
      sub(/.*android:/, "", n); sub(/"$/, "", n)
      if (!(n in known)) {
        if ($0 ~ /\/>[ \t]*$/ || index($0, "</" tag ">")) next
        skip = 1; endtag = "</" tag ">"; next
      }
    }
    { print }' "$f" > "$f.tmp" && mv "$f.tmp" "$f"
done
rm -f "$T/classes/META-INF/MANIFEST.MF"; touch "$T/classes/.aars-unpacked"
# the manifest as aapt v1 gets it: without attributes newer than API 29 (android:dataExtractionRules)
FW=$FWATTRS perl -pe 'BEGIN { open F, "<", $ENV{FW}; while (<F>) { chomp; $k{$_} = 1 } }
  s/\s+android:(\w+)="[^"]*"/exists $k{$1} ? $& : ""/ge' "$MANIFEST" > "$T/AndroidManifest.xml"

# 2. stage app res + public.xml pinned to R.java
STAGE=$T/res-app
rm -rf "$STAGE"; cp -r "$BASE/src/main/res" "$STAGE"; mkdir -p "$STAGE/values"
# real style names (R field names have '.' turned into '_')
grep -rhoE '<style[^>]+name="[^"]+"' "$STAGE"/values* | sed 's/.*name="\([^"]*\)"/\1/' | sort -u > "$T/style-names.txt"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  awk -v stylesf="$T/style-names.txt" '
    BEGIN { while ((getline s < stylesf) > 0) { k = s; gsub(/\./, "_", k); style[k] = s } }
    /static final class [A-Za-z_]+/ { match($0, /class [A-Za-z_]+/); type = substr($0, RSTART + 6, RLENGTH - 6) }
    /static int [A-Za-z0-9_]+ *= *[0-9]+ *;/ {
      line = $0; sub(/.*static int /, "", line); split(line, kv, /[ =;]+/)
      name = kv[1]; if (type == "style" && (name in style)) name = style[name]
      printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\" />\n", type, name, kv[2]
    }' "$RJAVA"
  echo '</resources>'
} > "$STAGE/values/public.xml"

# 3. aapt: app res first (base), each AAR res as an auto-added overlay
RES_ARGS=(); EXTRA=()
for d in "$AARS"/*/; do
  [ -d "$d/res" ] && RES_ARGS+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$PKG" ] && EXTRA+=("$p")
  fi
done
GEN=$T/generated-sources/aapt
rm -rf "$GEN"; mkdir -p "$GEN"
EXTRA_LIST=$(printf '%s\n' "${EXTRA[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/AndroidManifest.xml" -I "$FRAMEWORK" -S "$STAGE" "${RES_ARGS[@]}" \
  -J "$GEN" --extra-packages "$EXTRA_LIST" --output-text-symbols "$T" \
  -F "$T/app-resources.ap_"

# the app keeps its hand-written R.java: check aapt agrees with it, then drop aapt's copy
awk '/static final class/ { match($0, /class [A-Za-z_]+/); type = substr($0, RSTART + 6, RLENGTH - 6) }
     /static int [A-Za-z0-9_]+ *= *[0-9]+ *;/ { l = $0; sub(/.*static int /, "", l); split(l, kv, /[ =;]+/); printf "%s %s 0x%08x\n", type, kv[1], kv[2] }' "$RJAVA" | sort > "$T/R.expected"
awk '$1 == "int" { print $2, $3, $4 }' "$T/R.txt" | sort > "$T/R.all"
MISSING=$(comm -23 "$T/R.expected" "$T/R.all")
if [ -n "$MISSING" ]; then echo "android-res.sh: aapt ids differ from R.java:" >&2; echo "$MISSING" >&2; exit 1; fi
rm -f "$GEN/${PKG//.//}/R.java"
# every symbol a library's R.txt promises must exist in its generated R class (else NoSuchFieldError)
for d in "$AARS"/*/; do
  [ -s "$d/R.txt" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  R="$GEN/${p//.//}/R.java"; [ -f "$R" ] || continue
  awk '$1 == "int" || $1 == "int[]" { print $1, $2, $3 }' "$d/R.txt" | while read -r kind type name; do
    grep -q "public static final int\(\[\]\)\? $name\b" "$R" && continue
    if [ "$kind" = "int[]" ]; then val="{}"; else
      alt=${name/_android_/_}   # styleable index of a dropped android: attr -> its app twin
      val=$(sed -n "s/.*public static final int $alt *= *\([0-9xa-fA-F]*\);.*/\1/p" "$R" | head -1); val=${val:-0}
    fi
    echo "android-res.sh: stub $p.R.$type.$name = $val" >&2
    awk -v t="$type" -v decl="public static final $kind $name = $val;" '
      { print } $0 ~ "public static final class " t " *\\{" { print "        " decl }' "$R" > "$R.tmp" && mv "$R.tmp" "$R"
  done
done
echo "$NEW_STAMP" > "$STAMP"
echo "android-res.sh: $(ls "$AARS" | wc -l) AARs, ${#EXTRA[@]} library R classes, resources -> $T/app-resources.ap_"
