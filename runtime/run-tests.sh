#!/usr/bin/env bash
# The in-platform tests (the runtime module's integration-test phase runs this): starts the assembled
# Eclipse 3.3 with configuration-tests/config.ini, whose application (bundle com.m7.nitrox.runtime.tests)
# runs src/test/java with JUnit: the headless tests, then the workbench ones under the display that is set
# or an Xvfb started here (skipped, and counted so, when no display can be had), then the log check.
# Fresh configuration and workspace each run. Ends with "N passed, N failed" and fails on a failure.
set -uo pipefail
. "$(dirname "$0")/eclipse-env.sh"

target=$RUNTIME_DIR/target
conf=$target/test-configuration
ws=$target/test-workspace
result=$target/in-platform-tests.txt
home=$target/test-home
rm -rf "$conf" "$ws" "$result" "$home"
mkdir -p "$conf" "$home"
cp "$ECLIPSE_DIR/configuration-tests/config.ini" "$conf/"

ensure_display || echo "[tests] no display: the workbench tests are skipped"
java_cmd "$conf"
# the web-application launch tests: the Tomcat 5.5 of the servers/ module, the JBoss stand-in, and a
# home folder of the tests' own where they write the Tomcat 5 defaults (m7.tomcat5.properties)
JAVA_CMD=("${JAVA_CMD[0]}" "-Dnitrox.tests.result=$result" "-Dnitrox.tomcat55.home=$RUNTIME_DIR/../servers/target/tomcat-5.5.23"
    "-Dnitrox.jboss.home=$RUNTIME_DIR/../stubs/jboss/target/jboss"
    "-Duser.home=$home" "-Dnitrox.tests.home=$home" "${JAVA_CMD[@]:1}")
timeout 300 "${JAVA_CMD[@]}" -data "$ws" 2>&1 | tee "$target/in-platform-tests.log"
stop_display

if [ ! -s "$result" ]; then
    echo "[tests] the test application wrote no result (see $target/in-platform-tests.log, $ws/.metadata/.log)"
    echo "0 passed, 1 failed"
    exit 1
fi
line=$(cat "$result")
echo "$line"
case "$line" in *" 0 failed"*) exit 0 ;; *) exit 1 ;; esac
