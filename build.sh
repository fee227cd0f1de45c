#!/usr/bin/env bash
# Builds the plug-in, the stand-ins and the product, and runs every test inside the IDE workbench.
# Needs an X display: DISPLAY must be set (see README.md).
set -e
. "$(dirname "$0")/env.sh"
cd "$root"
"$MVN" -B verify "$@"
