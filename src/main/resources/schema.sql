create table if not exists accounts (
	account_id bigint primary key,
	domain_name varchar(255) not null unique
);
create table if not exists saml_idps (
	account_id bigint primary key references accounts,
	entity_id varchar(1024) not null,
	certificate varchar(8192) not null,
	on_demand_user_provisioning boolean default false not null,
	disabled timestamp
);
create table if not exists principals (
	principal_id bigint auto_increment primary key,
	account_id bigint not null references accounts,
	type varchar(32) not null,
	login varchar(255),
	first_name varchar(255),
	last_name varchar(255),
	has_children boolean default false not null,
	unique (account_id, login)
);
create table if not exists group_members (
	group_id bigint references principals,
	principal_id bigint references principals,
	primary key (group_id, principal_id)
);
create table if not exists scos (
	sco_id bigint primary key,
	url_path varchar(255)
);
