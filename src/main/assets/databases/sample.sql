-- Sample content of the bundled database (assets/databases/sample.db, named in config.properties).
-- Rebuild after an edit:  rm -f sample.db && sqlite3 sample.db < sample.sql
-- (then raise assets_db_subversion in config.properties so installed copies are replaced).
-- The track blob of entry 1 is printed by track.py. Text columns default to '' because the
-- screens compare them with equals(""); entry.data stays NULL where an entry has no track.

CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE category (
  _id INTEGER PRIMARY KEY, title TEXT DEFAULT '', type TEXT DEFAULT '', sv INTEGER DEFAULT 0,
  del TEXT DEFAULT 'n', prio INTEGER DEFAULT 0, description TEXT DEFAULT '', image TEXT DEFAULT '',
  mapMarkerName TEXT DEFAULT '');

CREATE TABLE entry (
  _id INTEGER PRIMARY KEY, cidA TEXT DEFAULT '', cidB TEXT DEFAULT '', cidC TEXT DEFAULT '',
  tag TEXT DEFAULT '', title TEXT DEFAULT '', summary TEXT DEFAULT '',
  detail1 TEXT DEFAULT '', detail2 TEXT DEFAULT '', detail3 TEXT DEFAULT '', web TEXT DEFAULT '',
  sv INTEGER DEFAULT 0, del TEXT DEFAULT 'n',
  image1 TEXT DEFAULT '', image1Xrefid TEXT DEFAULT '', image2 TEXT DEFAULT '', image2Xrefid TEXT DEFAULT '',
  image3 TEXT DEFAULT '', image3Xrefid TEXT DEFAULT '', image4 TEXT DEFAULT '', image4Xrefid TEXT DEFAULT '',
  lat TEXT DEFAULT '', long TEXT DEFAULT '', rating TEXT DEFAULT '', danger TEXT DEFAULT '',
  easiest TEXT DEFAULT '', easy TEXT DEFAULT '', intermediate TEXT DEFAULT '', advanced TEXT DEFAULT '',
  extreme TEXT DEFAULT '', trailtype TEXT DEFAULT '', distance TEXT DEFAULT '', time TEXT DEFAULT '',
  hours TEXT DEFAULT '', phone TEXT DEFAULT '', email TEXT DEFAULT '',
  linktext1 TEXT DEFAULT '', link1 TEXT DEFAULT '', linktext2 TEXT DEFAULT '', link2 TEXT DEFAULT '',
  linktext3 TEXT DEFAULT '', link3 TEXT DEFAULT '', linktext4 TEXT DEFAULT '', link4 TEXT DEFAULT '',
  prio INTEGER DEFAULT 0, data BLOB, webUrl TEXT DEFAULT '');

CREATE TABLE point (
  _id INTEGER PRIMARY KEY, entry_id TEXT DEFAULT '', mapMarkerName TEXT DEFAULT '',
  markerSizeOffset TEXT DEFAULT '', tapShowAction TEXT DEFAULT '', entryActionEntryId TEXT DEFAULT '',
  audioActionFileName TEXT DEFAULT '', text TEXT DEFAULT '', lat TEXT DEFAULT '', long TEXT DEFAULT '',
  sv INTEGER DEFAULT 0, del TEXT DEFAULT 'n');

CREATE TABLE drawer (
  _id INTEGER PRIMARY KEY, type TEXT DEFAULT '', title TEXT DEFAULT '', text1 TEXT DEFAULT '',
  text2 TEXT DEFAULT '', image1 TEXT DEFAULT '', image2 TEXT DEFAULT '', sv INTEGER DEFAULT 0,
  linktext1 TEXT DEFAULT '', link1 TEXT DEFAULT '', linktext2 TEXT DEFAULT '', link2 TEXT DEFAULT '',
  linktext3 TEXT DEFAULT '', link3 TEXT DEFAULT '', linktext4 TEXT DEFAULT '', link4 TEXT DEFAULT '',
  prio INTEGER DEFAULT 0, del TEXT DEFAULT 'n');

CREATE TABLE config (_id INTEGER PRIMARY KEY, key TEXT DEFAULT '', value TEXT DEFAULT '', sv INTEGER DEFAULT 0);

CREATE TABLE marker (_id INTEGER PRIMARY KEY, name TEXT DEFAULT '', data TEXT DEFAULT '', sv INTEGER DEFAULT 0,
  del TEXT DEFAULT 'n');

