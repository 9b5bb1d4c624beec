-- Seed of the AR server stand-in (arstub.ARServer): the AR metadata tables, four forms with their
-- tables and rows, and the SQL Server views that the form-size report reads, computed from H2's
-- INFORMATION_SCHEMA (row counts; DISK_SPACE_USED in 8 KB pages).

CREATE TABLE arschema (schemaId INT PRIMARY KEY, name VARCHAR(254), schemaType INT);
CREATE TABLE field (schemaId INT, fieldId INT, fieldName VARCHAR(254), fOption INT);
CREATE TABLE field_attach (schemaId INT, fieldId INT);

-- Form types: 1 regular, 2 join (a join form has no tables of its own).
INSERT INTO arschema VALUES (100, 'Sample:Orders', 1), (101, 'Sample:Customers', 1),
	(102, 'Sample:Documents', 1), (103, 'Sample:Order Customers', 2);
INSERT INTO field VALUES (100, 1, 'Request ID', 1), (100, 3, 'Create Date', 1),
	(102, 1, 'Request ID', 1), (102, 3, 'Create Date', 1),
	(102, 536880912, 'Scan', 2), (102, 536880913, 'Signature', 2);
INSERT INTO field_attach VALUES (102, 536880912), (102, 536880913);

-- c3 is the create date in seconds since the epoch, at noon UTC.
CREATE TABLE T100 (c1 VARCHAR(15) PRIMARY KEY, c3 INT, c8 VARCHAR(255));
INSERT INTO T100 SELECT 'ORD' || X, 1577880000 + X / 25 * 86400, REPEAT('Order line ', 20) FROM SYSTEM_RANGE(1, 20000);
CREATE TABLE S100 (c1 VARCHAR(15) PRIMARY KEY, c8 VARCHAR(1000));
INSERT INTO S100 SELECT 'ORD' || X, REPEAT('Clerk ', 150) FROM SYSTEM_RANGE(1, 1500);
CREATE TABLE H100 (entryId VARCHAR(15) PRIMARY KEY, u0 VARCHAR(1000), t0 INT);
INSERT INTO H100 SELECT 'ORD' || X, REPEAT('Demo ', 200), 1577880000 FROM SYSTEM_RANGE(1, 2500);

CREATE TABLE T101 (c1 VARCHAR(15) PRIMARY KEY, c3 INT, c8 VARCHAR(255));
INSERT INTO T101 VALUES ('CUS1', 1609502400, 'Acme'), ('CUS2', 1640995200, 'Globex');

CREATE TABLE T102 (c1 VARCHAR(15) PRIMARY KEY, c3 INT, c8 VARCHAR(255));
INSERT INTO T102 VALUES ('DOC1', 1651406400, 'Contract'), ('DOC2', 1651406400, 'Invoice');
CREATE TABLE B102 (c1 VARCHAR(15) PRIMARY KEY, c536880912 VARCHAR(255), c536880913 VARCHAR(255));
INSERT INTO B102 VALUES ('DOC1', 'contract.pdf', 'sign.png'), ('DOC2', 'invoice.pdf', NULL);
CREATE TABLE B102C536880912 (entryId VARCHAR(15) PRIMARY KEY, c536880912 VARBINARY(2000000));
INSERT INTO B102C536880912 SELECT 'DOC' || X, CAST(REPEAT('%PDF-', 240000) AS VARBINARY) FROM SYSTEM_RANGE(1, 3);
CREATE TABLE B102C536880913 (entryId VARCHAR(15) PRIMARY KEY, c536880913 VARBINARY(1000));
INSERT INTO B102C536880913 VALUES ('DOC1', X'89504E47');

CREATE SCHEMA sys;
CREATE VIEW sys.tables AS SELECT table_name AS name, table_name AS object_id
	FROM INFORMATION_SCHEMA.TABLES WHERE table_schema = 'PUBLIC' AND table_type = 'BASE TABLE';
CREATE VIEW sys.dm_db_partition_stats AS SELECT table_name AS object_id, 1 AS index_id,
	row_count_estimate AS row_count, DISK_SPACE_USED(table_schema || '.' || table_name) / 8192 AS reserved_page_count
	FROM INFORMATION_SCHEMA.TABLES WHERE table_schema = 'PUBLIC' AND table_type = 'BASE TABLE';

-- Writes the store out, so DISK_SPACE_USED counts the rows above.
CHECKPOINT;
