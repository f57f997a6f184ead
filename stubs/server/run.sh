#!/usr/bin/env bash
# Quote server stand-in (not the real quote service): starts stubs/server/QuoteServer.java with
# Java's source launcher on the jars the project's pom resolves (jsonrpc2-server, jsonrpc2-base,
# json-smart). Run from the project root:  bash stubs/server/run.sh [port] [dataDir]
# Defaults: port 8765, dataDir stubs/data. Runs until killed.
set -euo pipefail
cd "$(dirname "$0")/../.."
cp_file="$(mktemp)"
trap 'rm -f "$cp_file"' EXIT
mvn -q -B dependency:build-classpath -Dmdep.outputFile="$cp_file" \
    -DincludeArtifactIds=jsonrpc2-server,jsonrpc2-base,json-smart,accessors-smart,asm >&2
java -cp "$(cat "$cp_file")" stubs/server/QuoteServer.java "$@"
