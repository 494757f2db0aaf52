/*
 * Copies data between a local database connection and a server connection in both directions.
 * Exports send local log rows and documents to the server: a document is a header row plus its
 * rows in three child tables, which point to the header's xx through their xh column. Imports
 * bring the shop settings, a configuration set and whole tables from the server to the local side.
 * Each transfer reads with a plain Statement and writes through a PreparedStatement built from the
 * column names both databases share, reporting progress through the TngProgressable it is given.
 * Exports commit on the server before marking the local row, so a repeated run only finds unmarked
 * rows. The export and table-import methods are static synchronized, so they run one at a time per
 * class.
 */
package kasa;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import library.Filter;
import library.Nat;
import library.TngConnection;
import library.TngLogFile;
import library.TngParams;
import library.TngSqlException;
import library.TngUtilities;

import swing.TngProgressable;

public class Synchronizer {

    /**
     * These are unqualified table names. Server-side statements pass them through schemaTable,
     * while several local statements use them as they are.
     */
    private static final String TABLE_LOG = "pckasalog";
    private static final String TABLE_LIST = "pckasalist";
    private static final String TABLE_DOKLADY_H = "pckasadokh";
    private static final String TABLE_DOKLADY_R = "pckasadokr";
    private static final String TABLE_DOKLADY_D = "pckasadokd";
    private static final String TABLE_DOKLADY_P = "pckasadokp";

    /**
     * Key/value table with columns kluc and hodnota. It is read on the server through schemaTable
     * and written locally without a schema.
     */
    private static final String TABLE_KONFIGURACIA = "tn_cfg";

    /**
     * Sends every local log row with a null exportovane to the server, one row per transaction,
     * and then sets exportovane='A' on the local row. When nothing is pending it ends the progress
     * and returns without opening any statement.
     */
    public static synchronized void exportPckasalog(TngConnection local,TngConnection server, TngProgressable progress) throws Exception {

        progress.start(Nat.x("export správ"));

        // The count only sizes the progress bar. The select below repeats the same filter, so the
        // row set it walks is chosen on its own.
        int count = local.queryInt("SELECT count(*) FROM pckasalog WHERE exportovane is null");
        if (count==0) {
            progress.end();
            return;
        }

        // The seven selected columns fill the seven placeholders after SYSDATE by position: select
        // column i+1 goes to insert parameter i+1. prijate takes the server's clock.
        String sqlSelect = "SELECT xx,cas,kod,typ,operacia,detail,kasa FROM pckasalog where exportovane is null ORDER BY cas";
        String sqlInsert = "INSERT INTO "+server.schemaTable(TABLE_LOG)+" (prijate,xx,cas,kod,typ,operacia,detail,kasa) VALUES (SYSDATE,?,?,?,?,?,?,?)";

        Statement stSelect = null;
        PreparedStatement stInsert = null;
        PreparedStatement stUpdate = null;

        try {

            stUpdate = local.prepareStatement("UPDATE pckasalog SET exportovane='A' WHERE xx=?");

            stSelect = local.execStatement(sqlSelect);
            stInsert = server.prepareStatement(sqlInsert);

            ResultSet result = stSelect.getResultSet();

            String xx = null; // ID správy

            progress.setMax(count);
            int progressPos = 0;

            while (result.next()) {

                progress.setProgress(progressPos++);

                // Column 1 is xx, the row key used to mark the local row. A null xx aborts the
                // whole export, and rows exported earlier in the loop stay committed on both
                // sides.
                for (int i=0;i<7;i++) {

                    Object o = result.getObject(i+1);

                    if (i==0) {
                        if (o==null) {
                            throw new Exception(Nat.x("Hodnota stĺpca XX v tabuľke %1 je prázdna",TABLE_LOG));
                        }
                        xx = o.toString();
                    }

                    stInsert.setObject(i+1,o);
                }

                // A unique violation means the row is already on the server, for example when an
                // earlier run committed on the server but stopped before the local update. In that
                // case the row is only marked locally and the loop moves on. Any other SQL error
                // propagates, and the finally block closes the statements.
                try {
                    server.executeUpdate(stInsert);
                } catch (TngSqlException e) {
                    if (!e.isUniqueViolation()) {
                        throw e;
                    }
                    TngUtilities.errorLog(Nat.x("Správa %1 už bola exportovaná",xx));
                    stUpdate.setString(1,xx);
                    local.executeUpdate(stUpdate);
                    local.commit();
                    continue;
                }

                // The server commit comes before the local mark. If the local update fails after
                // the server commit, the next run meets the unique violation path above and marks
                // the row then. Reversing the order could mark a row that never reached the
                // server.
                server.commit();

                stUpdate.setString(1,xx);
                local.executeUpdate(stUpdate);

                local.commit();
            }

            progress.end();

        } finally {
            local.close(stUpdate);
            local.close(stSelect);
            server.close(stInsert);
        }
    }

