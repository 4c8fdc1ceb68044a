#!/usr/bin/env bash
# Android build glue for a Maven-only build (run by exec-maven-plugin in generate-sources).
#  1. AARs copied by maven-dependency-plugin to target/aar-files/ are unzipped to target/aars/<name>/,
#     their classes.jar (+ libs/*.jar) into target/classes
#  2. public.xml generated from the hand-written R.java, so aapt keeps the app's FIXED ids
#  3. Debian aapt (v1) compiles app + AAR resources into target/app-resources.ap_ and
#     generates R.java for every AAR package (target/generated-sources/aapt); the build fails unless
#     aapt's ids are R.java's
# It does nothing while its inputs are unchanged (target/android-res.stamp).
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
  -F "$T/app-resources.ap_" 2>&1 | { grep -v "nothing matches overlay file" || true; }

# the app keeps its hand-written R.java: check aapt agrees with it, then drop aapt's copy
awk '/static final class/ { match($0, /class [A-Za-z_]+/); type = substr($0, RSTART + 6, RLENGTH - 6) }
     /static int [A-Za-z0-9_]+ *= *[0-9]+ *;/ { l = $0; sub(/.*static int /, "", l); split(l, kv, /[ =;]+/); printf "%s %s 0x%08x\n", type, kv[1], kv[2] }' "$RJAVA" | sort > "$T/R.expected"
awk '$1 == "int" { print $2, $3, $4 }' "$T/R.txt" | sort > "$T/R.all"
MISSING=$(comm -23 "$T/R.expected" "$T/R.all")
if [ -n "$MISSING" ]; then echo "android-res.sh: aapt ids differ from R.java:" >&2; echo "$MISSING" >&2; exit 1; fi
rm -f "$GEN/${PKG//.//}/R.java"
# every symbol a library's R.txt promises must exist in its generated R class (else NoSuchFieldError):
# stub the missing ones (a styleable index of a dropped android: attr takes its app twin's value)
STUBS=$T/android-res-stubs.txt; : > "$STUBS"
for d in "$AARS"/*/; do
  [ -s "$d/R.txt" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  R="$GEN/${p//.//}/R.java"; [ -f "$R" ] || continue
  awk -v lib="$p" -v out="$STUBS" '
    FNR == 1 { f++ }
    f != 2 && match($0, /public static final class [A-Za-z_]+/) { cls = substr($0, RSTART + 26, RLENGTH - 26) }
    f == 1 { if (match($0, /public static final int(\[\])? [A-Za-z0-9_]+/)) {
               n = substr($0, RSTART, RLENGTH); sub(/.* /, "", n); have[cls "." n] = 1
               if (match($0, /= *-?[0-9xa-fA-F]+;/)) { v = substr($0, RSTART, RLENGTH); gsub(/[= ;]/, "", v); val[cls "." n] = v } }
             next }
    f == 2 { if (($1 == "int" || $1 == "int[]") && !(($2 "." $3) in have)) {
               if ($1 == "int[]") v = "{}"; else { a = $3; sub(/_android_/, "_", a); v = (($2 "." a) in val) ? val[$2 "." a] : 0 }
               add[$2] = add[$2] "        public static final " $1 " " $3 " = " v ";\n"; have[$2 "." $3] = 1
               print "stub " lib ".R." $2 "." $3 " = " v >> out }
             next }
    { print } /public static final class [A-Za-z_]+ *\{/ && (cls in add) { printf "%s", add[cls] }
  ' "$R" "$d/R.txt" "$R" > "$R.tmp"; mv "$R.tmp" "$R"
done
echo "$NEW_STAMP" > "$STAMP"
echo "android-res.sh: $(ls "$AARS" | wc -l) AARs, ${#EXTRA[@]} library R classes, $(wc -l < "$STUBS") R fields stubbed (target/android-res-stubs.txt), resources -> $T/app-resources.ap_"
