-- Content of the central database for the stand-in (schema CENTRALA): one till 01, cashiers
-- ADMIN (password admin, all rights) and JANA (password 1234, sale), payment kinds, VAT rates,
-- a few goods with prices and barcodes, the shop's firm, a customer firm and a customer card.
-- The settings set ZAKLAD is imported into Nastavenia/ of the local database.

INSERT INTO pckasalist (xx, xc, xid, nazov, neaktivna, xp, sklad, cfgsada, hotsada) VALUES ('01', 1, SYSDATE, 'Pokladnica 1', NULL, '0', 'SKL', 'ZAKLAD', 'ZAKLAD');
INSERT INTO adresa (xx, xc, xid, nazov1, nazov2, mesto, ulica, typ) VALUES ('P1', 1, SYSDATE, 'Predajňa', 'Centrum', 'Bratislava', 'Hlavná 1', 'P');

INSERT INTO TN_CFG (kluc, hodnota) VALUES ('KasaManager/Sady/ZAKLAD/CenovaSkupina', '1');
INSERT INTO TN_CFG (kluc, hodnota) VALUES ('KasaManager/Sady/ZAKLAD/Dodavatel', 'TNG');
INSERT INTO TN_CFG (kluc, hodnota) VALUES ('KasaManager/Sady/ZAKLAD/PrihlasenieRezim', '0');
INSERT INTO TN_CFG (kluc, hodnota) VALUES ('KasaManager/Sady/ZAKLAD/StavZasob', '1');
INSERT INTO TN_CFG (kluc, hodnota) VALUES ('KasaManager/Sady/ZAKLAD/ImportPokladnici', 'A');
INSERT INTO TN_CFG (kluc, hodnota) VALUES ('KasaManager/Sady/ZAKLAD/ImportPlatby', 'A');
INSERT INTO TN_CFG (kluc, hodnota) VALUES ('KasaManager/Sady/ZAKLAD/ImportZakaznici', '1');
INSERT INTO TN_CFG (kluc, hodnota) VALUES ('KasaManager/Sady/ZAKLAD/ImportFirmy', 'A');
INSERT INTO TN_CFG (kluc, hodnota) VALUES ('KasaManager/Sady/ZAKLAD/ExportDokladov', 'A');
INSERT INTO TN_CFG (kluc, hodnota) VALUES ('KasaManager/Sady/ZAKLAD/LimitUctenka', '10000');
INSERT INTO TN_CFG (kluc, hodnota) VALUES ('KasaManager/Sady/ZAKLAD/LimitUctenkaHotovost', '5000');
INSERT INTO TN_CFG (kluc, hodnota) VALUES ('KasaManager/Sady/ZAKLAD/LimitFakturaHotovost', '5000');
INSERT INTO TN_CFG (kluc, hodnota) VALUES ('PcKasaManager/Pokladne/ZdrojAktualizacie', NULL);
-- file service (stubs.FileServiceStub); stubs/start sets the port and the update source at the first start
INSERT INTO TN_CFG (kluc, hodnota) VALUES ('KasaManager/Sady/ZAKLAD/SluzbaSuborov/Server', '127.0.0.1');
INSERT INTO TN_CFG (kluc, hodnota) VALUES ('KasaManager/Sady/ZAKLAD/SluzbaSuborov/Port', '8085');
INSERT INTO TN_CFG (kluc, hodnota) VALUES ('KasaManager/Sady/ZAKLAD/StiahnutPolozky', 'A');

INSERT INTO pckasapokl (xx, xc, xid, meno, heslo, prava) VALUES ('ADMIN', 1, SYSDATE, 'Správca', '8c6976e5b5410415bde908bd4dee15dfb167a9c873fc4bb8a81f6f2ab448a918', 'PREDAJ,STORNO,MAZAT,ZLAVA,CENA,MANAZER,KONIEC,KARTA_PRIDAT,KARTA_PRIDELIT,KARTA_ZMENIT');
INSERT INTO pckasapokl (xx, xc, xid, meno, heslo, prava) VALUES ('JANA', 1, SYSDATE, 'Jana Nováková', '03ac674216f3e15c761ee1a5e255f067953623c8b388b4459e13f978d7c846f4', 'PREDAJ,KONIEC');
INSERT INTO TNGSYS.TNGLOGINS (loginname, fullname) VALUES ('ADMIN', 'Správca centrály');