    /**
     * Sends every local document header with flgstav='E', together with its child rows, to the
     * server. The header and all of its children go in one server transaction per document, after
     * which the local header is set to flgstav='X'.
     */
    public static synchronized void exportDoklady(TngConnection local,TngConnection server, TngProgressable progress) throws Exception {

        progress.start(Nat.x("export dokladov"));

        final String filterDoklady = "flgstav='E'";

        int count = local.queryInt("SELECT count(*) FROM pckasadokh WHERE "+filterDoklady);
        if (count==0) {
            progress.end();
            return;
        }

        // Only columns present on both sides are copied, so extra columns on either side are
        // ignored. The header must share xx and each child table must share xh; otherwise an
        // exception is thrown before any data moves.
        String[] colsH = getColumnsIntersection(local,server,TABLE_DOKLADY_H);
        String[] colsR = getColumnsIntersection(local,server,TABLE_DOKLADY_R);
        String[] colsD= getColumnsIntersection(local,server,TABLE_DOKLADY_D);
        String[] colsP = getColumnsIntersection(local,server,TABLE_DOKLADY_P);

        int indexXH = findColumn(colsH,"xx");

        if (indexXH<0) {
            throw new Exception(Nat.x("Tabuľky %1 nemajú spoločný stĺpec XX",TABLE_DOKLADY_H));
        }

        if (findColumn(colsR,"xh")<0) {
            throw new Exception(Nat.x("Tabuľky %1 nemajú spoločný stĺpec XH",TABLE_DOKLADY_R));
        }

        if (findColumn(colsD,"xh")<0) {
            throw new Exception(Nat.x("Tabuľky %1 nemajú spoločný stĺpec XH",TABLE_DOKLADY_D));
        }

        if (findColumn(colsP,"xh")<0) {
            throw new Exception(Nat.x("Tabuľky %1 nemajú spoločný stĺpec XH",TABLE_DOKLADY_P));
        }

        // The columns variable is reused for each table. Each insert gets exactly as many
        // placeholders as its column list has names.
        String columns = syntetizeColumns(colsH);
        String selectH = "SELECT "+columns+" FROM "+TABLE_DOKLADY_H+" WHERE "+filterDoklady+" ORDER BY datum,cdok";
        String insertH = "INSERT INTO "+server.schemaTable(TABLE_DOKLADY_H)+" ("+columns+") VALUES ("+marks(colsH.length)+")";

        columns = syntetizeColumns(colsR);
        // The child selects end with "WHERE xh=". The quoted document id is appended to them for
        // each document when they run.
        String selectR = "SELECT "+columns+" FROM "+TABLE_DOKLADY_R+" WHERE xh=";
        String insertR = "INSERT INTO "+server.schemaTable(TABLE_DOKLADY_R)+" ("+columns+") VALUES ("+marks(colsR.length)+")";

        columns = syntetizeColumns(colsD);
        String selectD = "SELECT "+columns+" FROM "+TABLE_DOKLADY_D+" WHERE xh=";
        String insertD = "INSERT INTO "+server.schemaTable(TABLE_DOKLADY_D)+" ("+columns+") VALUES ("+marks(colsD.length)+")";

        columns = syntetizeColumns(colsP);
        String selectP = "SELECT "+columns+" FROM "+TABLE_DOKLADY_P+" WHERE xh=";
        String insertP = "INSERT INTO "+server.schemaTable(TABLE_DOKLADY_P)+" ("+columns+") VALUES ("+marks(colsP.length)+")";

        Statement stSrcSelectH = null;
        Statement stSelectRDP = null;
        PreparedStatement stSrcUpdateH = null;
        PreparedStatement stDstInsertH = null;
        PreparedStatement stDstInsertR = null;
        PreparedStatement stDstInsertD = null;
        PreparedStatement stDstInsertP = null;
        // True while the server holds uncommitted inserts for the current document. It is set
        // after the header insert succeeds and cleared after the commit or on a header failure.
        // The finally block rolls back only while it is true, so a failure while copying child
        // rows discards the partial document on the server.
        boolean rollbackDestination = false;


        try {

            stSrcUpdateH = local.prepareStatement("UPDATE pckasadokh SET flgstav='X' WHERE xx=?");

            stSrcSelectH = local.execStatement(selectH);

            stDstInsertH = server.prepareStatement(insertH);
            stDstInsertR = server.prepareStatement(insertR);
            stDstInsertD = server.prepareStatement(insertD);
            stDstInsertP = server.prepareStatement(insertP);

            ResultSet resultRDP = null;

            ResultSet resultH = stSrcSelectH.getResultSet();

            String xh = null; // ID dokladu

            progress.setMax(count);
            int progressPos = 0;

            while (resultH.next()) {

                progress.setProgress(progressPos++);

                for (int i=0;i<colsH.length;i++) {

                    Object o = resultH.getObject(i+1);

                    // indexXH is the position of xx within colsH. Its value becomes xh, the id
                    // used for the child selects and for the local mark.
                    if (i==indexXH) {
                        if (o==null) {
                            throw new Exception(Nat.x("Hodnota stĺpca XX v tabuľke %1 je prázdna",TABLE_DOKLADY_H));
                        }
                        xh = o.toString();
                    }

                    stDstInsertH.setObject(i+1,o);
                }

                // XH
                try {
                    server.executeUpdate(stDstInsertH);
                    rollbackDestination = true;
                } catch (TngSqlException e) {
                    rollbackDestination = false;
                    if (!e.isUniqueViolation()) {
                        throw e;
                    }
                    // A duplicate header counts as already exported only if verifyDoklad finds
                    // matching child checksums; otherwise it throws. On a match the header is only
                    // marked 'X' locally, and its children are not copied again.
                    verifyDoklad(local,server,xh);
                    stSrcUpdateH.setString(1,xh);
                    local.executeUpdate(stSrcUpdateH);
                    local.commit();
                    continue;
                }

                // XR
                stSelectRDP = local.execStatement(stSelectRDP,selectR+"'"+xh+"'");
                resultRDP = stSelectRDP.getResultSet();

                // Child rows are copied by position and stay uncommitted on the server until all
                // three tables for this document are done.
                while (resultRDP.next()) {
                    for (int i=0;i<colsR.length;i++) {
                        Object o = resultRDP.getObject(i+1);
                        stDstInsertR.setObject(i+1,o);
                    }
                    server.executeUpdate(stDstInsertR);
                }

                // XD
                stSelectRDP = local.execStatement(stSelectRDP,selectD+"'"+xh+"'");
                resultRDP = stSelectRDP.getResultSet();

                while (resultRDP.next()) {
                    for (int i=0;i<colsD.length;i++) {
                        Object o = resultRDP.getObject(i+1);
                        stDstInsertD.setObject(i+1,o);
                    }
                    server.executeUpdate(stDstInsertD);
                }

                // XP
                stSelectRDP = local.execStatement(stSelectRDP,selectP+"'"+xh+"'");
                resultRDP = stSelectRDP.getResultSet();

                while (resultRDP.next()) {
                    for (int i=0;i<colsP.length;i++) {
                        Object o = resultRDP.getObject(i+1);
                        stDstInsertP.setObject(i+1,o);
                    }
                    server.executeUpdate(stDstInsertP);
                }

                // One commit covers the header and all of its children. As in the log export, the
                // local mark follows the commit, so a failed mark leads to the verifyDoklad path
                // on the next run.
                server.commit();

                rollbackDestination = false;

                stSrcUpdateH.setString(1,xh);
                local.executeUpdate(stSrcUpdateH);
                local.commit();
            }

            progress.end();

        } catch (Throwable e) {
            TngUtilities.exceptionLog(e);
            if (e instanceof Exception) {
                throw (Exception)e;
            }
            throw new Exception(e);
        } finally {
            local.close(stSrcUpdateH);
            local.close(stSrcSelectH);
            local.close(stSelectRDP);
            server.close(stDstInsertH);
            server.close(stDstInsertR);
            server.close(stDstInsertD);
            server.close(stDstInsertP);
            if (rollbackDestination) {
                server.rollback();
            }
        }
    }

