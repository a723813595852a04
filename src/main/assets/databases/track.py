#!/usr/bin/env python3
# Prints the SQL blob literal of the sample track (entry 1, "River Walk") used in sample.sql.
# Format of entry.data: big-endian segments of int nPoints, int ARGB colour, double lat, double lng
# of the first point, then (nPoints - 1) x (float dLat, float dLng) with each point = first - d.
import struct

SEGMENTS = [
    (0xFFD32F2F, [(-33.9500, 115.0600), (-33.9485, 115.0625), (-33.9470, 115.0655),
                  (-33.9480, 115.0690), (-33.9500, 115.0710)]),
    (0xFF1976D2, [(-33.9500, 115.0710), (-33.9520, 115.0680), (-33.9515, 115.0640)]),
]

blob = b""
for colour, points in SEGMENTS:
    lat0, lng0 = points[0]
    blob += struct.pack(">iidd", len(points), struct.unpack(">i", struct.pack(">I", colour))[0], lat0, lng0)
    for lat, lng in points[1:]:
        blob += struct.pack(">ff", lat0 - lat, lng0 - lng)
print("X'" + blob.hex().upper() + "'")
