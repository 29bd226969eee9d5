-- Bundled CommonDatabase: supplications and sajdas (a text column per translation code: en, ru)
-- and the daily ayahs. Built from the sample Quran of quran_en.sql (run from the repo root),
-- whose tables are dropped at the end.
.read src/main/sql/quran_en.sql
CREATE TABLE supplications(_id INTEGER PRIMARY KEY,category INTEGER,surah_id INTEGER,ayah_id INTEGER,title TEXT,en TEXT,ru TEXT);
CREATE TABLE sajdas(_id INTEGER PRIMARY KEY,surah_id INTEGER,ayah_id INTEGER,title TEXT,en TEXT,ru TEXT);
CREATE TABLE daily(_id INTEGER PRIMARY KEY,surah_id INTEGER,ayah_id INTEGER);
-- Categories of R.array.supplications: 0 Forgiveness, 1 Guidance, 2 Parents, 3 Patience, 4 Protection.
CREATE TEMP TABLE sp(c,s,a);
INSERT INTO sp VALUES(0,2,286),(0,3,16),(0,3,147),(0,3,193),(0,7,23),(0,23,118),(0,59,10),(0,66,8),
(1,1,6),(1,3,8),(1,18,10),(1,20,114),(2,14,41),(2,17,24),(2,27,19),(2,46,15),(2,71,28),
(3,2,250),(3,7,126),(4,2,201),(4,23,97),(4,23,98),(4,25,65),(4,113,1),(4,114,1);
INSERT INTO supplications(category,surah_id,ayah_id,title,en,ru)
SELECT c,s,a,title,text,replace(text,'Sample English translation of ayah','Пример русского перевода аята')
FROM sp JOIN quran ON quran.surah_id=s AND ayah_id=a JOIN surah_info ON surah_info.surah_id=s ORDER BY c,s,a;
INSERT INTO sajdas(surah_id,ayah_id,title,en,ru)
WITH v(s,a) AS (VALUES(7,206),(13,15),(16,50),(17,109),(19,58),(22,18),(22,77),(25,60),(27,26),
(32,15),(38,24),(41,38),(53,62),(84,21),(96,19))
SELECT s,a,title,text,replace(text,'Sample English translation of ayah','Пример русского перевода аята')
FROM v JOIN quran ON quran.surah_id=s AND ayah_id=a JOIN surah_info ON surah_info.surah_id=s;
INSERT INTO daily WITH RECURSIVE d(n) AS (SELECT 1 UNION ALL SELECT n+1 FROM d WHERE n<366)
SELECT n,surah_id,ayah_id FROM d JOIN quran ON _id=n*17%6236+1;
DROP TABLE quran;
DROP TABLE surah_info;
VACUUM;