    /**
     * Compares one checksum string per side for a document and throws if they differ. Only the
     * three child tables take part; the header row itself is not compared.
     */
    private static void verifyDoklad(TngConnection local,TngConnection server,String dokladXx) throws Exception {

        String checksum1 = (String)local.queryObject(verifySelect(local,dokladXx));
        String checksum2 = (String)server.queryObject(verifySelect(server,dokladXx));

        if (!checksum1.equals(checksum2)) {
            throw new Exception(Nat.nox("Doklad %1 na centrále je rozdielny",dokladXx));
        }
    }

    /**
     * Builds a one-row query over dual that joins "sum/count" for the R and D child tables and the
     * P child table with '~'. For example, sums 12.5, 2.1, 12.5 with counts 2, 1, 1 give
     * "12.5/2~2.1/1~12.5/1". A table with no rows has a null sum, which Oracle concatenates as
     * empty, so that part reads "/0". schemaTable lets the same text run on either connection.
     */
    private static String verifySelect(TngConnection connection, String dokladXx) {
        String xh = "'"+dokladXx+"'";
        String r  = "select sum(suma)||'/'||count(*) from "+connection.schemaTable(TABLE_DOKLADY_R)+" where xh="+xh;
        String d  = "select sum(sdph)||'/'||count(*) from "+connection.schemaTable(TABLE_DOKLADY_D)+" where xh="+xh;
        String p  = "select sum(suma)||'/'||count(*) from "+connection.schemaTable(TABLE_DOKLADY_P)+" where xh="+xh;
        return "select ("+r+")||'~'||("+d+")||'~'||("+p+") checksum from dual";
    }

