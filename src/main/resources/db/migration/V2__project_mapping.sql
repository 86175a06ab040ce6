-- The mappings between the parent's projects (public id, internal id at the parent) and the
-- reference ids that catalog entries carry.
CREATE TABLE project_mapping (
    reference_id INT NOT NULL PRIMARY KEY,
    public_id VARCHAR(1024) NOT NULL,
    internal_id INT
);