INSERT INTO c_platby (xx, xc, xid, druh, poddruh, nazov) VALUES ('$', 1, SYSDATE, '$', NULL, 'Hotovosť');
INSERT INTO c_platby (xx, xc, xid, druh, poddruh, nazov) VALUES ('B', 1, SYSDATE, 'B', NULL, 'Platobná karta');
INSERT INTO c_platby (xx, xc, xid, druh, poddruh, nazov) VALUES ('C', 1, SYSDATE, 'C', 'D', 'Poukážka');
INSERT INTO c_platby (xx, xc, xid, druh, poddruh, nazov) VALUES ('D', 1, SYSDATE, 'D', NULL, 'Stravný lístok');

INSERT INTO c_typdph (xx, xc, xid, sadzba, nazov) VALUES ('0', 1, SYSDATE, 0, 'Oslobodené');
INSERT INTO c_typdph (xx, xc, xid, sadzba, nazov) VALUES ('10', 1, SYSDATE, 10, 'Znížená sadzba');
INSERT INTO c_typdph (xx, xc, xid, sadzba, nazov) VALUES ('20', 1, SYSDATE, 20, 'Základná sadzba');

INSERT INTO c_merjed (xx, xc, xid, nazov) VALUES ('ks', 1, SYSDATE, 'kus');
INSERT INTO c_merjed (xx, xc, xid, nazov) VALUES ('kg', 1, SYSDATE, 'kilogram');
INSERT INTO c_merjed (xx, xc, xid, nazov) VALUES ('l', 1, SYSDATE, 'liter');
INSERT INTO c_sklady (xx, xc, xid, nazov) VALUES ('SKL', 1, SYSDATE, 'Hlavný sklad');
INSERT INTO c_staty (xx, xc, xid, nazov) VALUES ('SK', 1, SYSDATE, 'Slovensko');
INSERT INTO c_staty (xx, xc, xid, nazov) VALUES ('CZ', 1, SYSDATE, 'Česko');
INSERT INTO c_psc (xx, xc, xid, mesto, stat) VALUES ('81101', 1, SYSDATE, 'Bratislava', 'SK');
INSERT INTO c_popisy (xx, xc, xid, kod, popis) VALUES ('P1', 1, SYSDATE, 'ECR', 'Tovar bol vymenený');

INSERT INTO tovary (xx, xc, xid, nazov, nazovplu, mj, sadzba_dph, mjcele, druh, tovskup) VALUES ('1001', 1, SYSDATE, 'Rožok biely 40 g', 'ROZOK', 'ks', 20, 'A', 'PEC', 'PEC');
INSERT INTO tovary (xx, xc, xid, nazov, nazovplu, mj, sadzba_dph, mjcele, druh, tovskup) VALUES ('1002', 1, SYSDATE, 'Mlieko polotučné 1 l', 'MLIEKO', 'ks', 10, 'A', 'MLI', 'MLI');
INSERT INTO tovary (xx, xc, xid, nazov, nazovplu, mj, sadzba_dph, mjcele, druh, tovskup) VALUES ('1003', 1, SYSDATE, 'Káva zrnková 250 g', 'KAVA', 'ks', 20, 'A', 'KAV', 'KAV');
INSERT INTO tovary (xx, xc, xid, nazov, nazovplu, mj, sadzba_dph, mjcele, druh, tovskup) VALUES ('1004', 1, SYSDATE, 'Banány', 'BANANY', 'kg', 10, NULL, 'OVO', 'OVO');

INSERT INTO tovceny (xx, xc, xid, kod, censkup, typceny, datum_od, datum_do, sadzba_dph, cm_sdph, cm_bdph) VALUES ('C1001', 1, SYSDATE, '1001', '1', 'A', DATE '2000-01-01', DATE '2999-12-31', 20, 0.12, 0.1);
INSERT INTO tovceny (xx, xc, xid, kod, censkup, typceny, datum_od, datum_do, sadzba_dph, cm_sdph, cm_bdph) VALUES ('C1002', 1, SYSDATE, '1002', '1', 'A', DATE '2000-01-01', DATE '2999-12-31', 10, 0.99, 0.9);
INSERT INTO tovceny (xx, xc, xid, kod, censkup, typceny, datum_od, datum_do, sadzba_dph, cm_sdph, cm_bdph) VALUES ('C1003', 1, SYSDATE, '1003', '1', 'A', DATE '2000-01-01', DATE '2999-12-31', 20, 4.5, 3.75);
INSERT INTO tovceny (xx, xc, xid, kod, censkup, typceny, datum_od, datum_do, sadzba_dph, cm_sdph, cm_bdph) VALUES ('C1003A', 1, SYSDATE, '1003', '1', 'B', DATE '2019-01-01', DATE '2019-01-31', 20, 3.6, 3);
INSERT INTO tovceny (xx, xc, xid, kod, censkup, typceny, datum_od, datum_do, sadzba_dph, cm_sdph, cm_bdph) VALUES ('C1004', 1, SYSDATE, '1004', '1', 'A', DATE '2000-01-01', DATE '2999-12-31', 10, 1.43, 1.3);