    /**
     * Import nastavení predajne
     */
    public static String[] importPredajnaAndCommit(TngConnection server, TngLogFile log) throws Exception {

        String kasa = KasaShare.config.kasaKod;

        log.write(Nat.x("Hľadanie pokladnice %1 v centrálnej databáze v zozname pokladníc",kasa));

        String xp;
        String sklad;
        String cfgsada; // Kód sady konfigurácie
        String hotsada; // Kód sady rýchlych klávesov

        Statement st = null;

        try {
            st = server.execStatement(st,"SELECT xp,sklad,cfgsada,hotsada FROM "+server.schemaTable(TABLE_LIST)+" WHERE xx='"+kasa+"'");
            ResultSet rs = st.getResultSet();
            if (!rs.next()) {
                throw new Exception(Nat.x("V centrálnej databáze v zozname pokladníc neexistuje pokladnica %1",kasa));
            }
            xp = rs.getString(1);
            sklad = TngUtilities.emptyToNull(rs.getString(2));
            cfgsada = TngUtilities.emptyToNull(rs.getString(3));
            hotsada = TngUtilities.emptyToNull(rs.getString(4));
        } finally {
            server.close(st);
        }

        log.write(Nat.x("Pobočka: %1, sklad: %2, konfigurácia: %3, rýchle klávesy: %4",xp,sklad,cfgsada,hotsada));

        // The defaults are applied after logging, so the log shows the values as read. A null xp
        // becomes "0" and a null sklad becomes "SKL".
        if (xp==null) {
            xp = "0";
        }

        if (sklad==null) {
            sklad = "SKL"; // default hlavný sklad
        }

        TngParams p = KasaShare.getSubParams("Nastavenia");
        p = p.getSubParams("Predajna");

        p.setString("PredajnaKod",xp);
        p.setString("HlavnySklad",sklad);

        p.save();

        return new String[] {cfgsada,hotsada};
    }

