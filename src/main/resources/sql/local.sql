-- Schéma lokálnej databázy pokladnice (Oracle). Centrálna databáza má tie isté tabuľky
-- a navyše tie v central.sql. Kľúče: xx riadok, xh hlavička, xn poradie, xc počet zmien,
-- xid/xio vytvorené kedy/kým, xud/xuo zmenené kedy/kým.

CREATE TABLE TN_SCHEMA (projekt VARCHAR2(20) NOT NULL, verzia VARCHAR2(20) NOT NULL);
INSERT INTO TN_SCHEMA (projekt, verzia) VALUES ('EKO', '18.05');

CREATE TABLE TN_CFG (kluc VARCHAR2(400) NOT NULL, hodnota VARCHAR2(4000), CONSTRAINT tn_cfg_pk PRIMARY KEY (kluc));

CREATE TABLE pckasadokh (
  xx VARCHAR2(32) NOT NULL, xc NUMBER(5), xio VARCHAR2(30), xid DATE, xuo VARCHAR2(30), xud DATE,
  kasa VARCHAR2(10), sklad VARCHAR2(10), datum DATE, cas NUMBER(4), cdok NUMBER(6),
  typdokladu VARCHAR2(1), flgstav VARCHAR2(1), zmazany VARCHAR2(1), dandoklad NUMBER(10), uzavd NUMBER(10),
  dfisk DATE, pkp VARCHAR2(400), bkp VARCHAR2(50), fik VARCHAR2(50),
  zl_f NUMBER(7,3), suma NUMBER(15,2), zaokr NUMBER(15,2), hotovost NUMBER(15,2),
  faktura VARCHAR2(10), faktvs VARCHAR2(10), faktss VARCHAR2(10), faktucet VARCHAR2(40), faktpovodna VARCHAR2(20),
  poznamka VARCHAR2(1000), zrebkod VARCHAR2(40), zrebid VARCHAR2(40), firma VARCHAR2(20), pobocka VARCHAR2(20),
  kartakod VARCHAR2(40), kartatyp VARCHAR2(1), kartaosc VARCHAR2(20), kartastr VARCHAR2(20), kartasuma NUMBER(15,2),
  kartatrans VARCHAR2(20), nsuma NUMBER(15,2), dsuma NUMBER(15,2),
  da NUMBER(5), db NUMBER(5), dc NUMBER(5), dd NUMBER(5), de NUMBER(5), df NUMBER(5),
  CONSTRAINT pckasadokh_pk PRIMARY KEY (xx));
CREATE INDEX pckasadokh_datum ON pckasadokh (datum, cdok);

CREATE TABLE pckasadokr (
  xh VARCHAR2(32) NOT NULL, xx VARCHAR2(32) NOT NULL, xn NUMBER(6), xc NUMBER(5), xio VARCHAR2(30), xid DATE,
  blok NUMBER(6), zmazany VARCHAR2(1), kod VARCHAR2(30), mn NUMBER(15,3), censkup VARCHAR2(10), akcia VARCHAR2(20),
  zl_typ VARCHAR2(1), sadzba_dph NUMBER(5,2), flg_dph VARCHAR2(1), zlavazakl NUMBER(15,2), ina_cena VARCHAR2(1),
  zl_ta NUMBER(7,3), zl_ts NUMBER(7,3), zl_tz NUMBER(7,3), zl_t NUMBER(7,3), zlava NUMBER(15,2),
  cennik NUMBER(15,5), cena_t NUMBER(15,5), cena NUMBER(15,5), suma NUMBER(15,2),
  cm_cenn NUMBER(15,5), cm_jedn NUMBER(15,5), cm_bdph NUMBER(15,5), cm_suma NUMBER(15,5),
  vyr_cislo VARCHAR2(60), zaruka DATE, dotacia VARCHAR2(1), znazov VARCHAR2(200), poznamka VARCHAR2(1000),
  predavac VARCHAR2(30), mnnz NUMBER(15,3),
  CONSTRAINT pckasadokr_pk PRIMARY KEY (xx));
CREATE INDEX pckasadokr_xh ON pckasadokr (xh);

