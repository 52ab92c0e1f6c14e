#!/usr/bin/env bash
# kotlin-maven-plugin has no <excludes>. This writes OUT_DIR/kotlin-sources.args, a kotlinc
# argument file naming, by their real paths (so compiler errors point at the real files), every
# .kt and .java file under SRC_DIR except those matched by EXCLUDED (the comma-separated list that
# javac gets as <excludes>: paths relative to SRC_DIR, exact or ending in /**), and
# OUT_DIR/stub/SourcesFromArgfile.kt, an empty Kotlin file without which the plugin says
# "No sources to compile" and skips kotlinc.
# Every .kt and .java file under EXTRA_DIR (stubs/sdk) is named too.
# usage: kotlin-sources.sh SRC_DIR OUT_DIR EXCLUDED [EXTRA_DIR]
set -euo pipefail
src=$(cd "$1" && pwd) out=$2 list=${3:-}
mkdir -p "$out/stub"
echo "// placeholder: kotlinc's sources come from kotlin-sources.args" > "$out/stub/SourcesFromArgfile.kt"
patterns=()
while IFS= read -r p; do
  p=${p//[[:space:]]/}; if [ -n "$p" ]; then patterns+=("$p"); fi
done < <(printf '%s\n' "$list" | tr ',' '\n')
args=$out/kotlin-sources.args; : > "$args"
n=0 x=0
while IFS= read -r rel; do
  rel=${rel#./} skip=
  for p in ${patterns[@]+"${patterns[@]}"}; do
    case $p in
      */\*\*) [[ $rel == "${p%/\*\*}"/* ]] && skip=1 ;;
      *) [ "$rel" = "$p" ] && skip=1 ;;
    esac
  done
  if [ -n "$skip" ]; then x=$((x+1)); continue; fi
  printf '%s\n' "$src/$rel" >> "$args"; n=$((n+1))
done < <(cd "$src" && find . -type f \( -name '*.java' -o -name '*.kt' \) | sort)
if [ -d "${4:-}" ]; then
  find "$(cd "$4" && pwd)" -type f \( -name '*.java' -o -name '*.kt' \) | sort >> "$args"
fi
echo "kotlin-sources: $n files for kotlinc, $x excluded"
