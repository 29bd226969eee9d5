-- Stand-in server's Russian tafsir database tafsir_ru: tafsir_en.sql with Russian sample text
-- (run from the repo root).
.read src/main/sql/tafsir_en.sql
UPDATE tafsir SET text=replace(text,'Sample English tafsir of','Пример русского тафсира к');
VACUUM;
