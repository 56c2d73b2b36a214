#!/usr/bin/env bash
# Builds the core and the example client bundle, then runs the example application in Equinox:
#   example/run.sh FOLDER EXPORT_FOLDER
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
[ $# -eq 2 ] || { echo "usage: $0 FOLDER EXPORT_FOLDER" >&2; exit 2; }
folder=$(realpath "$1")
export_folder=$(realpath -m "$2")
mvn -q -B -f "$here/../pom.xml" install -DskipTests
mvn -q -B -f "$here/pom.xml" package
workspace=$(mktemp -d)
trap 'rm -rf "$workspace"' EXIT
java -jar "$here/target/eclipse/plugins/org.eclipse.equinox.launcher.jar" -data "$workspace" "$folder" "$export_folder"
