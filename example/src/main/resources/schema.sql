-- The two tables that `gradle mybatisGenerate` reads through src/main/resources/mybatis-generator-config.xml.
CREATE TABLE greeting (
    id      SERIAL PRIMARY KEY,
    message VARCHAR(200) NOT NULL
);

CREATE TABLE farewell (
    id        SERIAL PRIMARY KEY,
    message   VARCHAR(200) NOT NULL,
    language  VARCHAR(20)
);
