CREATE DATABASE IF NOT EXISTS hawk;
USE hawk;

CREATE TABLE IF NOT EXISTS devices (
    device_id INT AUTO_INCREMENT PRIMARY KEY,
    terminal_id VARCHAR(12) NOT NULL,
    phone_no VARCHAR(20),
    serial_no VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS vehicles (
    vehicle_id INT AUTO_INCREMENT PRIMARY KEY,
    plate_no VARCHAR(20),
    device_id INT
);

CREATE TABLE IF NOT EXISTS scheduled_commands (
    id INT AUTO_INCREMENT PRIMARY KEY,
    terminal_id VARCHAR(12) NOT NULL,
    command VARCHAR(100) NOT NULL,
    response VARCHAR(50) NULL,
    count INT NOT NULL DEFAULT 0,
    update_time DATETIME NULL
);
