#!/usr/bin/env bash
# 1. unpack every AAR that `mvn dependency:copy-dependencies` put in TARGET_DIR/aar-files (named
#    groupId.artifactId.aar) into TARGET_DIR/aar/<groupId.artifactId>/ and merge its classes.jar
#    (+ libs/*.jar) into TARGET_DIR/classes, which kotlinc, javac and surefire all have on their
#    class path;
# 2. compile the app's res/ plus every AAR's res/ with Debian's aapt (v1, Android 10) against
#    Debian's API-29 framework-res.apk: R.java for the app package and for every library package
#    that has resources, R.txt, and the binary resources apk that Robolectric loads.
# usage: android-resources.sh APP_PACKAGE SRC_MAIN_DIR TARGET_DIR
set -euo pipefail
pkg=$1 src=$2 target=$3
aar_files=$target/aar-files aars=$target/aar classes=$target/classes gen=$target/generated-sources/aapt
FRAMEWORK=${AAPT_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

extract() { # extract ARCHIVE DEST [patterns...] with unzip, or with the JDK's jar where unzip is missing
  local archive=$1 dest=$2; shift 2; mkdir -p "$dest"
  if command -v unzip >/dev/null && [ "${AAR_EXTRACT:-}" != jar ]; then
    unzip -qq -o "$archive" "$@" -d "$dest" 2>/dev/null || [ $? -eq 11 ]  # 11: a pattern matched nothing
  else
    local names=(); for n in "$@"; do names+=("${n%/\*}"); done   # jar takes directory names, not globs
    (cd "$dest" && jar xf "$archive" ${names[@]+"${names[@]}"})
  fi
}

rm -rf "$aars" "$gen"; mkdir -p "$aars" "$gen" "$classes" "$target/aapt"
for f in "$aar_files"/*.aar; do
  [ -e "$f" ] || continue
  d=$aars/$(basename "$f" .aar)
  extract "$f" "$d" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' 'assets/*'
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && extract "$j" "$classes"; done
done

# resources for API levels above the framework-res.apk that aapt links against (API 29) can't be
# linked (they use @android: names that API 29 lacks): drop those qualifier folders (-v30 and up)
for r in "$aars"/*/res/*-v[0-9]*; do
  [ -d "$r" ] || continue
  v=${r##*-v}; v=${v%%-*}
  if [[ $v =~ ^[0-9]+$ ]] && [ "$v" -gt "${AAPT_MAX_API:-29}" ]; then rm -rf "$r"; fi
done

# Framework attributes newer than API 29 that AARs declare in their declare-styleables (core >= 1.7
# declares android:lStar in ColorStateListItem): aapt can't link them against API 29, so drop
# the declaration here and, in the library R classes below, point Foo_android_<attr> at the
# index of the library's own attr Foo_<attr> (core reads app:lStar when android:lStar is absent).
NEWER_FRAMEWORK_ATTRS=${NEWER_FRAMEWORK_ATTRS:-lStar}
for a in $NEWER_FRAMEWORK_ATTRS; do
  find "$aars" -path '*/res/values*' -name '*.xml' -exec sed -i -E "/<attr name=\"android:$a\"[[:space:]]*\/>/d" {} +
done

# aapt v1 predates two forms that AARs built with aapt2 use in res/values*/*.xml:
#   <id name="x"/>                         -> <item type="id" name="x"/>
#   <attr format="..." name="android:y"/>  -> <attr name="android:y"/>  (aapt v1 reads it as a redefinition)
#   <dimen name="z">30%</dimen>            -> <item name="z" type="dimen">30%</item>
# and aapt v1 rejects a forward reference "@id/x" to an id declared later ("@+id/x") in the same file:
#   "@id/x" -> "@+id/x" in the AARs' layouts, menus, xml (same meaning; write "@+id/" in the app's own res)
find "$aars" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
  -e 's#<dimen name="([^"]*)">([^<]*%)</dimen>#<item name="\1" type="dimen">\2</item>#g' {} +
find "$aars" -path '*/res/*' ! -path '*/res/values*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +

# resource directories: the app's first (it wins), then libraries: the ones named in AAR_ORDER
# first (they override what they build on), then the rest alphabetically
res_args=(-S "$src/res")
order=(${AAR_ORDER:-com.google.android.material.material androidx.appcompat.appcompat})
dirs=()
for n in "${order[@]}"; do [ -d "$aars/$n" ] && dirs+=("$aars/$n"); done
for d in "$aars"/*; do
  case " ${order[*]} " in *" $(basename "$d") "*) ;; *) dirs+=("$d");; esac
done
declare -A lib_rtxt   # library package -> its R.txt file(s) (AARs with resources of their own)
for d in "${dirs[@]}"; do
  if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$p" ] && [ "$p" != "$pkg" ]; then lib_rtxt[$p]="${lib_rtxt[$p]:-} $d/R.txt"; fi
  fi
done
assets=(); if [ -d "$src/assets" ]; then assets=(-A "$src/assets"); fi

echo "aapt: ${#dirs[@]} AARs, ${#lib_rtxt[@]} library packages with resources of their own"
aapt package -f -m --auto-add-overlay \
  -M "$src/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${res_args[@]}" "${assets[@]}" \
  -J "$gen" \
  --output-text-symbols "$target/aapt" \
  -F "$target/resources.ap_"

# R classes of the libraries: each package gets the symbols its own R.txt lists, with the values
# aapt gave them above (like the Android Gradle plugin; far smaller than aapt's --extra-packages,
# which copies every symbol into every package)
for p in "${!lib_rtxt[@]}"; do
  out=$gen/${p//.//}/R.java; mkdir -p "$(dirname "$out")"
  # shellcheck disable=SC2086
  sort -u ${lib_rtxt[$p]} > "$target/aapt/lib-$p.R.txt"
  awk -v pkg="$p" -v lib="$p" -v newer="$NEWER_FRAMEWORK_ATTRS" '
    NR == FNR { k = $1 " " $2 " " $3; $1 = $2 = $3 = ""; sub(/^ +/, ""); val[k] = $0; next }
    { k = $1 " " $2 " " $3
      if (!(k in val) && $2 == "styleable") {   # Foo_android_<newer attr> -> Foo_<attr>
        n = split(newer, na, " ")
        for (i = 1; i <= n; i++) if ($3 ~ ("_android_" na[i] "$")) {
          alt = $1 " " $2 " " substr($3, 1, length($3) - length("_android_" na[i])) "_" na[i]
          if (alt in val) { val[k] = val[alt]; aliased++ }
        }
      }
      if (!(k in val)) { missing++; next }   # stale entries (resources of older dependency versions)
      if (!($2 in seen)) { seen[$2] = 1; types[++nt] = $2 }
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " val[k] ";\n" }
    END {
      printf "/* generated by android-resources.sh from the R.txt of the AAR(s) of package %s */\npackage %s;\n\npublic final class R {\n", lib, pkg
      for (i = 1; i <= nt; i++) printf "  public static final class %s {\n%s  }\n", types[i], body[types[i]]
      print "}"
      if (aliased) print "note: " lib ": " aliased " styleable indexes of newer framework attrs aliased" > "/dev/stderr"
      if (missing) print "note: " lib ": " missing " symbols of its R.txt not in this build, left out" > "/dev/stderr"
    }' "$target/aapt/R.txt" "$target/aapt/lib-$p.R.txt" > "$out"
done

# view binding classes from the app's layouts (as Android's view binding makes them)
python3 "$(dirname "$0")/view-binding.py" "$pkg" "$src/res" "$gen"
