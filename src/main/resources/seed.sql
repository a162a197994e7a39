-- Rows the application expects in a new database, inserted by db.Db.createSchemaIfEmpty after it
-- has created the tables of schema.UmSchema.

-- the report settings row (per-VM memory cap in MB)
insert into "ReportSettings" ("id", "perVmMemCapMb") values (1, 24576);

-- the products of schema.Products (the separable ones can be reported standalone)
insert into "Product" ("id", "name", "separable") values
  (1, 'vSphere Enterprise', false),
  (2, 'vSphere Enterprise Plus', false),
  (3, 'vSphere Standard', false),
  (4, 'vCenter Server Standard', false),
  (5, 'NSX Enterprise', true),
  (6, 'NSX Advanced', true),
  (7, 'NSX Base', true),
  (8, 'vRealize Operations Enterprise', true),
  (9, 'Log Insight', false),
  (10, 'vCloud Director', false),
  (11, 'vRealize Business for Cloud Advanced', false),
  (12, 'Chargeback Manager', false);

-- the license categories of schema.LicenseCategory
insert into "LicenseCategory" ("id", "name", "billable") values
  (1, 'VCPP', true),
  (2, 'Demo', false),
  (3, 'Perpetual', false);
select setval('"s_LicenseCategory_id"', 3);
select setval('"s_ReportSettings_id"', 1);

-- the identity of this installation, sent with reports
insert into "KeyValueStore" ("key", "value", "note", "createDate", "changedDate") values
  ('UM_UUID', gen_random_uuid()::text, '', now(), now());
