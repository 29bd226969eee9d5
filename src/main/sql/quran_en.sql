-- Bundled Quran database quran_en (TranslationDatabase): surah facts and one sample row per ayah.
-- The helpers open it at version 9; another user_version would run their empty onCreate/onUpgrade.
PRAGMA user_version=9;
CREATE TABLE surah_info(_id INTEGER PRIMARY KEY,surah_id INTEGER,title TEXT,title_translation TEXT,location TEXT,ayah_count INTEGER);
INSERT INTO surah_info(title,title_translation,location,ayah_count) VALUES
('Al-Fatihah','The Opening','Meccan',7),('Al-Baqarah','The Cow','Medinan',286),
('Ali Imran','Family of Imran','Medinan',200),('An-Nisa','The Women','Medinan',176),
('Al-Maidah','The Table Spread','Medinan',120),('Al-Anam','The Cattle','Meccan',165),
('Al-Araf','The Heights','Meccan',206),('Al-Anfal','The Spoils of War','Medinan',75),
('At-Tawbah','The Repentance','Medinan',129),('Yunus','Jonah','Meccan',109),
('Hud','Hud','Meccan',123),('Yusuf','Joseph','Meccan',111),
('Ar-Rad','The Thunder','Medinan',43),('Ibrahim','Abraham','Meccan',52),
('Al-Hijr','The Rocky Tract','Meccan',99),('An-Nahl','The Bee','Meccan',128),
('Al-Isra','The Night Journey','Meccan',111),('Al-Kahf','The Cave','Meccan',110),
('Maryam','Mary','Meccan',98),('Ta-Ha','Ta-Ha','Meccan',135),
('Al-Anbiya','The Prophets','Meccan',112),('Al-Hajj','The Pilgrimage','Medinan',78),
('Al-Muminun','The Believers','Meccan',118),('An-Nur','The Light','Medinan',64),
('Al-Furqan','The Criterion','Meccan',77),('Ash-Shuara','The Poets','Meccan',227),
('An-Naml','The Ant','Meccan',93),('Al-Qasas','The Stories','Meccan',88),
('Al-Ankabut','The Spider','Meccan',69),('Ar-Rum','The Romans','Meccan',60),
('Luqman','Luqman','Meccan',34),('As-Sajdah','The Prostration','Meccan',30),
('Al-Ahzab','The Combined Forces','Medinan',73),('Saba','Sheba','Meccan',54),
('Fatir','Originator','Meccan',45),('Ya-Sin','Ya Sin','Meccan',83),
('As-Saffat','Those Who Set the Ranks','Meccan',182),('Sad','The Letter Sad','Meccan',88),
('Az-Zumar','The Troops','Meccan',75),('Ghafir','The Forgiver','Meccan',85),
('Fussilat','Explained in Detail','Meccan',54),('Ash-Shura','The Consultation','Meccan',53),
('Az-Zukhruf','The Ornaments of Gold','Meccan',89),('Ad-Dukhan','The Smoke','Meccan',59),
('Al-Jathiyah','The Crouching','Meccan',37),('Al-Ahqaf','The Wind-Curved Sandhills','Meccan',35),
('Muhammad','Muhammad','Medinan',38),('Al-Fath','The Victory','Medinan',29),
('Al-Hujurat','The Rooms','Medinan',18),('Qaf','The Letter Qaf','Meccan',45),
('Adh-Dhariyat','The Winnowing Winds','Meccan',60),('At-Tur','The Mount','Meccan',49),
('An-Najm','The Star','Meccan',62),('Al-Qamar','The Moon','Meccan',55),
('Ar-Rahman','The Beneficent','Medinan',78),('Al-Waqiah','The Inevitable','Meccan',96),
('Al-Hadid','The Iron','Medinan',29),('Al-Mujadilah','The Pleading Woman','Medinan',22),
('Al-Hashr','The Exile','Medinan',24),('Al-Mumtahanah','She That Is to Be Examined','Medinan',13),
('As-Saff','The Ranks','Medinan',14),('Al-Jumuah','Friday','Medinan',11),
('Al-Munafiqun','The Hypocrites','Medinan',11),('At-Taghabun','The Mutual Disillusion','Medinan',18),
('At-Talaq','The Divorce','Medinan',12),('At-Tahrim','The Prohibition','Medinan',12),
('Al-Mulk','The Sovereignty','Meccan',30),('Al-Qalam','The Pen','Meccan',52),
('Al-Haqqah','The Reality','Meccan',52),('Al-Maarij','The Ascending Stairways','Meccan',44),
('Nuh','Noah','Meccan',28),('Al-Jinn','The Jinn','Meccan',28),
('Al-Muzzammil','The Enshrouded One','Meccan',20),('Al-Muddaththir','The Cloaked One','Meccan',56),
('Al-Qiyamah','The Resurrection','Meccan',40),('Al-Insan','Man','Medinan',31),
('Al-Mursalat','The Emissaries','Meccan',50),('An-Naba','The Tidings','Meccan',40),
('An-Naziat','Those Who Drag Forth','Meccan',46),('Abasa','He Frowned','Meccan',42),
('At-Takwir','The Overthrowing','Meccan',29),('Al-Infitar','The Cleaving','Meccan',19),
('Al-Mutaffifin','The Defrauding','Meccan',36),('Al-Inshiqaq','The Sundering','Meccan',25),
('Al-Buruj','The Mansions of the Stars','Meccan',22),('At-Tariq','The Nightcomer','Meccan',17),
('Al-Ala','The Most High','Meccan',19),('Al-Ghashiyah','The Overwhelming','Meccan',26),
('Al-Fajr','The Dawn','Meccan',30),('Al-Balad','The City','Meccan',20),
('Ash-Shams','The Sun','Meccan',15),('Al-Layl','The Night','Meccan',21),
('Ad-Duha','The Morning Hours','Meccan',11),('Ash-Sharh','The Relief','Meccan',8),
('At-Tin','The Fig','Meccan',8),('Al-Alaq','The Clot','Meccan',19),
('Al-Qadr','The Power','Meccan',5),('Al-Bayyinah','The Clear Proof','Medinan',8),
('Az-Zalzalah','The Earthquake','Medinan',8),('Al-Adiyat','The Courser','Meccan',11),
('Al-Qariah','The Calamity','Meccan',11),('At-Takathur','The Rivalry in World Increase','Meccan',8),
('Al-Asr','The Declining Day','Meccan',3),('Al-Humazah','The Traducer','Meccan',9),
('Al-Fil','The Elephant','Meccan',5),('Quraysh','Quraysh','Meccan',4),
('Al-Maun','The Small Kindnesses','Meccan',7),('Al-Kawthar','The Abundance','Meccan',3),
('Al-Kafirun','The Disbelievers','Meccan',6),('An-Nasr','The Divine Support','Medinan',3),
('Al-Masad','The Palm Fiber','Meccan',5),('Al-Ikhlas','The Sincerity','Meccan',4),
('Al-Falaq','The Daybreak','Meccan',5),('An-Nas','Mankind','Meccan',6);
UPDATE surah_info SET surah_id=_id;
-- Hizb starts (s:a, hizb); odd hizbs open a juz. Quarter starts inside juz 1-2 (rub 2-4).
CREATE TEMP TABLE hz(s,a,h);
INSERT INTO hz VALUES(1,1,1),(2,75,2),(2,142,3),(2,203,4),(2,253,5),(3,15,6),(3,93,7),(3,171,8),
(4,24,9),(4,88,10),(4,148,11),(5,27,12),(5,82,13),(6,36,14),(6,111,15),(7,1,16),(7,88,17),
(7,171,18),(8,41,19),(9,34,20),(9,93,21),(10,26,22),(11,6,23),(11,84,24),(12,53,25),(13,19,26),
(15,1,27),(16,51,28),(17,1,29),(17,99,30),(18,75,31),(20,1,32),(21,1,33),(22,1,34),(23,1,35),
(24,21,36),(25,21,37),(26,111,38),(27,56,39),(28,51,40),(29,46,41),(31,22,42),(33,31,43),
(34,24,44),(36,28,45),(37,145,46),(39,32,47),(40,41,48),(41,47,49),(43,24,50),(46,1,51),
(48,18,52),(51,31,53),(55,1,54),(58,1,55),(62,1,56),(67,1,57),(72,1,58),(78,1,59),(87,1,60);
CREATE TEMP TABLE qr(s,a,r);
INSERT INTO qr VALUES(2,26,2),(2,44,3),(2,60,4),(2,92,2),(2,106,3),(2,124,4),
(2,158,2),(2,177,3),(2,189,4),(2,219,2),(2,233,3),(2,243,4);
CREATE TABLE quran(_id INTEGER PRIMARY KEY,surah_id INTEGER,ayah_id INTEGER,original TEXT,text TEXT,juz INTEGER,hizb INTEGER,rub INTEGER);
INSERT INTO quran(surah_id,ayah_id,original,text,juz,hizb,rub)
WITH RECURSIVE x(s,n) AS (SELECT surah_id,1 FROM surah_info
 UNION ALL SELECT s,n+1 FROM x JOIN surah_info ON surah_id=s WHERE n<ayah_count)
SELECT x.s,n,'نص تجريبي للآية '||x.s||':'||n,'Sample English translation of ayah '||x.s||':'||n||'.',
 ifnull(h%2*(h+1)/2,0),ifnull(h,0),coalesce(r,h>0,0)
FROM x LEFT JOIN hz ON hz.s=x.s AND hz.a=n LEFT JOIN qr ON qr.s=x.s AND qr.a=n ORDER BY x.s,n;
