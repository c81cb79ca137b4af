#!/bin/bash
# Starts Where is my Velobox, as built by `mvn package`. JCEF needs the JVM's libjsig.so preloaded.
JAVA_BIN=$(readlink -f "$(command -v java)")
[ -n "$JAVA_HOME" ] && JAVA_BIN=$JAVA_HOME/bin/java
cd "$(dirname "$0")" || exit 1
LD_PRELOAD="${JAVA_BIN%/bin/java}/lib/libjsig.so" exec "$JAVA_BIN" -jar target/whereismyvelobox.jar "$@"
