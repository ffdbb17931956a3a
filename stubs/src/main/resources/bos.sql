CREATE TABLE IF NOT EXISTS bos_user (id BIGINT PRIMARY KEY, name VARCHAR, phone VARCHAR, picturefield VARCHAR, enable CHAR(1));
MERGE INTO bos_user KEY (id) VALUES (1, 'admin', '13800000000', 'user/1.png', '1');