CREATE TABLE pckasadokd (
  xh VARCHAR2(32) NOT NULL, xx VARCHAR2(32) NOT NULL, xn NUMBER(6), xc NUMBER(5),
  sadzba_dph NUMBER(5,2), flg_dph VARCHAR2(1), bdph NUMBER(15,2), dph NUMBER(15,2), sdph NUMBER(15,2),
  CONSTRAINT pckasadokd_pk PRIMARY KEY (xx));
CREATE INDEX pckasadokd_xh ON pckasadokd (xh);

CREATE TABLE pckasadokp (
  xh VARCHAR2(32) NOT NULL, xx VARCHAR2(32) NOT NULL, xn NUMBER(6), xc NUMBER(5),
  druh VARCHAR2(1), popis VARCHAR2(100), suma NUMBER(15,2),
  CONSTRAINT pckasadokp_pk PRIMARY KEY (xx));
CREATE INDEX pckasadokp_xh ON pckasadokp (xh);

CREATE TABLE pckasalog (
  xx VARCHAR2(32) NOT NULL, cas DATE, kod VARCHAR2(20), typ NUMBER(1), operacia VARCHAR2(200),
  detail VARCHAR2(4000), kasa VARCHAR2(10), exportovane VARCHAR2(1), precitane VARCHAR2(1),
  CONSTRAINT pckasalog_pk PRIMARY KEY (xx));

CREATE TABLE pckasaucty (
  h_ucet NUMBER(6) NOT NULL, xx VARCHAR2(32) NOT NULL, xn NUMBER(6), xc NUMBER(5), xio VARCHAR2(30), xid DATE,
  blok NUMBER(6), zmazany VARCHAR2(1), kod VARCHAR2(30), mn NUMBER(15,3), censkup VARCHAR2(10), akcia VARCHAR2(20),
  zl_typ VARCHAR2(1), sadzba_dph NUMBER(5,2), flg_dph VARCHAR2(1), zl_t NUMBER(7,3), cena NUMBER(15,5), suma NUMBER(15,2),
  vyr_cislo VARCHAR2(60), znazov VARCHAR2(200), poznamka VARCHAR2(1000), predavac VARCHAR2(30), zakaznik VARCHAR2(40),
  h_karta VARCHAR2(40), h_firma VARCHAR2(20), h_pobocka VARCHAR2(20), h_poznamka VARCHAR2(1000), zaruka DATE,
  CONSTRAINT pckasaucty_pk PRIMARY KEY (xx));

-- importované z centrály (xx, xid, xud na oboch stranách)
CREATE TABLE pckasapokl (
  xx VARCHAR2(30) NOT NULL, xc NUMBER(5), xio VARCHAR2(30), xid DATE, xuo VARCHAR2(30), xud DATE,
  meno VARCHAR2(60), heslo VARCHAR2(64), prava VARCHAR2(400), neaktivna VARCHAR2(1),
  CONSTRAINT pckasapokl_pk PRIMARY KEY (xx));

CREATE TABLE pckasahot (
  xx VARCHAR2(32) NOT NULL, xc NUMBER(5), xio VARCHAR2(30), xid DATE, xuo VARCHAR2(30), xud DATE,
  cfgsada VARCHAR2(20), xh VARCHAR2(32), xn NUMBER(6), klavesa VARCHAR2(1), nazov VARCHAR2(60), prikazy VARCHAR2(1000),
  vzorky VARCHAR2(1000), farba NUMBER(8),
  CONSTRAINT pckasahot_pk PRIMARY KEY (xx));

CREATE TABLE c_platby (
  xx VARCHAR2(1) NOT NULL, xc NUMBER(5), xio VARCHAR2(30), xid DATE, xuo VARCHAR2(30), xud DATE,
  druh VARCHAR2(1), poddruh VARCHAR2(10), nazov VARCHAR2(30),
  CONSTRAINT c_platby_pk PRIMARY KEY (xx));

CREATE TABLE c_typdph (
  xx VARCHAR2(5) NOT NULL, xc NUMBER(5), xio VARCHAR2(30), xid DATE, xuo VARCHAR2(30), xud DATE,
  sadzba NUMBER(5,2), nazov VARCHAR2(40),
  CONSTRAINT c_typdph_pk PRIMARY KEY (xx));

