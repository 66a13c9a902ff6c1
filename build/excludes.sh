#!/usr/bin/env bash
# Rewrites pom.xml's compiler excludes to the first-commit files that do not compile yet:
# compiles the whole tree with javac and drops the files with errors until the rest compiles.
# BUILD_DIR (default target) is the build folder to use, as -DbuildDir gives it to Maven.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=$(realpath -m "${BUILD_DIR:-target}")
exec 9>/tmp/huajin-pom.lock; flock 9
mvn -q -B -DbuildDir="$dir" generate-sources >/dev/null
mvn -q -B -DbuildDir="$dir" dependency:build-classpath -Dmdep.outputFile="$dir/cp.txt" -DincludeScope=compile >/dev/null
cp="$(tr : '\n' < "$dir/cp.txt" | grep -v '\.aar$' | paste -sd:):$(ls "$dir"/aar-x/*/classes.jar | paste -sd:)"
out=$(mktemp -d); list=$(mktemp)
find src/main/java stubs/android "$dir/generated-sources/r" -name '*.java' | sort > "$list"
while ! javac -nowarn -Xmaxerrs 100000 -proc:none -encoding UTF-8 --release 17 -cp "$cp" -d "$out" @"$list" > "$out.log" 2>&1; do
  bad=$(grep -oE '^[^ :]+\.java:[0-9]+: error' "$out.log" | cut -d: -f1 | sort -u)
  [ -n "$bad" ] || { cat "$out.log" >&2; exit 1; }
  grep -vxF "$bad" "$list" > "$list.2" || true; mv "$list.2" "$list"
done
excl=$(find src/main/java -name '*.java' | sort | grep -vxFf "$list" | sed 's|^src/main/java/|            <exclude>|; s|$|</exclude>|' || true)
awk -v excl="$excl" '/EXCLUDES-BEGIN/ {print; if (excl != "") print excl; skip=1; next} /EXCLUDES-END/ {skip=0} !skip' pom.xml > pom.xml.new
mv pom.xml.new pom.xml
rm -rf "$out" "$out.log" "$list" "$list.2"
echo "excluded: $(grep -c '<exclude>' pom.xml)"