-- Categories: "place" opens the map on a long press, "stream" opens the radio screen, "hidden" is never listed.
INSERT INTO category (_id, title, type, prio, description, image, mapMarkerName) VALUES
 (1, 'Walks', 'list', 1, 'Walking trails', '<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 48 48" width="48" height="48"><circle cx="24" cy="24" r="22" fill="#2E7D32"/><path d="M14 34 L24 12 L34 34 Z" fill="#FFFFFF"/></svg>', 'walk'),
 (2, 'Beaches', 'place', 2, 'Beaches and lookouts', '<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 48 48" width="48" height="48"><circle cx="24" cy="24" r="22" fill="#0277BD"/><rect x="10" y="28" width="28" height="6" fill="#FFF59D"/></svg>', 'beach'),
 (3, 'Cafes', 'list', 3, 'Food and drink', '<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 48 48" width="48" height="48"><circle cx="24" cy="24" r="22" fill="#6D4C41"/><rect x="15" y="16" width="16" height="16" fill="#FFFFFF"/></svg>', 'cafe'),
 (4, 'Radio', 'stream', 4, 'Local radio', '<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 48 48" width="48" height="48"><circle cx="24" cy="24" r="22" fill="#C62828"/><circle cx="24" cy="24" r="8" fill="#FFFFFF"/></svg>', ''),
 (5, 'Staff notes', 'hidden', 5, 'Not listed', '', '');

INSERT INTO entry (_id, cidA, cidB, cidC, tag, title, summary, detail1, detail2, detail3, web, webUrl,
  image1, image2, image3, image3Xrefid, lat, long, rating, easiest, easy, intermediate, advanced, extreme,
  trailtype, distance, time, hours, phone, email, linktext1, link1, linktext2, link2, prio, data) VALUES
 (1, '1', '2', '', 'Family', 'River Walk', 'A loop along the river and over the old bridge',
  '<p>An easy <b>loop</b> along the river bank.</p>', '<p>Cross the old timber bridge and return on the far side.</p>',
  '<p>Dogs on a lead.</p>', 'https://walks.example.com/river', 'https://walks.example.com/river',
  'river.png', 'bridge.png', 'lookout.png', '3', '-33.950', '115.060', '4.5', '', 'y', 'y', '', '',
  'Loop', '6 km', '2 hours', '', '', '', 'Trail notes', 'https://walks.example.com/river/notes',
  'Trail map', 'https://walks.example.com/river/map', 1,
  X'00000005FFD32F2FC040F9999999999A405CC3D70A3D70A4BAC49BA6BB23D70ABB449BA6BBB43958BB03126FBC1374BC00000000BC34395800000003FF1976D2C040F9999999999A405CC48B439581063B03126F3B449BA63AC49BA63BE56042');

INSERT INTO entry (_id, cidA, cidB, title, summary, detail1, image1, lat, long, rating, danger, advanced, extreme,
  trailtype, distance, time, prio) VALUES
 (2, '1', '2', 'Cape Track', 'Rugged coastal track to the cape',
  '<p>A hard walk over granite headlands. Take water.</p>', 'cape.png', '-33.915', '115.020', '3', 'y', 'y', 'y',
  'Return', '12 km', '5 hours', 2);

INSERT INTO entry (_id, cidA, title, summary, lat, long, prio) VALUES
 (3, '2', 'Lookout Point', 'View over the bay', '-33.930', '115.100', 3);

INSERT INTO entry (_id, cidA, title, summary, detail1, image1, lat, long, rating, easiest, phone, prio) VALUES
 (4, '2', 'Surf Beach', 'Patrolled beach in summer', '<p>Patrolled on weekends from December to March.</p>',
  'beach.png', '-33.970', '115.010', '5', 'y', '+61 8 5550 0100', 4);

INSERT INTO entry (_id, cidA, tag, title, summary, detail1, web, webUrl, image1, image2, lat, long, hours,
  phone, email, linktext1, link1, prio) VALUES
 (5, '3', 'Coffee', 'Corner Cafe', 'Coffee and cakes in the main street',
  '<p>Breakfast and lunch, local produce.</p>', 'https://cafe.example.com', 'https://cafe.example.com',
  'cafe.png', 'cafe_inside.png', '-33.956', '115.076', 'Mon-Sun 7am-3pm', '+61 8 5550 0101',
  'hello@cafe.example.com', 'Menu', 'https://cafe.example.com/menu', 5);

INSERT INTO entry (_id, cidA, title, summary, lat, long, prio) VALUES
 (6, '3', 'Old Mill Bakery', 'Bread and pies', '-33.960', '115.090', 5);

