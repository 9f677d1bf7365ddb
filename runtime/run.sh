#!/usr/bin/env bash
# Starts Eclipse 3.3 with the plug-in installed, as its users run it: the runtime that the build assembles in
# runtime/target/eclipse (built first when missing), the workbench on the workspace given with -data
# (default: runtime/target/workspace), in the Debug perspective. Uses $DISPLAY, else starts Xvfb.
#   runtime/run.sh [-data WORKSPACE] [other Eclipse 3.3 arguments]
set -euo pipefail
. "$(dirname "$0")/eclipse-env.sh"

if [ ! -f "$ECLIPSE_DIR/osgi.jar.name" ]; then
    (cd "$RUNTIME_DIR/.." && mvn -B -q package -DskipTests)
fi
mkdir -p "$RUNTIME_DIR/target"
args=("$@")
case " $* " in *" -data "*) ;; *) args+=(-data "$RUNTIME_DIR/target/workspace") ;; esac

ensure_display || { echo "[eclipse] no display: cannot start the workbench" >&2; exit 1; }
trap stop_display EXIT
java_cmd "$ECLIPSE_DIR/configuration"
"${JAVA_CMD[@]}" "${args[@]}"
