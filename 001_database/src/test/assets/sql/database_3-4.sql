/* Version 4 adds a column that the table has already, so it fails. */
ALTER TABLE `user` ADD COLUMN `name` TEXT;
