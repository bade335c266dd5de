#!/usr/bin/env bash
# Compiles the whole app (src/main/java, stubs/java, generated R) with javac, without failing:
# writes every error to target/errors.txt and prints the count. For the work before the app compiles.
set -uo pipefail
cd "$(dirname "$0")/.."
[ -s target/classpath.txt ] && [ -d target/aar-files ] || mvn -q -B initialize dependency:build-classpath \
  -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=compile >/dev/null
tmp=$(mktemp -d)
manifest=src/main/AndroidManifest.xml
[ -f "$manifest" ] || { manifest=$tmp/AndroidManifest.xml
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.talronix.production"/>' > "$manifest"; }
mkdir -p src/main/res
if R_OUT=$tmp/r APK=$tmp/res.ap_ MANIFEST=$manifest bash scripts/resources.sh > "$tmp/aapt.log" 2>&1; then
  mkdir -p target/last-good-r && rm -rf target/last-good-r/* && cp -r "$tmp"/r/* target/last-good-r/
else
  echo "aapt FAILED (using the last R that aapt made):"; grep -v '^$' "$tmp/aapt.log" | head -n 40
fi
find src/main/java stubs/java target/last-good-r -name '*.java' 2>/dev/null > "$tmp/sources"
javac -d "$tmp/out" -proc:none -nowarn -encoding UTF-8 -Xmaxerrs 100000 -Xlint:none \
  -cp "target/classes:$(cat target/classpath.txt)" @"$tmp/sources" > "$tmp/errors.txt" 2>&1
mv "$tmp/errors.txt" target/errors.txt
echo "javac errors: $(grep -c ': error:' target/errors.txt)  (list: target/errors.txt)"
rm -rf "$tmp"
