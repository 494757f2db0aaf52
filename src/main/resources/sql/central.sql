-- Tabuľky, ktoré má navyše centrálna databáza (okrem tabuliek z local.sql).

CREATE TABLE pckasalist (
  xx VARCHAR2(10) NOT NULL, xc NUMBER(5), xio VARCHAR2(30), xid DATE, xuo VARCHAR2(30), xud DATE,
  nazov VARCHAR2(60), neaktivna VARCHAR2(1), xp VARCHAR2(10), sklad VARCHAR2(10), cfgsada VARCHAR2(20), hotsada VARCHAR2(20),
  CONSTRAINT pckasalist_pk PRIMARY KEY (xx));

ALTER TABLE pckasalog ADD prijate DATE;

CREATE TABLE pckasamsgh (
  xx VARCHAR2(32) NOT NULL, odoslane DATE, xio VARCHAR2(30), text VARCHAR2(4000), typ VARCHAR2(3),
  CONSTRAINT pckasamsgh_pk PRIMARY KEY (xx));

CREATE TABLE pckasamsgr (
  xx VARCHAR2(32) NOT NULL, xh VARCHAR2(32), kasa VARCHAR2(10), precital VARCHAR2(30), precitane DATE,
  CONSTRAINT pckasamsgr_pk PRIMARY KEY (xx));

CREATE TABLE TNGSYS.TNGLOGINS (loginname VARCHAR2(30) NOT NULL, fullname VARCHAR2(100),
  CONSTRAINT tnglogins_pk PRIMARY KEY (loginname));

CREATE TABLE saldo (
  xx VARCHAR2(32) NOT NULL, saldo VARCHAR2(1), firma VARCHAR2(20), msumauc NUMBER(15,2), dsumauc NUMBER(15,2),
  splatnost DATE, doklad VARCHAR2(20), vs VARCHAR2(20), ss VARCHAR2(20), ucet VARCHAR2(40), datum DATE,
  CONSTRAINT saldo_pk PRIMARY KEY (xx));

CREATE SEQUENCE fo_trans_seq START WITH 1;

CREATE TABLE fo_trans (
  xx VARCHAR2(10) NOT NULL, xio VARCHAR2(30), xid DATE, origmodul VARCHAR2(1), druh VARCHAR2(1), device VARCHAR2(10),
  pckasaxx VARCHAR2(32), datum DATE, cas NUMBER(4), osc VARCHAR2(20), karta VARCHAR2(40), str VARCHAR2(20),
  suma NUMBER(15,2), nsuma NUMBER(15,2), dsuma NUMBER(15,2),
  da NUMBER(5), db NUMBER(5), dc NUMBER(5), dd NUMBER(5), de NUMBER(5), df NUMBER(5), storno VARCHAR2(1),
  CONSTRAINT fo_trans_pk PRIMARY KEY (xx));

CREATE TABLE fo_karty (
  xx VARCHAR2(40) NOT NULL, osc VARCHAR2(20), popis VARCHAR2(100), xuo VARCHAR2(30), xud DATE,
  CONSTRAINT fo_karty_pk PRIMARY KEY (xx));

CREATE TABLE fo_zam (
  xx VARCHAR2(20) NOT NULL, meno VARCHAR2(100), datumz DATE, datumk DATE, str VARCHAR2(20), publicmsg VARCHAR2(400),
  kartatyp VARCHAR2(1), csnj VARCHAR2(10), csjedlo VARCHAR2(10), cstovar VARCHAR2(10),
  limtd NUMBER(15,2), limtm NUMBER(15,2), limjd NUMBER(5), limjm NUMBER(5),
  CONSTRAINT fo_zam_pk PRIMARY KEY (xx));

CREATE TABLE fo_str (xx VARCHAR2(20) NOT NULL, nazov VARCHAR2(100), CONSTRAINT fo_str_pk PRIMARY KEY (xx));

CREATE TABLE fo_kosik (
  xd VARCHAR2(30) NOT NULL, datum DATE, xx VARCHAR2(32) NOT NULL, xo VARCHAR2(30), kasa VARCHAR2(10), osc VARCHAR2(20),
  kod VARCHAR2(30), mn NUMBER(15,3), predavac VARCHAR2(30), zmazany VARCHAR2(1), uzatvorene DATE,
  CONSTRAINT fo_kosik_pk PRIMARY KEY (xx));

CREATE TABLE fo_menuh (
  xx VARCHAR2(32) NOT NULL, datum DATE, druhvydaja VARCHAR2(10), popis VARCHAR2(200),
  CONSTRAINT fo_menuh_pk PRIMARY KEY (xx));

CREATE TABLE fo_menur (
  xh VARCHAR2(32) NOT NULL, px VARCHAR2(1), riadok NUMBER(5), kod VARCHAR2(30), nazov VARCHAR2(100),
  popis VARCHAR2(400), alergeny VARCHAR2(100));

CREATE TABLE fo_druhvydaja (
  xx VARCHAR2(10) NOT NULL, nazov VARCHAR2(60), casvydajz NUMBER(5), casvydajk NUMBER(5),
  panazov VARCHAR2(40), pbnazov VARCHAR2(40), pcnazov VARCHAR2(40), pdnazov VARCHAR2(40), penazov VARCHAR2(40), pfnazov VARCHAR2(40),
  papovinny VARCHAR2(1), pbpovinny VARCHAR2(1), pcpovinny VARCHAR2(1), pdpovinny VARCHAR2(1), pepovinny VARCHAR2(1), pfpovinny VARCHAR2(1),
  CONSTRAINT fo_druhvydaja_pk PRIMARY KEY (xx));

CREATE TABLE talos_body (
  xx VARCHAR2(32) NOT NULL, datum DATE, pohyb VARCHAR2(1), bodyplus NUMBER(15,2), bodyminus NUMBER(15,2),
  darcek VARCHAR2(20), f_darcek VARCHAR2(1), sklad VARCHAR2(10), xio VARCHAR2(30), popis VARCHAR2(200), karta VARCHAR2(40), pckasaxx VARCHAR2(32),
  CONSTRAINT talos_body_pk PRIMARY KEY (xx));

CREATE TABLE talos_darceky (xx VARCHAR2(20) NOT NULL, nazov VARCHAR2(100), CONSTRAINT talos_darceky_pk PRIMARY KEY (xx));

CREATE TABLE talos_obdobie (xx VARCHAR2(32) NOT NULL, datum_od DATE, datum_do DATE, CONSTRAINT talos_obdobie_pk PRIMARY KEY (xx));
