-- Database schema, run by DBHelper when the database is created (and again on upgrade).
-- Statements are separated by semicolons.

-- One row per scan batch (model/ScanInfo). status: 0 uploading, 1 done.
CREATE TABLE IF NOT EXISTS scan_info (
    batch_id TEXT,
    batch_num INTEGER,
    scan_time INTEGER,
    status INTEGER,
    failed_num INTEGER
);

-- One row per scanned page (model/FileUpload). batch_id is the original batch.
-- status: 0 waiting, 1 uploading, 2 failed, 3 success.
CREATE TABLE IF NOT EXISTS file_upload (
    id TEXT PRIMARY KEY,
    batch_id TEXT,
    file_index INTEGER,
    start_time INTEGER,
    file_path TEXT,
    file_name TEXT,
    file_size INTEGER,
    status INTEGER
);

-- Batches whose completion request failed, retried at the next start.
CREATE TABLE IF NOT EXISTS wait_commit (
    batch_id TEXT PRIMARY KEY
);