CREATE TABLE tovary (
  xx VARCHAR2(30) NOT NULL, xc NUMBER(5), xio VARCHAR2(30), xid DATE, xuo VARCHAR2(30), xud DATE,
  nazov VARCHAR2(100), nazovplu VARCHAR2(40), mj VARCHAR2(10), druh VARCHAR2(20), obal VARCHAR2(30), kategoria VARCHAR2(1),
  sadzba_dph NUMBER(5,2), mjcele VARCHAR2(1), vyrcislo VARCHAR2(1), neaktivna VARCHAR2(1), zarzlav VARCHAR2(10),
  balenie NUMBER(15,3), px VARCHAR2(200), recpopl NUMBER(15,2), colsadz VARCHAR2(20), zaruka NUMBER(4),
  prenos_dph VARCHAR2(1), tovskup VARCHAR2(20), zl_cena VARCHAR2(1),
  CONSTRAINT tovary_pk PRIMARY KEY (xx));

CREATE TABLE tovceny (
  xx VARCHAR2(32) NOT NULL, xc NUMBER(5), xio VARCHAR2(30), xid DATE, xuo VARCHAR2(30), xud DATE,
  kod VARCHAR2(30), censkup VARCHAR2(10), typceny VARCHAR2(1), adrtyp VARCHAR2(10), adresa VARCHAR2(20),
  firma VARCHAR2(20), pobocka VARCHAR2(20), datum_od DATE, datum_do DATE, akcia VARCHAR2(20), sadzba_dph NUMBER(5,2),
  cm_sdph NUMBER(15,5), cm_bdph NUMBER(15,5), cmbal_sdph NUMBER(15,5), cmbal_bdph NUMBER(15,5),
  zl_t NUMBER(7,3), zl_typ VARCHAR2(1), marza NUMBER(7,3), prepocet VARCHAR2(1), zaokrbd VARCHAR2(1), zaokrsd VARCHAR2(1),
  CONSTRAINT tovceny_pk PRIMARY KEY (xx));
CREATE INDEX tovceny_kod ON tovceny (kod, censkup);

CREATE TABLE tovbarcode (
  xx VARCHAR2(32) NOT NULL, xc NUMBER(5), xio VARCHAR2(30), xid DATE, xuo VARCHAR2(30), xud DATE,
  barcode VARCHAR2(40), kod VARCHAR2(30), balenie NUMBER(15,3), hlavny VARCHAR2(1),
  CONSTRAINT tovbarcode_pk PRIMARY KEY (xx));
CREATE INDEX tovbarcode_barcode ON tovbarcode (barcode);

CREATE TABLE tovakcieh (
  xx VARCHAR2(32) NOT NULL, xc NUMBER(5), xio VARCHAR2(30), xid DATE, xuo VARCHAR2(30), xud DATE,
  nazov VARCHAR2(100), datum_od DATE, datum_do DATE, typ VARCHAR2(1), mn NUMBER(15,3), mnzdarma NUMBER(15,3),
  zlava NUMBER(7,3), kupon_maska VARCHAR2(20), bonus_kupon NUMBER(4), bonus_text VARCHAR2(400),
  CONSTRAINT tovakcieh_pk PRIMARY KEY (xx));

CREATE TABLE tovakcier (
  xx VARCHAR2(32) NOT NULL, xc NUMBER(5), xio VARCHAR2(30), xid DATE, xuo VARCHAR2(30), xud DATE,
  xh VARCHAR2(32), kod VARCHAR2(30), mn NUMBER(15,3), zdarma VARCHAR2(1),
  CONSTRAINT tovakcier_pk PRIMARY KEY (xx));

CREATE TABLE c_merjed (
  xx VARCHAR2(10) NOT NULL, xc NUMBER(5), xio VARCHAR2(30), xid DATE, xuo VARCHAR2(30), xud DATE,
  nazov VARCHAR2(40), CONSTRAINT c_merjed_pk PRIMARY KEY (xx));

CREATE TABLE c_skdruh (
  xx VARCHAR2(20) NOT NULL, xc NUMBER(5), xio VARCHAR2(30), xid DATE, xuo VARCHAR2(30), xud DATE,
  nazov VARCHAR2(60), CONSTRAINT c_skdruh_pk PRIMARY KEY (xx));

