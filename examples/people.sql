-- Example database for examples/people.xtt; H2 runs it from the JDBC URL with INIT=RUNSCRIPT.
CREATE TABLE dept (
  id INT PRIMARY KEY,
  name VARCHAR(40) NOT NULL,
  logo BLOB
);

CREATE TABLE person (
  id INT PRIMARY KEY,
  dept_id INT NOT NULL REFERENCES dept(id),
  name VARCHAR(40) NOT NULL,
  age INT NOT NULL,
  email VARCHAR(60),
  notes CLOB
);

INSERT INTO dept VALUES (1, 'Sales', X'89504E47');
INSERT INTO dept VALUES (2, 'R&D', NULL);

INSERT INTO person VALUES (1, 1, 'Ann', 34, 'ann@example.org', 'Leads the <north> team');
INSERT INTO person VALUES (2, 1, 'Bob', 25, NULL, NULL);
INSERT INTO person VALUES (3, 2, 'Carla', 41, 'carla@example.org', 'Builds "prototypes"');
INSERT INTO person VALUES (4, 2, 'Dan O''Neil', 29, NULL, 'New');
