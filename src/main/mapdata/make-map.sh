#!/bin/sh
# Makes ../assets/area.map (the map file config.properties names) from area.osm, a small hand-written
# OSM extract, with the mapsforge map writer 0.4.1 run as an Osmosis 0.43.1 plugin. The writer has its
# own class path (mapwriter-pom.xml), apart from the app's mapsforge 0.18.0.
set -e
cd "$(dirname "$0")"
CP=$(mktemp)
mvn -q -f mapwriter-pom.xml dependency:build-classpath -Dmdep.outputFile="$CP"
java -cp "$(cat "$CP")" org.openstreetmap.osmosis.core.Osmosis -q \
  -p org.mapsforge.map.writer.osmosis.MapFileWriterPluginLoader \
  --read-xml file=area.osm \
  --mapfile-writer file=../assets/area.map bbox=-34.00,115.00,-33.90,115.15 \
    map-start-position=-33.95,115.07 map-start-zoom=14 type=ram
rm -f "$CP"
