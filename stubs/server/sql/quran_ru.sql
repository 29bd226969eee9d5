-- Stand-in server's Russian Quran database quran_ru: quran_en.sql with Russian sample text
-- (run from the repo root).
.read src/main/sql/quran_en.sql
UPDATE quran SET text=replace(text,'Sample English translation of ayah','Пример русского перевода аята');
UPDATE surah_info SET location=iif(location='Meccan','Мекканская','Мединская');
VACUUM;
