-- Stand-in (stubs/oa): the OA system's password procedure. When the stored (upper-case MD5) password of
-- that id equals the old one, the new one is stored and flag 1 returned; else flag 2 and a message.
CREATE PROCEDURE HrmResource_UpdatePassword(IN p_id INTEGER, IN p_old VARCHAR(64), IN p_new VARCHAR(64), OUT p_flag INTEGER, OUT p_msg VARCHAR(200))
MODIFIES SQL DATA
BEGIN ATOMIC
  DECLARE v_count INTEGER;
  SET p_msg = NULL;
  SELECT COUNT(*) INTO v_count FROM HrmResource WHERE id = p_id AND password = p_old;
  IF v_count > 0 THEN
    UPDATE HrmResource SET password = p_new WHERE id = p_id;
    SET p_flag = 1;
  ELSE
    SET p_flag = 2;
    SET p_msg = 'The old password is wrong';
  END IF;
END
