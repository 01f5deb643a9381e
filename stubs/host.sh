#!/usr/bin/env bash
# Starts the stand-in host (standin.host.Host) in the current folder, with the mod's jar and the mixin agent.
# Usage: host.sh [--client NAME [op]]   (build first: mvn -B verify at the project root)
here=$(cd "$(dirname "$0")" && pwd)
: "${JAVA_HOME:=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}"
side=SERVER; [ "${1:-}" = --client ] && side=CLIENT
exec "$JAVA_HOME/bin/java" -Dmixinagent.side=$side $HOST_OPTS -javaagent:"$here/target/stubs.jar" \
  -cp "$here/target/stubs.jar:$here/target/lib/*:$here/../mod/target/ralvovo.jar" standin.host.Host "$@"