    /**
     * Import konfigurácie zo zdroja (server)
     */
    public static void importKonfiguracia(TngConnection local, TngConnection server, String sada, TngProgressable progress, TngLogFile log) throws Exception {

        progress.start(Nat.x("Import konfigurácie"));

        log.write(Nat.x("Import konfiguračnej sady %1",sada));

        // Cieľové umiestnenie v rámci lokálnej databázy...

        TngParams p = KasaShare.getSubParams("Nastavenia");
        String pathLocal = p.getPath();

        // cesta k nastaveniam predajne, tie sa nemenia z centrálnej databázy
        String pathLocalIgnore = p.getSubParams("Predajna").getPath();

        // Zdrojové umiestnenie v rámci centrálnej databázy...

        String pathSada = "KasaManager/Sady/"+sada+"/";
        // The same exclusion applies on the source side: keys of the set under its own Predajna
        // branch are not selected.
        String pathSadaIgnore = "KasaManager/Sady/"+sada+"/Predajna"+"/";

        String filterDel = Filter.startsWith("kluc",pathLocal)+" and not "+Filter.startsWith("kluc",pathLocalIgnore);
        String filterSel = Filter.startsWith("kluc",pathSada)+" and not "+Filter.startsWith("kluc",pathSadaIgnore);

        // COUNT(*) OVER() repeats the total row count on every row, so the first row yields the
        // progress maximum without a separate count query.
        String sqlSelect = "SELECT COUNT(*) OVER(),kluc,hodnota FROM "+server.schemaTable(TABLE_KONFIGURACIA)+" WHERE "+filterSel;
        String sqlInsert = "INSERT INTO "+TABLE_KONFIGURACIA+"(kluc,hodnota) VALUES(?,?)";

        Statement stSelect = null;
        PreparedStatement stInsert = null;

        try {

            stSelect = server.execStatement(sqlSelect);
            stInsert = local.prepareStatement(sqlInsert);

            // Vymazať konfiguráciu v zvolenej cieľovej časti
            local.exec("DELETE "+TABLE_KONFIGURACIA+" WHERE "+filterDel);

            ResultSet rs = stSelect.getResultSet();

            int count = 0;
            int progressPos = 0;

            boolean readed = rs.next();

            if (readed) {
                count = rs.getInt(1);
            }

            progress.setMax(count);

            log.write(Nat.x("Počet záznamov: %1",count));

            while (readed) {

                String kluc = rs.getString(2);
                String hodnota = rs.getString(3);

                // The key is cut at the length of pathSada and then prefixed with pathLocal, which
                // moves it from the set's subtree into the local one. For sada "A" the prefix
                // "KasaManager/Sady/A/" is 19 characters long.
                kluc = TngUtilities.strCut(kluc,pathSada.length());
                kluc = pathLocal + kluc;

                stInsert.setString(1,kluc);
                stInsert.setString(2,hodnota);
                local.executeUpdate(stInsert);

                progressPos++;
                progress.setProgress(progressPos);

                readed = rs.next();
            }

            progress.end();

        } finally {
            server.close(stSelect);
            local.close(stInsert);
        }
    }

    /**
     * Import tabuľky
     */
    public static synchronized void importTable(TngConnection local, TngConnection server, String table, String filter, String operation, boolean actualize, TngProgressable progress, TngLogFile log) throws Exception {
        // Chooses the incremental diff when actualize is true, and otherwise the delete-and-copy
        // import.
        if (actualize) {
            importTableActualize(local,server,table,filter,operation,progress,log);
        } else {
            importTableFull(local,server,table,filter,operation,progress,log);
        }
    }

