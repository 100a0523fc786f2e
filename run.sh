#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator (240x320 screen), with the game-center stand-in
# server from stubs/ on 127.0.0.1:8765, where the JAD's settings point the game center.
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
CP="$(cat target/classpath.txt):target/classes"
java -cp "$CP" server.GameCenterServer 8765 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
java -cp "$CP" org.microemu.app.Main --usesystemclassloader --resizableDevice 240 320 \
  --rms file --propertiesjad target/game.jad com.game.GameMIDlet
