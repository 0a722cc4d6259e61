CREATE PROCEDURE dba.order_total()
BEGIN
	DECLARE price NUMERIC(10,2) DEFAULT 19.99;
	DECLARE quantity INTEGER;
	DECLARE total NUMERIC(10,2);
	-- the total comes from the two locals above
	SET quantity = 3;
	SET total = price * quantity;
	CALL log_total();
	SET quantity = quantity + 1;
END