    /**
     * Import tabuľky plný
     */
    public static synchronized void importTableFull(TngConnection local,TngConnection server, String table, String filter, String operation, TngProgressable progress, TngLogFile log) throws Exception {

        progress.start(operation);

        log.write(Nat.x("Prepísanie tabuľky %1",table));
        log.write(Nat.x("Filter: %1",filter==null?"":filter));

        String[] cols = getColumnsIntersection(local,server,table);

        String columns = syntetizeColumns(cols);

        // A null or empty filter means no WHERE clause, so every server row is copied.
        String where = (filter==null||filter.length()==0)?"":"WHERE "+filter;

        String select = "SELECT COUNT(*) OVER(),"+columns+" FROM "+server.schemaTable(table)+" X "+where;
        String insert = "INSERT INTO "+table+"("+columns+") VALUES("+marks(cols.length)+")";

        Statement stSelect = null;
        PreparedStatement stInsert = null;

        try {

            stSelect = server.execStatement(select);
            stInsert = local.prepareStatement(insert);

            // Vymazať tabuľku
            local.exec("DELETE "+table);

            ResultSet rs = stSelect.getResultSet();

            int count = 0;
            int progressPos = 0;

            boolean readed = rs.next();

            if (readed) {
                count = rs.getInt(1);
            }

            progress.setMax(count);

            log.write(Nat.x("Počet záznamov: %1",count));

            while (readed) {

                for (int i=0;i<cols.length;i++) {
                    Object o = rs.getObject(i+2);
                    stInsert.setObject(i+1,o);
                }

                local.executeUpdate(stInsert);

                progressPos++;
                progress.setProgress(progressPos);

                readed = rs.next();
            }

            progress.end();

        } finally {
            server.close(stSelect);
            local.close(stInsert);
        }
    }

