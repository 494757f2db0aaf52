/*
 * Represents one message sent to this cash register, together with the logic that fetches and
 * confirms messages in the central database. msgResolver throttles polling, locks the central
 * connection, reads the oldest unread message through readNextSafe and shows it modally, then
 * unlocks. confirm records the reader in pckasamsgr, and addAppeals lists a whole day's messages
 * with their read state. Sender and reader logins are replaced by display names before the objects
 * are returned.
 */
package kasa;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.List;

import library.Stopwatch;
import library.TngActivity;
import library.TngConnection;

import panels.PanelAppeal;
import panels.PanelWorker;
import panels.TngDlg;

import swing.TngSwing;

// jedna správa pre pokladňu


public class Appeal {

    /**
     * Key of the recipient row in pckasamsgr, used by confirm to mark it read.
     */
    public String xx;
    public String text;
    public String sendWho;
    public Date sendWhen;

    public String confirmWho;
    public Date confirmWhen;


    public boolean isConfirmed ()
    {
        return confirmWho != null;
    }


    //  zalogovanie čitateľa na správu
    public void confirm ( TngConnection server )
    {
        // The database stores the cashier's login while confirmWho takes the display name; local
        // fields change only after the commit succeeds, so a failure leaves the message
        // unconfirmed.
        try{
            server.exec("UPDATE pckasamsgr SET precital='" + sqlText(KasaShare.getPokladnik().login) +
                    "', precitane=SYSDATE WHERE xx='" + sqlText(xx) + "'");
            server.commit();
            confirmWhen = new Date();
            confirmWho = KasaShare.getPokladnik().meno;
        }catch(Throwable e){
            TngSwing.exceptionShow(e);
        }
    }


    // zdvojenie apostrofov pre vloženie textu do SQL reťazca
    private static String sqlText ( String s )
    {
        // Doubles apostrophes so a value like a'b becomes a''b inside a quoted SQL literal.
        if (s == null)
            return null;
        return s.replace("'", "''");
    }


    // metóda pri timer ticku načítava z centrálnej databázy nepotvrdzené správy a zobrazuje ich
    private static Stopwatch stopwatchVerifiedMsg = new Stopwatch();

    public synchronized static void msgResolver (boolean fromTimerTick)
    {
        // Timer ticks also require a suitable UI state; a direct call skips that check but still
        // obeys the 10-minute gate.
        if (fromTimerTick && !canReadNext())
            return;

        // Restarting the stopwatch before querying means a failed or empty read also waits the
        // full interval before the next attempt.
        if (stopwatchVerifiedMsg.getMinutes() < 10)
            return;
        stopwatchVerifiedMsg.start();

        TngConnection server = KasaShare.lockConnectionCentral(false);
        if (server == null)
            return;

        // The finally block releases the central connection even if the modal panel throws.
        try{
            Appeal appeal = readNextSafe(server);
            if (appeal == null)
                return;
            PanelAppeal.runModal(appeal, server);
        }finally{
            KasaShare.unlockConnectionCentral(server);
        }
    }


    // je nastavenie prostredia na vzniknutie info okna ?
    private static boolean canReadNext ()
    {
        // No popup within 10 seconds of the last recorded activity, while any dialog or worker
        // panel is active, or when getPokladnik().isSomebody() is false.
        if (TngActivity.secondsFromLast() < 10)
            return false;

        if (TngDlg.isAnyActive() || PanelWorker.isAnyActive())
            return false;

        if (!KasaShare.getPokladnik().isSomebody())
            return false;

        return true;
    }


    // načítanie správy zo serveru
    private static Appeal readNextSafe ( TngConnection server )
    {
        Statement st = null;
        try{
            String kasa = KasaShare.config.kasaKod;

            // Only the oldest unread message for this register, sent between the start of
            // yesterday and now, is returned, so one message per call.
            String filter =
                    "H.xx=R.xh and H.odoslane>=trunc(sysdate-1) and H.odoslane<=sysdate" +
                    " and H.typ='MSG' and R.kasa='" + kasa + "' and R.precital is null";

            st = server.execStatement(st,
                    "SELECT H.odoslane,H.xio,H.text,R.xx FROM " + server.schemaTable("pckasamsgh H") +
                    "," + server.schemaTable("pckasamsgr R") +
                    " WHERE " + filter + " ORDER BY H.odoslane");

            ResultSet rs = st.getResultSet();
            if (!rs.next())
                return null;

            Appeal appeal = new Appeal();

            appeal.sendWhen = rs.getTimestamp(1);
            appeal.sendWho = rs.getString(2);
            appeal.text = rs.getString(3);
            appeal.xx = rs.getString(4);

            appeal.sendWho = readFullNameUser(server, appeal.sendWho);
            return appeal;
        }catch(Throwable e){
            // Errors are shown to the user and turned into a null result.
            TngSwing.exceptionShow(e);
        }finally{
            server.close(st);
        }
        return null;
    }


    /**
     * Appends each message of the given day sent up to now, oldest first, to the caller's list;
     * rows read before an error stay in the list.
     */
    public static void addAppeals ( TngConnection server, Date date, List<Appeal> appeals )
    {
        Statement st = null;
        try{
            String kasa = KasaShare.config.kasaKod;

            String filter = "H.xx=R.xh and trunc(H.odoslane)=" + server.dateToSql(date) +
                    " and H.odoslane<=sysdate and H.typ='MSG' and R.kasa='" + kasa + "'";

            st = server.execStatement(st,
                    "SELECT H.odoslane,H.xio,H.text,R.xx,R.precital,R.precitane FROM pckasamsgh H,pckasamsgr R" +
                    " WHERE " + filter + " ORDER BY H.odoslane");

            ResultSet rs = st.getResultSet();
            while(rs.next()){
                Appeal appeal = new Appeal();

                appeal.sendWhen = rs.getTimestamp(1);
                appeal.sendWho = rs.getString(2);
                appeal.text = rs.getString(3);
                appeal.xx = rs.getString(4);
                appeal.confirmWho = rs.getString(5);
                appeal.confirmWhen = rs.getTimestamp(6);

                appeal.sendWho = readFullNameUser(server, appeal.sendWho);
                // readFullNamePokladnik keeps null for an unread row, so isConfirmed stays false,
                // and falls back to the login if the lookup fails.
                appeal.confirmWho = readFullNamePokladnik(appeal.confirmWho);
                appeals.add(appeal);
            }
        }catch(Throwable e){
            TngSwing.exceptionShow(e);
        }finally{
            server.close(st);
        }
    }


    /**
     * Returns "?" without a login and falls back to the login when the name is empty or the query
     * fails.
     */
    private static String readFullNameUser ( TngConnection server, String login )
    {
        if (login == null || login.length() == 0)
            return "?";

        try{
            String name = (String) server.queryObject("SELECT fullname FROM TNGSYS.TNGLOGINS WHERE loginname='" + sqlText(login) + "'");
            if (name == null || name.length() == 0)
                name = login;
            return name;
        }catch(Throwable e){
        }
        return login;
    }


    private static String readFullNamePokladnik ( String login )
    {
        if (login == null || login.length() == 0)
            return null;

        try{
            return Pokladnik.loadByLogin(KasaShare.connectionLocal, login).meno;
        }catch(Throwable e){
        }
        return login;
    }
}
