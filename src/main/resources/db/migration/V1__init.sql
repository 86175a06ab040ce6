-- The index of the entries stored under the data dir; a trusted and an untrusted entry of one key
-- are two entries.
CREATE TABLE catalog_entry (
    entry_key VARCHAR(1024) NOT NULL,
    size BIGINT NOT NULL,
    entry_type VARCHAR(255),
    identity VARCHAR(1024),
    trusted BOOLEAN NOT NULL,
    project_reference_id INT,
    created_at TIMESTAMP NOT NULL,
    last_access_at TIMESTAMP NOT NULL,
    PRIMARY KEY (entry_key, trusted)
);
