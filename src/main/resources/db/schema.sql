-- Tables of the battery data collector (MariaDB). Load it into the service's database:
--   mariadb dc < src/main/resources/db/schema.sql
-- Each load also creates the monthly data table of the current month.

CREATE TABLE IF NOT EXISTS battery_params (
    id            INT AUTO_INCREMENT PRIMARY KEY,
    cm_ip         VARCHAR(64) NOT NULL,
    btg_id        INT NOT NULL,
    delay         INT,
    save_interval INT
);

SET @ddl = CONCAT('CREATE TABLE IF NOT EXISTS nx_data_dc_', DATE_FORMAT(NOW(), '%Y_%m'), ' (',
    'id BIGINT PRIMARY KEY, ',
    'point_guid VARCHAR(128) NOT NULL, ',
    'tag VARCHAR(128), ',
    '`value` VARCHAR(64), ',
    '`timestamp` DATETIME NOT NULL, ',
    'KEY idx_point_time (point_guid, `timestamp`))');
PREPARE create_month FROM @ddl;
EXECUTE create_month;
DEALLOCATE PREPARE create_month;
