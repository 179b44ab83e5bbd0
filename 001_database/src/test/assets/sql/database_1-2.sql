/* Version 2 gives every user a level. */
UPDATE `user`
   SET `level` = 1
 WHERE `level` IS NULL;