    /**
     * Brings the local table in line with the server through one FULL JOIN, run on the local
     * connection against the server table reached by KasaShare.schemaTableWithDatabaseLink. The
     * table must share xx, xid and xud. A pair of rows differs when only one side has the xx, or
     * when nvl(xud,xid) differs. Only the differing rows are inserted, deleted or updated.
     */
    public static synchronized void importTableActualize(TngConnection local, TngConnection server, String table, String filter, String operation, TngProgressable progress, TngLogFile log) throws Exception {

        progress.start(operation);

        log.write(Nat.x("Aktualizácia tabuľky %1",table));
        log.write(Nat.x("Filter: %1",filter==null?"":filter));

        String[] cols = getColumnsIntersection(local,server,table);
        int iXX = findColumn(cols,"xx");

        if (iXX<0) {
            throw new Exception(Nat.x("Tabuľky %1 nemajú spoločný stĺpec XX",table));
        }

        if (findColumn(cols,"xid")<0) {
            throw new Exception(Nat.x("Tabuľky %1 nemajú spoločný stĺpec XID",table));
        }

        if (findColumn(cols,"xud")<0) {
            throw new Exception(Nat.x("Tabuľky %1 nemajú spoločný stĺpec XUD",table));
        }

        // Odstrániť stĺpec XX
        cols = arrayRemoveItem(cols,iXX);

        // Vysledná zdrojová tabuľka na porovnanie
        String source = KasaShare.schemaTableWithDatabaseLink(table);

        // Ak je nastavený filter vytvoriť select priamo v from...
        if (filter!=null && filter.length()!=0) {
            // Wrapping the filter in a subquery aliased X limits only the server side. A local row
            // outside the filter therefore has C.xx null and gets deleted. For example, with
            // filter X.typ='A', a local row with typ 'B' is deleted.
            source = "(SELECT * FROM "+KasaShare.schemaTableWithDatabaseLink(table)+" X WHERE "+filter+")";
        }

        // The result columns are: 1 the count, 2 L.xx, 3 C.xx, then from 4 onward the server
        // values in cols order.
        String select = "SELECT COUNT(*) OVER(),L.xx,C.xx,"+syntetizeColumns("C.",cols)+"\nFROM "+source+" C\nFULL JOIN "+
                local.schemaTable(table)+" L ON L.xx=C.xx\nWHERE L.xx IS NULL OR C.xx IS NULL OR nvl(L.xud,L.xid)<>nvl(C.xud,C.xid)\nORDER BY L.xx,C.xx";

        String insert = "INSERT INTO "+local.schemaTable(table)+"(xx,"+syntetizeColumns(cols)+") VALUES(?,"+marks(cols.length)+")";
        String update = "UPDATE "+local.schemaTable(table)+" SET "+syntetizeColumnsForUpdate(cols)+" WHERE xx=?";
        String delete = "DELETE "+local.schemaTable(table)+" WHERE xx=?";

        Statement stSelect = null;
        PreparedStatement stInsert = null;
        PreparedStatement stUpdate = null;
        PreparedStatement stDelete = null;

        try {

            stSelect = local.execStatement(select);
            stInsert = local.prepareStatement(insert);
            stUpdate = local.prepareStatement(update);
            stDelete = local.prepareStatement(delete);

            ResultSet rs = stSelect.getResultSet();

            int count = 0;
            int progressPos = 0;

            boolean readed = rs.next();

            if (readed) {
                count = rs.getInt(1);
            }

            progress.setMax(count);

            log.write(Nat.x("Počet zmien: %1",count));

            while (readed) {

                String Axx = rs.getString(2);
                String Bxx = rs.getString(3);

                // A null xx cannot match in the join on either side, so such rows come back with
                // both keys null and are only logged.
                if (Axx==null && Bxx==null) {
                    // XX moze byt null v LOCAL aj v REMOTE
                    log.write(Nat.x("- vynechaný záznam, na centrále ma stĺpec XX hodnotu NULL",Bxx));
                } else if (Axx==null) {
                    // Pridať záznam
                    stInsert.setObject(1,Bxx);
                    // A server-only row is inserted with Bxx as xx and the server values in
                    // parameters 2 onward.
                    for (int i=0;i<cols.length;i++) {
                        Object o = rs.getObject(i+4); // 1 = count, 2 = Axx, 3= Bxx
                        stInsert.setObject(i+2,o);
                    }
                    local.executeUpdate(stInsert);
                    log.write(Nat.x("- pridaný záznam %1",Bxx));
                } else if (Bxx==null) {
                    // Vymazať záznam
                    stDelete.setString(1,Axx);
                    // A row whose xx exists only locally is deleted.
                    local.executeUpdate(stDelete);
                    log.write(Nat.x("- zmazaný záznam %1",Axx));
                } else {
                    // Aktualizovať záznam
                    for (int i=0;i<cols.length;i++) {
                        // When both sides exist and the stamps differ, every non-key column is
                        // overwritten from the server. The key Axx is bound last, at
                        // cols.length+1, to match the "WHERE xx=?" after the SET list.
                        Object o = rs.getObject(i+4); // 1 = count, 2 = Axx, 3= Bxx
                        stUpdate.setObject(i+1,o);
                    }
                    // Kľúč
                    stUpdate.setObject(cols.length+1,Axx);
                    local.executeUpdate(stUpdate);
                    log.write(Nat.x("- aktualizovaný záznam %1",Axx));
                }

                progressPos++;
                progress.setProgress(progressPos);

                readed = rs.next();
            }

            progress.end();

        } finally {
            local.close(stSelect);
            local.close(stInsert);
            local.close(stUpdate);
            local.close(stDelete);
        }
    }

    /**
     * Reads the column names of the table on each connection and keeps the local ones that also
     * exist on the server, in local order and with the local spelling. It throws when no column is
     * shared.
     */
    public static String[] getColumnsIntersection(TngConnection local, TngConnection server, String table)throws Exception {

        String[] cols1 = getColumns(local,local.schemaTable(table));
        String[] cols2 = getColumns(server,server.schemaTable(table));

        String[] cols = getColumnsIntersection(cols1,cols2);

        if (cols.length==0) {
            throw new Exception(Nat.x("Tabuľky %1 nemajú žiaden spoločný stĺpec",table));
        }

        return cols;
    }