CREATE TABLE c_skzarzlav (
  xx VARCHAR2(10) NOT NULL, xc NUMBER(5), xio VARCHAR2(30), xid DATE, xuo VARCHAR2(30), xud DATE,
  dni1 NUMBER(5), dni2 NUMBER(5), dni3 NUMBER(5), zlava1 NUMBER(7,3), zlava2 NUMBER(7,3), zlava3 NUMBER(7,3),
  CONSTRAINT c_skzarzlav_pk PRIMARY KEY (xx));

CREATE TABLE skzlav (
  xx VARCHAR2(32) NOT NULL, xc NUMBER(5), xio VARCHAR2(30), xid DATE, xuo VARCHAR2(30), xud DATE,
  odbskup VARCHAR2(10), druh VARCHAR2(20), zlava NUMBER(7,3), CONSTRAINT skzlav_pk PRIMARY KEY (xx));

CREATE TABLE c_sklady (
  xx VARCHAR2(10) NOT NULL, xc NUMBER(5), xio VARCHAR2(30), xid DATE, xuo VARCHAR2(30), xud DATE,
  nazov VARCHAR2(60), CONSTRAINT c_sklady_pk PRIMARY KEY (xx));

CREATE TABLE skdisp (
  xx VARCHAR2(32) NOT NULL, xc NUMBER(5), xio VARCHAR2(30), xid DATE, xuo VARCHAR2(30), xud DATE,
  kod VARCHAR2(30), sklad VARCHAR2(10), disp NUMBER(15,3), CONSTRAINT skdisp_pk PRIMARY KEY (xx));

CREATE TABLE c_popisy (
  xx VARCHAR2(32) NOT NULL, xc NUMBER(5), xio VARCHAR2(30), xid DATE, xuo VARCHAR2(30), xud DATE,
  kod VARCHAR2(10), popis VARCHAR2(200), CONSTRAINT c_popisy_pk PRIMARY KEY (xx));

CREATE TABLE c_fin (
  xx VARCHAR2(10) NOT NULL, xc NUMBER(5), xio VARCHAR2(30), xid DATE, xuo VARCHAR2(30), xud DATE,
  nazov VARCHAR2(60), bankiban VARCHAR2(34), bankswift VARCHAR2(11), bankprefix VARCHAR2(6), bankucet VARCHAR2(10),
  bankkod VARCHAR2(4), kategoria VARCHAR2(1), CONSTRAINT c_fin_pk PRIMARY KEY (xx));

CREATE TABLE c_staty (
  xx VARCHAR2(3) NOT NULL, xc NUMBER(5), xio VARCHAR2(30), xid DATE, xuo VARCHAR2(30), xud DATE,
  nazov VARCHAR2(60), CONSTRAINT c_staty_pk PRIMARY KEY (xx));

CREATE TABLE c_psc (
  xx VARCHAR2(10) NOT NULL, xc NUMBER(5), xio VARCHAR2(30), xid DATE, xuo VARCHAR2(30), xud DATE,
  mesto VARCHAR2(60), stat VARCHAR2(3), CONSTRAINT c_psc_pk PRIMARY KEY (xx));

CREATE TABLE adresa (
  xx VARCHAR2(20) NOT NULL, xc NUMBER(5), xio VARCHAR2(30), xid DATE, xuo VARCHAR2(30), xud DATE,
  nazov1 VARCHAR2(100), nazov2 VARCHAR2(100), mesto VARCHAR2(60), ulica VARCHAR2(100), typ VARCHAR2(10),
  CONSTRAINT adresa_pk PRIMARY KEY (xx));

CREATE TABLE fo_miesto (
  xx VARCHAR2(10) NOT NULL, xc NUMBER(5), xio VARCHAR2(30), xid DATE, xuo VARCHAR2(30), xud DATE,
  nazov VARCHAR2(60), druhvydaja1 VARCHAR2(10), druhvydaja2 VARCHAR2(10), druhvydaja3 VARCHAR2(10),
  druhvydaja4 VARCHAR2(10), druhvydaja5 VARCHAR2(10), druhvydaja6 VARCHAR2(10),
  CONSTRAINT fo_miesto_pk PRIMARY KEY (xx));

