#!/usr/bin/env bash
# Starts the Eclipse IDE with the SQL log plug-in and the stand-ins of stubs/, as build.sh
# materialised it. Usage: DISPLAY=:1 ./start-ide.sh [WORKSPACE]
set -e
. "$(dirname "$0")/env.sh"
workspace=$(realpath -m "${1:-$root/target/workspace}")
cd "$root"/product/target/products/com.lanronia.talon.sqllog.ide/linux/gtk/*/
exec "$JAVA_HOME/bin/java" -jar plugins/org.eclipse.equinox.launcher_*.jar -data "$workspace"
