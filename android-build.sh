#!/usr/bin/env bash
# Android part of the plain-Maven build; pom.xml runs it in generate-sources, after
# maven-dependency-plugin has copied the AARs to target/aar-files/{main,test}/.
#  1. AAR classes (classes.jar, libs/*.jar) -> target/classes (main) and target/test-classes (test)
#  2. AAR res/ -> target/android/res/<aar>/, made readable by Debian's aapt (Android 10 / API 29)
#  3. aapt -> target/android/resources.ap_ (binary resource table, for Robolectric)
#             target/generated-sources/r (R classes of the libraries)
#     The app's own R (src/main/java/<package>/R.java) is checked against the table, not replaced.
#  4. target/test-classes/com/android/tools/test_config.properties (Robolectric binary resources)
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
MANIFEST=src/main/AndroidManifest.xml

need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f "$FW" ] || need+=(android-framework-res)
command -v unzip >/dev/null || need+=(unzip)
if [ ${#need[@]} -gt 0 ]; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then
    echo "android-build: installing ${need[*]} with apt-get" >&2
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
  else
    echo "android-build: missing ${need[*]}: apt-get install ${need[*]}" >&2; exit 1
  fi
fi

manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }

# this runs before resources are copied and anything is compiled: start the class dirs afresh, so no
# class of an AAR version that is no longer a dependency stays behind
rm -rf "$T/aar" "$T/android" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
mkdir -p "$T/aar" "$T/android/res" "$T/android/assets" "$T/generated-sources/r" "$T/classes" "$T/test-classes"

# 1. unpack the AARs and their classes
for scope in main test; do
  dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
  for aar in "$T/aar-files/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    d=$T/aar/$scope/$(basename "$aar" .aar)
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
  done
  rm -rf "$dest/META-INF/MANIFEST.MF" "$dest/META-INF/versions" "$dest/module-info.class"
done

# 2. library resources. aapt 10 knows no framework attribute newer than API 29 (android:lStar, ...)
#    and not aapt2's short <id name=".."/>. An unknown <attr name="android:X"/> of a declare-styleable
#    becomes a local attr android_X, so the library's R field <Styleable>_android_X still exists.
aapt dump resources "$FW" 2>/dev/null \
  | sed -n 's/.*spec resource 0x01[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\).*/\1/p' | sort -u > "$T/android/framework-attrs.txt"
S=() P=()
for d in "$T"/aar/main/*/; do
  d=${d%/}; n=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$T/android/res/$n"; S+=(-S "$T/android/res/$n")
  fi
  [ -s "$d/R.txt" ] && P+=("$(manifest_package "$d/AndroidManifest.xml")")
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/android/assets/"
done
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/android/assets/"
sedscript=$T/android/filter.sed
ANY='reference|string|integer|boolean|color|float|dimension|fraction'
echo 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' > "$sedscript"
grep -rhoE 'name="android:[A-Za-z0-9_]+"|android:[A-Za-z0-9_]+="' "$T/android/res" \
  | sed -E 's/^name="android:([^"]*)"$/\1/; s/^android:([^=]*)="$/\1/' | sort -u \
  | comm -23 - "$T/android/framework-attrs.txt" > "$T/android/unknown-attrs.txt" || true
while read -r a; do
  echo "filtering android:$a (unknown to API 29 aapt)" >&2
  cat >> "$sedscript" <<EOF
s#<attr name="android:$a"[[:space:]]*/>#<attr name="android_$a" format="$ANY"/>#g
/<item name="android:$a"[[:space:]>]/d
s#[[:space:]]*android:$a="[^"]*"##g
EOF
done < "$T/android/unknown-attrs.txt"
find "$T/android/res" -name '*.xml' -exec sed -i -f "$sedscript" {} +

# 3. aapt: app res first (it wins), library res as overlays
pkg=$(manifest_package "$MANIFEST")
extra=$(IFS=:; echo "${P[*]}")
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -S src/main/res "${S[@]}" -I "$FW" \
  -F "$T/android/resources.ap_" -J "$T/generated-sources/r" ${extra:+--extra-packages "$extra"}

appr=$T/generated-sources/r/${pkg//.//}/R.java
ids() { # "class.name=0x..." of every int field of an R.java
  awk '/ class [A-Za-z_]+ *\{/ { for (i = 1; i < NF; i++) if ($i == "class") c = $(i + 1) }
       match($0, /int +[A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/) {
         s = substr($0, RSTART, RLENGTH); sub(/^int +/, "", s); gsub(/ /, "", s)
         split(s, f, "="); print c "." f[1] "=" tolower(f[2]) }' "$1" | sort; }
if [ -f "src/main/java/${pkg//.//}/R.java" ]; then
  # only the fields whose resource is defined here are compared; the others stay unbacked
  bad=$(LC_ALL=C join -t= <(ids "src/main/java/${pkg//.//}/R.java" | LC_ALL=C sort -t= -k1,1) <(ids "$appr" | LC_ALL=C sort -t= -k1,1) \
        | awk -F= '$2 != $3')
  if [ -n "$bad" ]; then
    echo "android-build: these ids of src/main/java/${pkg//.//}/R.java differ from the compiled table" \
         "(pin them in src/main/res/values/public.xml):" >&2
    echo "$bad" >&2; exit 1
  fi
  rm "$appr"   # the checked-in R is the app's R
fi

# 4. Robolectric: binary resources from the aapt output
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/$MANIFEST
android_resource_apk=$PWD/$T/android/resources.ap_
android_merged_assets=$PWD/$T/android/assets
android_custom_package=$pkg
EOF
echo "android-build: $(ls "$T/aar/main" | wc -l) AARs, ${#P[@]} library R classes, resources in $T/android/resources.ap_" >&2
