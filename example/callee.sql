CREATE PROCEDURE dba.log_total()
BEGIN
	DECLARE message VARCHAR(40) DEFAULT 'total computed';
	SET message = message || ' and logged';
END
