-- Schema of the union catalogue: every opl_* table and column that the daemon reads or writes.
-- Reloading it is harmless. curTime columns default to, and update with, the current time.

create table if not exists opl_library (
  lid int auto_increment primary key,
  path varchar(255) not null default '/',
  code varchar(64) not null,
  name varchar(255) not null default '',
  grades varchar(255) not null default ''
);

create table if not exists opl_itemType (
  tid varchar(32) not null,
  lid int not null,
  name varchar(255) not null default '',
  isDefault tinyint not null default 0,
  primary key (lid, tid)
);

create table if not exists opl_preference (
  lid int not null,
  name varchar(64) not null,
  value varchar(255) not null default '',
  primary key (lid, name)
);

create table if not exists opl_record (
  rid int auto_increment primary key,
  title text,
  author varchar(255),
  isbn varchar(32),
  lccn varchar(64),
  pubPlace varchar(255),
  pubName varchar(255),
  pubDate varchar(64),
  zIndexed tinyint not null default 0,
  status varchar(16) not null default 'active',
  curTime timestamp not null default current_timestamp on update current_timestamp,
  key (title(64))
);

create table if not exists opl_recordHistory (
  id int auto_increment primary key,
  rid int not null,
  event varchar(32) not null,
  uid int not null default 0,
  note text,
  curTime timestamp not null default current_timestamp on update current_timestamp
);

create table if not exists opl_item (
  itemid int auto_increment primary key,
  rid int not null,
  lid int not null,
  barcode varchar(64) not null,
  tid varchar(32),
  callNumber varchar(255),
  price varchar(32),
  importId int not null default 0,
  status varchar(16) not null default 'active',
  curTime timestamp not null default current_timestamp on update current_timestamp,
  unique key (lid, barcode),
  key (rid)
);

create table if not exists opl_itemInfo (
  itemid int not null,
  sf852Code varchar(1) not null,
  sf852Data text,
  key (itemid)
);

create table if not exists opl_itemHistory (
  id int auto_increment primary key,
  itemid int not null,
  event varchar(32) not null,
  uid int not null default 0,
  note text,
  curTime timestamp not null default current_timestamp on update current_timestamp,
  key (itemid)
);

create table if not exists opl_topicSuggestion (
  id int auto_increment primary key,
  rid int not null,
  topic varchar(255) not null default '',
  status varchar(16) not null default 'active'
);

create table if not exists opl_indexQueue (
  rid int not null,
  isbn varchar(32) not null default '',
  primary key (rid, isbn)
);

-- Import requests; the upload is <tmpDir>/import/<sitecode>/<iid>.
create table if not exists opl_recordIn (
  iid int auto_increment primary key,
  library varchar(255) not null,
  lid int not null default 0,
  uid int not null default 0,
  sf852Code varchar(16),
  sf852Data varchar(255),
  mode varchar(16) not null default 'add',
  mergeOpt varchar(32) not null default 'standard merge',
  charEncScheme varchar(16) not null default 'UTF-8',
  to852 varchar(3) not null default 'no',
  remove949 varchar(3) not null default 'no',
  removedTags varchar(255) not null default '',
  requiredTypes varchar(255) not null default 'book',
  dImport datetime,
  dUpload datetime not null default current_timestamp,
  mesgDigest varchar(64),
  status varchar(16) not null default 'uploaded',
  cImported int not null default 0,
  cMerged int not null default 0,
  cProcessed int not null default 0,
  cBad int not null default 0,
  cTotal int not null default 0,
  curTime timestamp not null default current_timestamp on update current_timestamp
);

create table if not exists opl_postImport (
  iid int not null,
  sf852a varchar(100) not null,
  sf852b varchar(100) not null,
  count int not null default 0,
  primary key (iid, sf852a, sf852b)
);

create table if not exists opl_inspection (
  iid int not null,
  name varchar(32) not null,
  data varchar(255) not null,
  removed tinyint not null default 0,
  primary key (iid, name, data)
);

-- Deletion requests; a file source is <tmpDir>/deletion/<sitecode>/<req_id>-<src_id>.
create table if not exists opl_deletionRequest (
  req_id int auto_increment primary key,
  lid int not null,
  uid int not null default 0,
  iid int,
  req_group varchar(16) not null default 'set',
  status varchar(16) not null default 'new',
  dRequest datetime not null default current_timestamp,
  dFinish datetime,
  curTime timestamp not null default current_timestamp on update current_timestamp
);

create table if not exists opl_deletionSource (
  src_id int auto_increment primary key,
  req_id int not null,
  source varchar(16) not null default 'text_file',
  status varchar(16) not null default 'new',
  curTime timestamp not null default current_timestamp on update current_timestamp
);

create table if not exists opl_deletedItem (
  req_id int not null,
  src_id int not null default 0,
  barcode varchar(64) not null,
  lid int not null,
  forced tinyint not null default 0,
  data mediumtext,
  curTime timestamp not null default current_timestamp on update current_timestamp,
  primary key (req_id, barcode, lid)
);

create table if not exists opl_deletedRecord (
  id int auto_increment primary key,
  req_id int not null,
  rid int not null,
  data mediumtext,
  curTime timestamp not null default current_timestamp on update current_timestamp
);

-- Export requests; the file is <tmpDir>/export/<sitecode>/<eid>.mrc.
create table if not exists opl_recordOut (
  eid int auto_increment primary key,
  uid int not null default 0,
  eLocation varchar(255) not null,
  eEncoding varchar(16) not null default 'UTF-8',
  eType varchar(32) not null default 'all',
  eParameters text,
  status varchar(16) not null default 'waiting',
  cRecord int not null default 0,
  cHolding int not null default 0,
  dRequest datetime not null default current_timestamp,
  dExport datetime,
  curTime timestamp not null default current_timestamp on update current_timestamp
);

create table if not exists opl_collectionStatsRequest (
  id int auto_increment primary key,
  lid int not null,
  scope varchar(8) not null default 'local',
  dBegin date not null,
  dEnd date not null,
  status varchar(16) not null default 'waiting',
  curTime timestamp not null default current_timestamp on update current_timestamp
);

create table if not exists opl_collectionStats (
  id int not null,
  boundary varchar(8) not null,
  importedItems int not null default 0,
  deleted_replacedItems int not null default 0,
  purgedItems int not null default 0,
  restoredItems int not null default 0,
  primary key (id, boundary)
);