-- Points: "text" (under 15 characters a toast, longer a dialog), "audio" (assets/audio/<file>), "entry"
-- (shows the linked entry with its category marker). Sizes: "sc" small, "mbc" medium and centred.
INSERT INTO point (_id, entry_id, mapMarkerName, markerSizeOffset, tapShowAction, entryActionEntryId,
  audioActionFileName, text, lat, long) VALUES
 (1, '1', 'info', 'sc', 'text', '', '', 'Toilets', '-33.9485', '115.0625'),
 (2, '1', 'info', 'mbc', 'text', '', '', 'The old timber bridge was built in 1905 and rebuilt after the flood of 1964.', '-33.9480', '115.0690'),
 (3, '1', 'audio', 'mbc', 'audio', '', 'clip.wav', '', '-33.9520', '115.0680'),
 (4, '1', '', '', 'entry', '3', '', '', '-33.930', '115.100'),
 (5, '4', 'info', 'sc', 'text', '', '', 'Lifeguards', '-33.9705', '115.0110');

-- Drawer: "page" opens DrawerPageActivity with this row, "restart" goes back to the start screen.
INSERT INTO drawer (_id, type, title, text1, text2, image1, image2, linktext1, link1, linktext2, link2, prio) VALUES
 (1, 'restart', 'Home', '', '', '', '', '', '', '', '', 1),
 (2, 'page', 'About', '<p>A guide to the walks, beaches and cafes around town.</p>',
  '<p>Content is updated from the server when a network is available.</p>', 'about.png', '', 'Visitor centre',
  'https://visit.example.com', 'Weather', 'https://weather.example.com', 2),
 (3, 'page', 'Getting here', '<p>Buses run daily from the city.</p>', '', '', '', 'Timetable',
  'https://transport.example.com/timetable', '', '', 3);

INSERT INTO config (_id, key, value) VALUES
 (1, 'splashScreenImage', 'splash.png'),
 (2, 'splashDisplayTimeMsec', '1000'),
 (3, 'mainScreenImage', 'main.png'),
 (4, 'locationReferenceLat', '-33.955'),
 (5, 'locationReferenceLong', '115.075'),
 (6, 'locationReferenceName', 'Town centre'),
 (7, 'radioStreamingUrl1', 'http://radio-server.example/one/playlist.m3u8'),
 (8, 'radioStreamingUrl2', 'http://radio-server.example/two/playlist.m3u8'),
 (9, 'radioStreamingImage1', 'radio1.png'),
 (10, 'radioStreamingImage2', 'radio2.png'),
 (11, 'playStoreUrl', 'https://store.example.com/apps/sample'),
 (12, 'privacyUrl', 'https://www.example.com/privacy'),
 (13, 'disclaimerUrl', 'https://www.example.com/disclaimer');

INSERT INTO marker (_id, name, data) VALUES
 (1, 'walk', '<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 24 32" width="24" height="32"><path d="M12 0 C5 0 0 5 0 12 C0 21 12 32 12 32 C12 32 24 21 24 12 C24 5 19 0 12 0 Z" fill="#2E7D32"/><circle cx="12" cy="12" r="5" fill="#FFFFFF"/></svg>'),
 (2, 'beach', '<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 24 32" width="24" height="32"><path d="M12 0 C5 0 0 5 0 12 C0 21 12 32 12 32 C12 32 24 21 24 12 C24 5 19 0 12 0 Z" fill="#0277BD"/><circle cx="12" cy="12" r="5" fill="#FFF59D"/></svg>'),
 (3, 'cafe', '<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 24 32" width="24" height="32"><path d="M12 0 C5 0 0 5 0 12 C0 21 12 32 12 32 C12 32 24 21 24 12 C24 5 19 0 12 0 Z" fill="#6D4C41"/><rect x="7" y="7" width="10" height="10" fill="#FFFFFF"/></svg>'),
 (4, 'info', '<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 24 24" width="24" height="24"><circle cx="12" cy="12" r="11" fill="#F9A825"/><rect x="10" y="9" width="4" height="10" fill="#000000"/><circle cx="12" cy="6" r="2" fill="#000000"/></svg>'),
 (5, 'audio', '<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 24 24" width="24" height="24"><circle cx="12" cy="12" r="11" fill="#6A1B9A"/><path d="M9 7 L18 12 L9 17 Z" fill="#FFFFFF"/></svg>');