INSERT INTO tovbarcode (xx, xc, xid, barcode, kod, hlavny) VALUES ('B1001', 1, SYSDATE, '8580000000016', '1001', 'A');
INSERT INTO tovbarcode (xx, xc, xid, barcode, kod, hlavny) VALUES ('B1002', 1, SYSDATE, '8580000000023', '1002', 'A');
INSERT INTO tovbarcode (xx, xc, xid, barcode, kod, hlavny) VALUES ('B1003', 1, SYSDATE, '8580000000030', '1003', 'A');
INSERT INTO tovbarcode (xx, xc, xid, barcode, kod, hlavny) VALUES ('B1004', 1, SYSDATE, '8580000000047', '1004', 'A');

INSERT INTO skdisp (xx, xc, xid, kod, sklad, disp) VALUES ('S1001', 1, SYSDATE, '1001', 'SKL', 500);
INSERT INTO skdisp (xx, xc, xid, kod, sklad, disp) VALUES ('S1002', 1, SYSDATE, '1002', 'SKL', 120);
INSERT INTO skdisp (xx, xc, xid, kod, sklad, disp) VALUES ('S1003', 1, SYSDATE, '1003', 'SKL', 40);
INSERT INTO skdisp (xx, xc, xid, kod, sklad, disp) VALUES ('S1004', 1, SYSDATE, '1004', 'SKL', 75.5);

INSERT INTO FIRMY (xx, xc, xid, firma, pobocka, ico, icdph, dicdu, druh_statu, nazov1, ulica, mesto, psc, stat, do) VALUES ('TNG', 1, SYSDATE, 'TNG', NULL, '12345678', 'SK2020123456', '2020123456', 'A', 'Predajňa s.r.o.', 'Hlavná 1', 'Bratislava', '81101', 'SK', 'N');
-- customer ODB1: 3 % discount (a zlavatyp other than A allows it), in saldo two unpaid invoices and one paid
INSERT INTO FIRMY (xx, xc, xid, firma, pobocka, ico, icdph, dicdu, druh_statu, nazov1, ulica, mesto, psc, stat, do, censkup, zlava, dnis, zlavatyp) VALUES ('ODB1', 1, SYSDATE, 'ODB1', NULL, '87654321', 'SK2021654321', '2021654321', 'A', 'Odberateľ a.s.', 'Obchodná 5', 'Bratislava', '81101', 'SK', 'N', '1', 3, 14, 'D');
INSERT INTO saldo (xx, saldo, firma, msumauc, dsumauc, splatnost, doklad, vs, ss, ucet, datum) VALUES ('SA1', 'P', 'ODB1', 120, 0, TRUNC(SYSDATE) - 26, 'FV0001', '20260001', NULL, 'SK3112000000198742637541', TRUNC(SYSDATE) - 40);
INSERT INTO saldo (xx, saldo, firma, msumauc, dsumauc, splatnost, doklad, vs, ss, ucet, datum) VALUES ('SA2', 'P', 'ODB1', 85.5, 20, TRUNC(SYSDATE) + 9, 'FV0002', '20260002', NULL, 'SK3112000000198742637541', TRUNC(SYSDATE) - 5);
INSERT INTO saldo (xx, saldo, firma, msumauc, dsumauc, splatnost, doklad, vs, ss, ucet, datum) VALUES ('SA3', 'P', 'ODB1', 64.8, 64.8, TRUNC(SYSDATE) - 46, 'FV0003', '20260003', NULL, 'SK3112000000198742637541', TRUNC(SYSDATE) - 60);

