CREATE TABLE IF NOT EXISTS Tracks(trackId TEXT PRIMARY KEY, audioSource TEXT, artist TEXT, title TEXT, artworkURL TEXT, permalinkUrl TEXT, purchaseUrl TEXT, streamUrl TEXT, trackType INTEGER, trackDate TEXT);
CREATE TABLE IF NOT EXISTS Songs(songId TEXT PRIMARY KEY, trackId TEXT, songTitle TEXT);
CREATE TABLE IF NOT EXISTS Videos(videoId TEXT PRIMARY KEY, videoName TEXT, videoDesc TEXT, videoDate TEXT);
CREATE TABLE IF NOT EXISTS Downloads(downloadId TEXT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS Login(loginId TEXT PRIMARY KEY ASC, userId TEXT, username TEXT, password TEXT, token TEXT);
