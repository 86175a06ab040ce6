-- The index of the entries stored under the data dir.
CREATE TABLE catalog_entry (
    entry_key VARCHAR(1024) PRIMARY KEY,
    size BIGINT NOT NULL,
    entry_type VARCHAR(255),
    identity VARCHAR(1024),
    trusted BOOLEAN NOT NULL,
    project_reference_id INT,
    created_at TIMESTAMP NOT NULL,
    last_access_at TIMESTAMP NOT NULL
);
