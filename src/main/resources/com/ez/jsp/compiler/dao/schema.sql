create table files (
    fileid int identity(1,1) primary key,
    fname varchar(255) not null,
    path varchar(1024) not null,
    encoding varchar(64),
    grammar int,
    builddate datetime,
    projectid int,
    generated int,
    kind int,
    fullfname varchar(255)
);

create table files_relations (
    id int identity(1,1) primary key,
    startfileid int,
    endfileid int,
    type int,
    direction int
);

create table metadata (
    fileid int
);
