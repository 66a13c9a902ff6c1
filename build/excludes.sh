#!/usr/bin/env bash
# Rewrites pom.xml's compiler excludes to the first-commit files that do not compile yet:
# compiles the whole tree with javac and drops the files with errors until the rest compiles.
# Usage: build/excludes.sh [class path]   (the class path defaults to the one maven-dependency-plugin gives)
set -euo pipefail
cd "$(dirname "$0")/.."
cp=${1:-}
if [ -z "$cp" ]; then
  mvn -q -B generate-sources >/dev/null
  mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt -DincludeScope=compile >/dev/null
  cp="$(tr : "\n" < target/cp.txt | grep -v "\.aar$" | paste -sd:):target/classes"
fi
out=$(mktemp -d); list=$(mktemp)
find src/main/java stubs/android target/generated-sources/r -name '*.java' | sort > "$list"
while :; do
  if javac -nowarn -Xmaxerrs 100000 -proc:none -encoding UTF-8 --release 17 -cp "$cp" -d "$out" @"$list" > "$out.log" 2>&1; then break; fi
  bad=$(grep -oE '^[^ :]+\.java:[0-9]+: error' "$out.log" | cut -d: -f1 | sort -u)
  [ -n "$bad" ] || { cat "$out.log" >&2; exit 1; }
  grep -vxF "$bad" "$list" > "$list.2" || true; mv "$list.2" "$list"
done
excl=$(find src/main/java -name '*.java' | sort | grep -vxFf "$list" | sed 's|^src/main/java/|            <exclude>|; s|$|</exclude>|')
awk -v excl="$excl" '/EXCLUDES-BEGIN/ {print; print excl; skip=1; next} /EXCLUDES-END/ {skip=0} !skip' pom.xml > pom.xml.new
mv pom.xml.new pom.xml
rm -rf "$out" "$out.log" "$list"
echo "excluded: $(grep -c '<exclude>' pom.xml)"
