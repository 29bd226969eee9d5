-- Bundled tafsir database tafsir_en (TafsirDatabase): one sample passage for each run of up to
-- three ayahs, repeated on every ayah it covers. Built from the sample Quran of quran_en.sql
-- (run from the repo root), whose tables are dropped at the end.
.read src/main/sql/quran_en.sql
CREATE TABLE tafsir(id INTEGER PRIMARY KEY,surah_id INTEGER,ayah_id INTEGER,text TEXT);
INSERT INTO tafsir(surah_id,ayah_id,text)
SELECT s,n,'Sample English tafsir of '||s||':'||b||iif(e>b,'-'||e,'')||'.' FROM
(SELECT quran.surah_id s,ayah_id n,(ayah_id-1)/3*3+1 b,min((ayah_id-1)/3*3+3,ayah_count) e
FROM quran JOIN surah_info ON surah_info.surah_id=quran.surah_id);
DROP TABLE quran;
DROP TABLE surah_info;
VACUUM;
