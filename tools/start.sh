#!/usr/bin/env bash
# Starts the app: MainActivity under Robolectric with the stand-ins of stubs/ (see README).
# Extra Maven options pass through, e.g. -Dstart.login=anna -Dstart.password=anna-pass.
set -euo pipefail
cd "$(dirname "$0")/.."
graphics=()
if [ "$(uname -m)" = "x86_64" ]; then
  graphics=(-Dstart.args="-Drobolectric.graphicsMode=NATIVE -Drobolectric.pixelCopyRenderMode=hardware")
fi
exec mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "${graphics[@]}" "$@"