CREATE TABLE ECR_ZAK (
  xx VARCHAR2(40) NOT NULL, xc NUMBER(5), xio VARCHAR2(30), xid DATE, xuo VARCHAR2(30), xud DATE, xp VARCHAR2(10),
  firma VARCHAR2(20), pobocka VARCHAR2(20), nazov VARCHAR2(100), narodeniny DATE, zlava NUMBER(7,3),
  zrusit_zlavy VARCHAR2(1), zaslat_ponuky VARCHAR2(1), talos_rezim VARCHAR2(1), telefon VARCHAR2(30),
  email VARCHAR2(100), poznamka VARCHAR2(1000), datum_od DATE, datum_do DATE, ulica VARCHAR2(100),
  psc VARCHAR2(10), mesto VARCHAR2(60), stat VARCHAR2(3), adresa VARCHAR2(400),
  CONSTRAINT ecr_zak_pk PRIMARY KEY (xx));

CREATE TABLE FIRMY (
  xx VARCHAR2(40) NOT NULL, xc NUMBER(5), xio VARCHAR2(30), xid DATE, xuo VARCHAR2(30), xud DATE,
  firma VARCHAR2(20), pobocka VARCHAR2(20), ico VARCHAR2(12), icdph VARCHAR2(100), dicdu VARCHAR2(12),
  lieh_evc VARCHAR2(20), druh_statu VARCHAR2(1), saldo_kon VARCHAR2(1), saldo_max NUMBER(15,2), saldo_lps NUMBER(15,2),
  saldo_dps NUMBER(5), zlavatyp VARCHAR2(1), zakaz_f VARCHAR2(1), default_hd VARCHAR2(1), evidcis VARCHAR2(20),
  censkup VARCHAR2(10), odbskup VARCHAR2(10), zlava NUMBER(7,3), penale NUMBER(7,3), dnis NUMBER(5),
  nazov1 VARCHAR2(100), nazov2 VARCHAR2(100), ulica VARCHAR2(100), mesto VARCHAR2(60), psc VARCHAR2(10),
  email VARCHAR2(100), neaktivna VARCHAR2(1), do VARCHAR2(1), danurad VARCHAR2(60), f VARCHAR2(1), register VARCHAR2(200),
  kluc1 VARCHAR2(20), kluc2 VARCHAR2(20), kluc3 VARCHAR2(20), stat VARCHAR2(3), okres VARCHAR2(40), kraj VARCHAR2(40),
  telefon VARCHAR2(30), fax VARCHAR2(30), lieh_dp VARCHAR2(20), lieh_idd VARCHAR2(20), zlavapr NUMBER(7,3),
  perioda_fap NUMBER(5), rozdiel_max_fap NUMBER(15,2), rozdiel_max_pr NUMBER(15,2), zakaz_zl VARCHAR2(1),
  skalias VARCHAR2(20), trasa VARCHAR2(20), obchzast VARCHAR2(30), default_dl VARCHAR2(1), default_df VARCHAR2(1),
  c_kodbuctu VARCHAR2(10), ss VARCHAR2(10), dl_poradie NUMBER(5), saldo_mail VARCHAR2(100), adresa VARCHAR2(20),
  poznamka VARCHAR2(1000),
  CONSTRAINT firmy_pk PRIMARY KEY (xx));
CREATE INDEX firmy_firma ON FIRMY (firma, pobocka);

CREATE TABLE firosoby (
  xx VARCHAR2(32) NOT NULL, xc NUMBER(5), xio VARCHAR2(30), xid DATE, xuo VARCHAR2(30), xud DATE,
  firma VARCHAR2(20), meno VARCHAR2(100), telefon VARCHAR2(30), email VARCHAR2(100),
  CONSTRAINT firosoby_pk PRIMARY KEY (xx));

CREATE TABLE favrozuct (
  xx VARCHAR2(32) NOT NULL, xh VARCHAR2(32), typ VARCHAR2(1), dphtyp VARCHAR2(5), sumbd NUMBER(15,2), sumdan NUMBER(15,2),
  CONSTRAINT favrozuct_pk PRIMARY KEY (xx));
