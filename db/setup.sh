#!/bin/bash
# Installs MariaDB where it is missing, starts it on 127.0.0.1:3306, creates the databases
# eform (the platform's) and eform_target (a second one, target of DataBaseTransfer) with the
# user eform/eform, and loads db/schema.sql into eform.
set -e
cd "$(dirname "$0")"
if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
# The code names its tables in mixed case: table names are compared without case.
cat > /etc/mysql/mariadb.conf.d/99-eform.cnf <<CNF
[mysqld]
lower_case_table_names=1
bind-address=127.0.0.1
port=3306
CNF
if [ "$(mariadb -uroot -N -e 'select @@lower_case_table_names' 2>/dev/null)" = "0" ]; then
  mariadb-admin -uroot shutdown
  sleep 2
fi
if ! mariadb-admin --protocol=tcp -h127.0.0.1 -P3306 ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mysqld_safe --user=mysql >/tmp/mariadb.log 2>&1 &)
  for i in $(seq 1 60); do
    mariadb-admin --protocol=tcp -h127.0.0.1 -P3306 ping >/dev/null 2>&1 && break
    sleep 1
  done
fi
mariadb -uroot <<SQL
CREATE DATABASE IF NOT EXISTS eform CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS eform_target CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'eform'@'localhost' IDENTIFIED BY 'eform';
CREATE USER IF NOT EXISTS 'eform'@'127.0.0.1' IDENTIFIED BY 'eform';
GRANT ALL ON eform.* TO 'eform'@'localhost';
GRANT ALL ON eform.* TO 'eform'@'127.0.0.1';
GRANT ALL ON eform_target.* TO 'eform'@'localhost';
GRANT ALL ON eform_target.* TO 'eform'@'127.0.0.1';
SQL
mariadb -uroot eform < schema.sql
mariadb -uroot eform < ../stubs/org-schema.sql
echo "MariaDB is up on 127.0.0.1:3306 with database eform"
