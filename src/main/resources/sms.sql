-- The SMS table that A, SmsDbUtilByMysql and CopyOfSmsDbUtil write.
CREATE TABLE IF NOT EXISTS SMS (
	smsId VARCHAR(64) NOT NULL PRIMARY KEY,
	phone VARCHAR(32),
	msg VARCHAR(1024),
	submitTime TIMESTAMP NULL,
	status INT,
	protocol VARCHAR(16),
	sqno VARCHAR(64),
	sendTime TIMESTAMP NULL,
	result INT,
	resultMsg VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;
