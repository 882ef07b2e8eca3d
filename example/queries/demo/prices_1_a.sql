SELECT 1 AS id, 'apple' AS name UNION ALL SELECT 2, 'pear' ORDER BY id