    public static String[] getColumns(TngConnection con, String table) throws Exception {
        Statement st = null;
        try {
            // WHERE 1=0 returns no rows, but the result metadata still describes every column of
            // the table.
            st = con.execStatement(st,"SELECT * FROM "+table+" WHERE 1=0");
            return getColumns(st.getResultSet());
        } finally {
            con.close(st);
        }
    }

    public static String[] getColumns(ResultSet resultSet) throws Exception {
        ResultSetMetaData metaData = resultSet.getMetaData();
        int c = metaData.getColumnCount();
        String[] cols = new String[c];
        for (int i=0;i<c;i++) {
            cols[i] = metaData.getColumnName(i+1);
        }
        return cols;
    }

    /**
     * Compares names case-insensitively by uppercasing both and returns the first match or -1. For
     * example, {"XX","NAZOV"} with "xx" gives 0.
     */
    public static int findColumn(String[] cols, String name) {
        name = name.toUpperCase();
        for (int i=0;i<cols.length;i++) {
            if (name.equals(cols[i].toUpperCase())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keeps the cols1 entries found in cols2, in cols1 order and including duplicates. It fills a
     * buffer sized like cols1 and then copies out the first c entries. For example, {"XX","A","B"}
     * and {"b","xx"} give {"XX","B"}.
     */
    public static String[] getColumnsIntersection(String[] cols1, String[] cols2) {

        String[] cols = new String[cols1.length];
        int c = 0;

        for (int i=0;i<cols1.length;i++) {
            if (findColumn(cols2,cols1[i])>=0) {
                cols[c++] = cols1[i];
            }
        }

        String[] r = new String[c];

        for (int i=0;i<c;i++) {
            r[i] = cols[i];
        }

        return r;
    }

    /**
     * Joins the names with commas, so {"A","B"} gives "A,B". An empty array gives an empty string,
     * which would leave an empty column list in the SQL.
     */
    public static String syntetizeColumns(String[] cols) {
        StringBuilder h = new StringBuilder();
        for (int i=0;i<cols.length;i++) {
            if (h.length()!=0) {
                h.append(',');
            }
            h.append(cols[i]);
        }
        return h.toString();
    }

    /**
     * Puts the alias in front of each name, so "C." with {"A","B"} gives "C.A,C.B".
     */
    public static String syntetizeColumns(String alias, String[] cols) {
        StringBuilder h = new StringBuilder();
        for (int i=0;i<cols.length;i++) {
            if (h.length()!=0) {
                h.append(',');
            }
            h.append(alias);
            h.append(cols[i]);
        }
        return h.toString();
    }

    /**
     * Builds a SET list whose placeholders follow cols order, so {"A","B"} gives "A=?,B=?".
     */
    public static String syntetizeColumnsForUpdate(String[] cols) {
        StringBuilder h = new StringBuilder();
        for (int i=0;i<cols.length;i++) {
            if (h.length()!=0) {
                h.append(',');
            }
            h.append(cols[i]);
            h.append("=?");
        }
        return h.toString();
    }

    /**
     * Builds comma-separated placeholders, so marks(3) gives "?,?,?" and marks(0) gives "".
     */
    public static String marks(int count) {
        StringBuilder h = new StringBuilder(count*2);
        for (int i=0;i<count;i++) {
            if (h.length()!=0) {
                h.append(',');
            }
            h.append('?');
        }
        return h.toString();
    }

    /**
     * Returns a copy of the array without the given index, so {"XX","A","B"} with 0 gives
     * {"A","B"}. The index must be valid: an out-of-range index makes the loop write one element
     * past the shorter result and throw.
     */
    private static String[] arrayRemoveItem(String[] array,int indexRemove) {
        String[] ret = new String[array.length-1];
        int u = 0;
        for (int i=0;i<array.length;i++) {
            if (i!=indexRemove) {
                ret[u++] = array[i];
            }
        }
        return ret;
    }
}
