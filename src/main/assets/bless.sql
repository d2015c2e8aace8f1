INSERT INTO bless (book, chapter, verse, sent) VALUES (10, 2, '1', 0);
INSERT INTO bless (book, chapter, verse, sent) VALUES (190, 1, '1', 0);
INSERT INTO bless (book, chapter, verse, sent) VALUES (430, 2, '3', 0);
INSERT INTO bless (book, chapter, verse, sent) VALUES (450, 2, '2', 0);
