# Sourced by run.sh and run-tests.sh: the assembled Eclipse 3.3 (target/eclipse), the java command that
# starts its Equinox on Java 17, a display (the one set, else an Xvfb started here) and the GTK settings.

RUNTIME_DIR=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
ECLIPSE_DIR=$RUNTIME_DIR/target/eclipse
XVFB_PID=
# gtkrc (no print backends) after GTK's default rc files, which GTK2_RC_FILES replaces
export GTK2_RC_FILES="${GTK2_RC_FILES:-/etc/gtk-2.0/gtkrc:$HOME/.gtkrc-2.0}:$RUNTIME_DIR/gtkrc"

# java_cmd CONFIG_DIR: prints nothing, sets the array JAVA_CMD to start Equinox 3.3 with CONFIG_DIR.
# Equinox 3.3 needs the Java 6 profile its jar carries to boot on Java 17; osgi.noShutdown=false ends the
# framework when the application returns, and src/start/Start.java then ends the process, as Eclipse's launcher
# does; boot delegation as Eclipse 3.3's own launcher set it.
java_cmd() {
    local osgi
    osgi=$ECLIPSE_DIR/plugins/$(cat "$ECLIPSE_DIR/osgi.jar.name")
    local java=java
    [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/java" ] && java=$JAVA_HOME/bin/java
    JAVA_CMD=("$java" -Xmx1024m
        "-Dosgi.java.profile=jar:file:$osgi!/JavaSE-1.6.profile"
        -Dosgi.noShutdown=false -Dosgi.compatibility.bootdelegation=true
        "-Dosgi.install.area=file:$ECLIPSE_DIR/"
        -cp "$osgi" "$RUNTIME_DIR/src/start/Start.java" -configuration "file:$1/" -clean -consoleLog)
    # Equinox 3.3 takes Java 17's os.arch "amd64" for the arch and motif for the window system on Linux
    [ "$(uname -m)" = x86_64 ] && JAVA_CMD+=(-os linux -ws gtk -arch x86_64)
    return 0
}

# ensure_display: keeps DISPLAY when set; else installs Xvfb and GTK 2 through apt when missing (as root)
# and starts Xvfb on a free display number. Returns 1 when no display can be had. x86_64 only (SWT 3.3).
ensure_display() {
    [ -n "${DISPLAY:-}" ] && return 0
    if [ "$(uname -m)" != x86_64 ]; then
        echo "[eclipse] no SWT 3.3 for $(uname -m): no display" >&2
        return 1
    fi
    if ! command -v Xvfb >/dev/null || ! ldconfig -p | grep -q 'libgtk-x11-2.0.so.0'; then
        if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then
            echo "[eclipse] installing xvfb libgtk2.0-0 (apt-get)" >&2
            { apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q xvfb libgtk2.0-0; } \
                > "$RUNTIME_DIR/target/apt-get.log" 2>&1 || { echo "[eclipse] apt-get failed: target/apt-get.log" >&2; return 1; }
        else
            echo "[eclipse] Xvfb or GTK 2 missing, and cannot install them (apt-get as root)" >&2
            return 1
        fi
    fi
    local n=99
    while [ -e "/tmp/.X11-unix/X$n" ] || [ -e "/tmp/.X$n-lock" ]; do n=$((n + 1)); done
    Xvfb ":$n" -screen 0 1280x1024x24 -nolisten tcp > "$RUNTIME_DIR/target/xvfb.log" 2>&1 &
    XVFB_PID=$!
    for _ in $(seq 50); do
        [ -e "/tmp/.X11-unix/X$n" ] && break
        sleep 0.2
    done
    if ! kill -0 "$XVFB_PID" 2>/dev/null; then
        echo "[eclipse] Xvfb did not start: target/xvfb.log" >&2
        XVFB_PID=
        return 1
    fi
    export DISPLAY=":$n"
    echo "[eclipse] Xvfb on DISPLAY=$DISPLAY" >&2
}

stop_display() {
    if [ -n "$XVFB_PID" ]; then
        kill "$XVFB_PID" 2>/dev/null
        wait "$XVFB_PID" 2>/dev/null
        XVFB_PID=
    fi
}
