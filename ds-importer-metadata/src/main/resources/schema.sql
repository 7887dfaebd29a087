-- The importer's tables, in the plainest form that its SQL needs.
create table if not exists meta_variable_categories (
    data_category_id bigint primary key,
    data_transfer_group_id int not null
);

create table if not exists meta_variables (
    variable_id bigint primary key,
    variable_name varchar(256) not null unique,
    owner varchar(256),
    unit varchar(256),
    description varchar(4000),
    rdb_source varchar(256),
    variable_status varchar(32) not null,
    logging_required char(1) default 'Y' not null,
    locked char(1) default 'N' not null,
    obsolete_since_utc timestamp,
    data_category_id bigint references meta_variable_categories (data_category_id)
);

create table if not exists variable_changes (
    change_id bigint primary key,
    old_name varchar(256) not null,
    new_name varchar(256) not null,
    new_unit varchar(256),
    new_description varchar(4000),
    status varchar(32) default 'NEW' not null,
    error_msg varchar(4000),
    status_at_utc timestamp,
    group_id int
);

create table if not exists meta_hierarchies (
    hierarchy_id bigint primary key,
    hierarchy_name varchar(256) not null,
    parent_id bigint references meta_hierarchies (hierarchy_id),
    node_path varchar(4000) not null,
    description varchar(4000),
    registered_for_logging char(1) default 'N' not null
);

create table if not exists meta_hierarchy_variables (
    hierarchy_id bigint references meta_hierarchies (hierarchy_id),
    variable_id bigint references meta_variables (variable_id),
    registered_for_logging char(1) default 'N' not null,
    primary key (hierarchy_id, variable_id)
);

-- The values recorded for each variable, read by the producer.
create table if not exists variable_values (
    variable_id bigint references meta_variables (variable_id),
    utc_stamp timestamp not null,
    recorded_value double precision
);
