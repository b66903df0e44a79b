#!/usr/bin/env bash
# Starts the app under Robolectric (the Android host here): prints the first screen's texts and
# writes a screenshot to target/start.png.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false | grep -E '^(screen|screenshot):|BUILD|ERROR'
