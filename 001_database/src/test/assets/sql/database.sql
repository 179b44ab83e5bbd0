/* The test app's database. */
CREATE TABLE `user` (
    `id` INTEGER PRIMARY KEY AUTOINCREMENT,
    `name` TEXT UNIQUE,
    `age` INTEGER,
    `active` INTEGER NOT NULL DEFAULT 0,
    `score` REAL,
    `weight` REAL,
    `level` INTEGER,
    `grade` INTEGER,
    `tags` TEXT,
    `city` TEXT DEFAULT 'Paris'
);
