#!/bin/bash
# Builds the program if needed, starts the stand-in server, then the MIDlet in MicroEmulator's
# window on a 240x320 device. Songs go in phone/.microemulator/filesystem/e:/Music/.
# On a machine without a screen: xvfb-run -s "-screen 0 640x480x24" ./start.sh
set -e
cd "$(dirname "$0")"
PORT=${STANDIN_PORT:-18080}
if [ ! -f target/classpath.txt ] || [ -n "$(find src stubs pom.xml -newer target/classpath.txt -print -quit)" ]; then
	mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
fi
CP=target/classes:$(cat target/classpath.txt)
mkdir -p "phone/.microemulator/filesystem/e:/Music"
java -cp "$CP" standin.StandInServer "$PORT" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
java -Duser.home="$PWD/phone" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "$CP" \
	org.microemu.app.Main --appclassloader system --rms file \
	--impl org.microemu.cldc.file.FileSystem \
	--device org/microemu/device/resizable/device240x320.xml \
	--logCallLocation false --quit \
	bwb.bootstrap.MPMidlet --propertiesjad MPMidlet.jad
