-- Tables of the library's models; columns as each model's keys(), times in epoch seconds.
create table if not exists `money` (
    `id` bigint not null auto_increment primary key,
    `type` int not null default 0,
    `user_id` bigint not null default 0,
    `user_type` int not null default 0,
    `operator_id` bigint not null default 0,
    `operator_type` int not null default 0,
    `pay_id` bigint not null default 0,
    `money` bigint not null default 0,
    `data` text,
    `status` int not null default 0,
    `weight` int not null default 0,
    `create_time` bigint not null default 0,
    `update_time` bigint not null default 0
);

create table if not exists `pay` (
    `id` bigint not null auto_increment primary key,
    `sn` varchar(64) not null default '',
    `target_id` bigint not null default 0,
    `target_type` int not null default 0,
    `user_id` bigint not null default 0,
    `user_type` int not null default 0,
    `operator_id` bigint not null default 0,
    `operator_type` int not null default 0,
    `type` int not null default 0,
    `subject` int not null default 0,
    `channel` int not null default 0,
    `money` bigint not null default 0,
    `data` text,
    `status` int not null default 0,
    `weight` int not null default 0,
    `create_time` bigint not null default 0,
    `update_time` bigint not null default 0,
    key `idx_sn` (`sn`),
    key `idx_target` (`target_id`, `target_type`)
);

create table if not exists `pay_notification` (
    `id` bigint not null auto_increment primary key,
    `sn` varchar(64) not null default '',
    `pay_id` bigint not null default 0,
    `channel` int not null default 0,
    `target_id` bigint not null default 0,
    `target_type` int not null default 0,
    `data` text,
    `weight` int not null default 0,
    `create_time` bigint not null default 0,
    `update_time` bigint not null default 0
);

create table if not exists `authority` (
    `id` bigint not null auto_increment primary key,
    `name` varchar(255) not null default '',
    `key` varchar(255) not null default '',
    `path` text,
    `weight` int not null default 0,
    `create_time` bigint not null default 0,
    `update_time` bigint not null default 0
);

create table if not exists `role` (
    `id` bigint not null auto_increment primary key,
    `name` varchar(255) not null default '',
    `key` varchar(255) not null default '',
    `weight` int not null default 0,
    `create_time` bigint not null default 0,
    `update_time` bigint not null default 0
);

create table if not exists `role_authority` (
    `id` bigint not null auto_increment primary key,
    `role_id` bigint not null default 0,
    `authority_id` bigint not null default 0,
    `weight` int not null default 0,
    `create_time` bigint not null default 0,
    `update_time` bigint not null default 0
);

create table if not exists `token` (
    `id` bigint not null auto_increment primary key,
    `token` varchar(64) not null default '',
    `status` int not null default 0,
    `user_id` bigint not null default 0,
    `user_type` int not null default 0,
    `expire_time` bigint not null default 0,
    `ext` text,
    `weight` int not null default 0,
    `create_time` bigint not null default 0,
    `update_time` bigint not null default 0,
    key `idx_token` (`token`)
);

create table if not exists `user_authority` (
    `id` bigint not null auto_increment primary key,
    `user_id` bigint not null default 0,
    `user_type` int not null default 0,
    `authority_id` bigint not null default 0,
    `weight` int not null default 0,
    `create_time` bigint not null default 0,
    `update_time` bigint not null default 0
);

create table if not exists `user_role` (
    `id` bigint not null auto_increment primary key,
    `user_id` bigint not null default 0,
    `role_id` bigint not null default 0,
    `weight` int not null default 0,
    `create_time` bigint not null default 0,
    `update_time` bigint not null default 0
);