INSERT INTO ECR_ZAK (xx, xc, xid, xp, nazov, zlava, telefon, datum_od, datum_do, mesto, psc, stat) VALUES ('2900000000018', 1, SYSDATE, '0', 'Ján Zákazník', 5, '0900123456', DATE '2000-01-01', DATE '2999-12-31', 'Bratislava', '81101', 'SK');
INSERT INTO TN_CFG (kluc, hodnota) VALUES ('KasaManager/Sady/ZAKLAD/ServisneHeslo', 'servis');
INSERT INTO TN_CFG (kluc, hodnota) VALUES ('KasaManager/Sady/ZAKLAD/TlacUctuReport', 'A4');
INSERT INTO TN_CFG (kluc, hodnota) VALUES ('KasaManager/Sady/ZAKLAD/TlacDokladov/DodaciList', 'A4');
INSERT INTO TN_CFG (kluc, hodnota) VALUES ('KasaManager/Sady/ZAKLAD/TlacDokladov/Faktura', 'A4');

-- Plug-ins: canteen FOOD (cost centre, account D with credit and account K, cards, meals A and B with the diner's and
-- subsidised price, balance of account D carried to the start of the month (kind R), today's menu of canteen J1), Talos card with gifts, Niké lottery ticket (group ZREB).
INSERT INTO TN_CFG (kluc, hodnota) VALUES ('KasaManager/Sady/ZAKLAD/ImportCenyVsetky', 'A');
INSERT INTO fo_str (xx, nazov) VALUES ('S1', 'Stredisko výroba');
INSERT INTO fo_zam (xx, meno, datumz, datumk, str, kartatyp, csnj, csjedlo, limtd, limtm, limjd, limjm) VALUES ('5001', 'Peter Kuchár', DATE '2000-01-01', DATE '2999-12-31', 'S1', 'D', '2', '3', 10, 200, 1, 20);
INSERT INTO fo_zam (xx, meno, datumz, datumk, str, kartatyp, csnj, csjedlo, limtd, limtm, limjd, limjm) VALUES ('5002', 'Eva Stravníková', DATE '2000-01-01', DATE '2999-12-31', 'S1', 'K', '2', '3', 8, 150, 1, 20);
INSERT INTO fo_karty (xx, osc) VALUES ('0000123456', '5001');
INSERT INTO fo_karty (xx, osc) VALUES ('0000654321', '5002');
INSERT INTO fo_karty (xx, osc) VALUES ('0000654322', '5002');
INSERT INTO fo_trans (xx, xio, xid, origmodul, druh, device, datum, cas, osc, karta, str, suma) VALUES ('0000000000', 'CENTRALA', SYSDATE, 'A', 'R', '01', TRUNC(SYSDATE) - EXTRACT(DAY FROM SYSDATE) + 1, 0, '5001', '0000123456', 'S1', 50);
INSERT INTO tovary (xx, xc, xid, nazov, nazovplu, mj, sadzba_dph, mjcele, druh, tovskup, px) VALUES ('2001', 1, SYSDATE, 'Obed menu', 'OBED', 'ks', 10, 'A', 'JED', 'JED', 'A');
INSERT INTO tovary (xx, xc, xid, nazov, nazovplu, mj, sadzba_dph, mjcele, druh, tovskup, px) VALUES ('2002', 1, SYSDATE, 'Polievka dňa', 'POLIEVKA', 'ks', 10, 'A', 'JED', 'JED', 'B');
INSERT INTO tovceny (xx, xc, xid, kod, censkup, typceny, datum_od, datum_do, sadzba_dph, cm_sdph, cm_bdph) VALUES ('C2001', 1, SYSDATE, '2001', '1', 'A', DATE '2000-01-01', DATE '2999-12-31', 10, 6.6, 6);
INSERT INTO tovceny (xx, xc, xid, kod, censkup, typceny, datum_od, datum_do, sadzba_dph, cm_sdph, cm_bdph) VALUES ('C2001S', 1, SYSDATE, '2001', '2', 'A', DATE '2000-01-01', DATE '2999-12-31', 10, 5.5, 5);
INSERT INTO tovceny (xx, xc, xid, kod, censkup, typceny, datum_od, datum_do, sadzba_dph, cm_sdph, cm_bdph) VALUES ('C2001D', 1, SYSDATE, '2001', '3', 'A', DATE '2000-01-01', DATE '2999-12-31', 10, 2.2, 2);
INSERT INTO tovceny (xx, xc, xid, kod, censkup, typceny, datum_od, datum_do, sadzba_dph, cm_sdph, cm_bdph) VALUES ('C2002', 1, SYSDATE, '2002', '1', 'A', DATE '2000-01-01', DATE '2999-12-31', 10, 1.1, 1);
INSERT INTO tovceny (xx, xc, xid, kod, censkup, typceny, datum_od, datum_do, sadzba_dph, cm_sdph, cm_bdph) VALUES ('C2002S', 1, SYSDATE, '2002', '2', 'A', DATE '2000-01-01', DATE '2999-12-31', 10, 1.1, 1);
INSERT INTO tovceny (xx, xc, xid, kod, censkup, typceny, datum_od, datum_do, sadzba_dph, cm_sdph, cm_bdph) VALUES ('C2002D', 1, SYSDATE, '2002', '3', 'A', DATE '2000-01-01', DATE '2999-12-31', 10, 0.55, 0.5);
INSERT INTO fo_druhvydaja (xx, nazov, casvydajz, casvydajk, panazov, pbnazov) VALUES ('OB', 'Obed', 0, 1439, 'Hlavné jedlo', 'Polievka');
INSERT INTO fo_miesto (xx, xc, xid, nazov, druhvydaja1) VALUES ('J1', 1, SYSDATE, 'Jedáleň závodu', 'OB');
INSERT INTO fo_menuh (xx, datum, druhvydaja, popis) VALUES ('M1', TRUNC(SYSDATE), 'OB', 'Obedové menu');
INSERT INTO fo_menur (xh, px, riadok, kod, nazov, popis, alergeny) VALUES ('M1', 'A', 1, '2001', 'Kuracie prsia, ryža', NULL, '1,7');
INSERT INTO fo_menur (xh, px, riadok, kod, nazov, popis, alergeny) VALUES ('M1', 'B', 1, '2002', 'Paradajková polievka', NULL, '9');
INSERT INTO c_platby (xx, xc, xid, druh, poddruh, nazov) VALUES ('E', 1, SYSDATE, 'E', NULL, 'Talos karta');
INSERT INTO ECR_ZAK (xx, xc, xid, xp, nazov, zlava, datum_od, datum_do, talos_rezim, mesto, psc, stat) VALUES ('2900000000025', 1, SYSDATE, '0', 'Mária Talosová', 0, DATE '2000-01-01', DATE '2999-12-31', 'B', 'Bratislava', '81101', 'SK');
INSERT INTO talos_obdobie (xx, datum_od, datum_do) VALUES ('O1', DATE '2000-01-01', DATE '2999-12-31');
INSERT INTO talos_body (xx, datum, pohyb, bodyplus, sklad, xio, popis, karta) VALUES ('TB1', DATE '2000-01-01', 'K', 20, 'SKL', 'CENTRALA', 'Úvodný kredit', '2900000000025');
INSERT INTO talos_darceky (xx, nazov) VALUES ('D1', 'Hrnček');
INSERT INTO talos_darceky (xx, nazov) VALUES ('D2', 'Nákupná taška');
INSERT INTO tovary (xx, xc, xid, nazov, nazovplu, mj, sadzba_dph, mjcele, druh, tovskup) VALUES ('3001', 1, SYSDATE, 'Žreb Niké', 'ZREB', 'ks', 0, 'A', 'ZREB', 'ZREB');
INSERT INTO tovceny (xx, xc, xid, kod, censkup, typceny, datum_od, datum_do, sadzba_dph, cm_sdph, cm_bdph) VALUES ('C3001', 1, SYSDATE, '3001', '1', 'A', DATE '2000-01-01', DATE '2999-12-31', 0, 1, 1);
INSERT INTO tovbarcode (xx, xc, xid, barcode, kod, hlavny) VALUES ('B3001', 1, SYSDATE, '8580000000108', '3001', 'A');

-- Sale: roll and milk allow both a goods and a document discount (zl_typ C), N+1 promotion "Rožky 3+1"
-- (fourth roll free, plus an outgoing coupon of kind 1), bank account for the QR payment of invoices.
UPDATE tovceny SET zl_typ = 'C' WHERE xx IN ('C1001', 'C1002');
INSERT INTO tovakcieh (xx, xc, xid, nazov, datum_od, datum_do, typ, mn, mnzdarma, zlava, kupon_maska, bonus_kupon, bonus_text) VALUES ('AK1', 1, SYSDATE, 'Rožky 3+1', DATE '2000-01-01', DATE '2999-12-31', 'A', 3, 1, 100, NULL, 1, 'Zľava 10 % na ďalší nákup');
INSERT INTO tovakcier (xx, xc, xid, xh, kod, mn, zdarma) VALUES ('AK1R1', 1, SYSDATE, 'AK1', '1001', 1, NULL);
-- the coupon issued by promotion AK1 (9, till, kind 0001, sequence, check digit) is taken by promotion AK2: for the coupon
-- one of two milks gets a 10 % discount
INSERT INTO tovakcieh (xx, xc, xid, nazov, datum_od, datum_do, typ, mn, mnzdarma, zlava, kupon_maska, bonus_kupon, bonus_text) VALUES ('AK2', 1, SYSDATE, 'Kupón: mlieko -10 %', DATE '2000-01-01', DATE '2999-12-31', 'A', 1, 1, 10, '9???0001?????', NULL, NULL);
INSERT INTO tovakcier (xx, xc, xid, xh, kod, mn, zdarma) VALUES ('AK2R1', 1, SYSDATE, 'AK2', '1002', 1, NULL);
INSERT INTO c_fin (xx, xc, xid, nazov, bankiban, bankswift, bankprefix, bankucet, bankkod, kategoria) VALUES ('B1', 1, SYSDATE, 'Tatra banka', 'SK3112000000198742637541', 'TATRSKBX', NULL, '1987426375', '1100', 'B');
-- Payment terminal Axa/Printec: payment kind meal card, goods group MOB for mobile top-up
-- with a top-up item (the stand-in knows its EAN from stubs/axa/barcodes.txt).
INSERT INTO c_platby (xx, xc, xid, druh, poddruh, nazov) VALUES ('F', 1, SYSDATE, 'F', NULL, 'Stravná karta');
INSERT INTO TN_CFG (kluc, hodnota) VALUES ('KasaManager/Sady/ZAKLAD/TovskupMobil', 'MOB');
INSERT INTO tovary (xx, xc, xid, nazov, nazovplu, mj, sadzba_dph, mjcele, druh, tovskup) VALUES ('4001', 1, SYSDATE, 'Dobitie kreditu 10 €', 'DOBITIE 10', 'ks', 20, 'A', 'MOB', 'MOB');
INSERT INTO tovceny (xx, xc, xid, kod, censkup, typceny, datum_od, datum_do, sadzba_dph, cm_sdph, cm_bdph) VALUES ('C4001', 1, SYSDATE, '4001', '1', 'A', DATE '2000-01-01', DATE '2999-12-31', 20, 10, 8.33);
INSERT INTO tovbarcode (xx, xc, xid, barcode, kod, hlavny) VALUES ('B4001', 1, SYSDATE, '8580000004001', '4001', 'A');
-- the stock level is imported; coffee is also sold by the pack (6 pcs)
INSERT INTO TN_CFG (kluc, hodnota) VALUES ('KasaManager/Sady/ZAKLAD/ImportStavZasob', 'A');
UPDATE tovary SET balenie = 6 WHERE xx = '1003';
-- hot keys of set ZAKLAD (pckasalist.hotsada): roll, 2 milks with a discount, a sampler and a submenu
INSERT INTO pckasahot (xx, xc, xid, cfgsada, xh, xn, klavesa, nazov, prikazy, vzorky, farba) VALUES ('H1', 1, SYSDATE, 'ZAKLAD', NULL, 1, 'R', 'Rožok', '1001', NULL, 0);
INSERT INTO pckasahot (xx, xc, xid, cfgsada, xh, xn, klavesa, nazov, prikazy, vzorky, farba) VALUES ('H2', 1, SYSDATE, 'ZAKLAD', NULL, 2, 'M', 'Mlieko 2x -10%', 'KOD=1002;MN=2;ZLAVA=10', NULL, 0);
INSERT INTO pckasahot (xx, xc, xid, cfgsada, xh, xn, klavesa, nazov, prikazy, vzorky, farba) VALUES ('H3', 1, SYSDATE, 'ZAKLAD', NULL, 3, 'V', 'Vzorky', NULL, '1003;1004', 0);
INSERT INTO pckasahot (xx, xc, xid, cfgsada, xh, xn, klavesa, nazov, prikazy, vzorky, farba) VALUES ('H4', 1, SYSDATE, 'ZAKLAD', NULL, 4, 'P', 'Pečivo', NULL, NULL, 0);
INSERT INTO pckasahot (xx, xc, xid, cfgsada, xh, xn, klavesa, nazov, prikazy, vzorky, farba) VALUES ('H41', 1, SYSDATE, 'ZAKLAD', 'H4', 1, 'R', 'Rožok', '1001', NULL, 0);
