-- Seed database shipped as the asset brandmarkbackendlib.db (built with:
--   python3 -c "import sqlite3;sqlite3.connect('brandmarkbackendlib.db').executescript(open('brandmarkbackendlib.sql').read())"
-- from this folder). The device row's paths point at the backend; base_path and create_path name
-- the stand-in backend of stubs/ on this machine.
PRAGMA user_version = 57;
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE device (_id INTEGER PRIMARY KEY, run_count TEXT, audio TEXT, barcode TEXT, language TEXT,
    ads TEXT, survey_answer1 TEXT, survey_answer2 TEXT, survey_answer3 TEXT, debug_path TEXT,
    base_path TEXT, create_path TEXT, download_path TEXT, scan_path TEXT, time_path TEXT,
    serialization_path TEXT, api_key TEXT, backend TEXT, location TEXT, username TEXT,
    password TEXT, product_path TEXT, info_text TEXT);
INSERT INTO device VALUES (1, '1', 'true', 'false', 'en', 'false', '0', '0', '0', '',
    'http://localhost:8780/', 'http://localhost:8780/v1/account/create', 'v1/data/download',
    'v1/store/scan?access_token=', 'v1/data/time', 'v1/product/serial', '', 'false', 'true', '',
    '', 'v1/product/info', 'Hold still');

CREATE TABLE user (_id INTEGER PRIMARY KEY, username TEXT, password TEXT, client_id TEXT,
    client_password TEXT);

CREATE TABLE scans (_id INTEGER PRIMARY KEY, product_id TEXT, market_id TEXT, scan_result TEXT,
    scan_date TEXT, scan_time TEXT, scan_sent TEXT, auth_decision1 TEXT, auth_decision2 TEXT,
    auth_decision3 TEXT, longitude TEXT, latitude TEXT, address TEXT, acquired_image TEXT,
    decoded_image TEXT, doculok_image TEXT, barcode_number TEXT, barcode_result TEXT,
    blended_image TEXT, report_sent TEXT, report_business TEXT, report_address TEXT,
    manufacturing_date TEXT, expiration_date TEXT);

CREATE TABLE products (_id INTEGER PRIMARY KEY, application_id TEXT, product_id TEXT,
    product_name TEXT, product_teritory TEXT, product_logo TEXT, product_barcode TEXT,
    product_description TEXT, manufacturers_name TEXT, company_id TEXT, product_url TEXT,
    serial_number TEXT);

CREATE TABLE models (_id INTEGER PRIMARY KEY, type TEXT, mode TEXT, row TEXT, block TEXT,
    model TEXT, segmented TEXT);
INSERT INTO models VALUES (1, 'accuracy', 'lbp', '4', '8',
    'solver_type L2R_LR
nr_class 2
label 1 0
nr_feature 4
bias -1
w
0.5
-0.25
0.125
-0.0625
', 'false');

CREATE TABLE model_segments (_id INTEGER PRIMARY KEY, model TEXT, segment TEXT);

CREATE TABLE configuration (_id INTEGER PRIMARY KEY, device TEXT, alias TEXT, allowed TEXT,
    focus TEXT, edge TEXT, gamma TEXT, contrast TEXT, glare TEXT, zoom TEXT, far TEXT, close TEXT,
    blur_cycle TEXT, blur_step TEXT, blur_limit TEXT, original TEXT, copy TEXT, steady TEXT,
    width TEXT, height TEXT, multiplier TEXT, fullscreen TEXT, adjustment TEXT, camera_mode TEXT,
    run_mode TEXT, crosshair_mode TEXT);
INSERT INTO configuration VALUES (1, 'robolectric', 'robolectric', 'true', '0.5', '0.3', '1.0',
    '1.0', '0.8', '1600x1200', '0.3', '0.5', '5', '1', '20', '0.6', '0.4', '0.7', '1920', '1080',
    '2', '1', '0', 'preview', 'brandmark', '0');

CREATE TABLE template (_id INTEGER PRIMARY KEY, icon TEXT, rotation0 TEXT, rotation90 TEXT,
    rotation180 TEXT, rotation270 TEXT);
INSERT INTO template VALUES (1, 'mark', '2,2,255,0,0,255', '2,2,0,255,255,0', '2,2,255,0,0,255',
    '2,2,0,255,255,0');
