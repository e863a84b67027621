#!/usr/bin/env bash
# Builds the app and runs Maven with the given goals (default: test). Installs Debian's aapt and
# the Android framework resources it links against when they are missing.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update && apt-get install -y aapt android-framework-res
fi
# Robolectric runs Android 15 (SDK 35), which needs Java 21 or newer.
for jdk in /usr/lib/jvm/temurin-2[1-9]-jdk-* /usr/lib/jvm/java-2[1-9]-openjdk-*; do
  [ -x "$jdk/bin/java" ] && { export JAVA_HOME="$jdk"; break; }
done
[ $# -gt 0 ] || set -- test
exec mvn -B "$@"
