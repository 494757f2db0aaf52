package library;

import java.sql.SQLException;

/**
 * Chyba databázy s textom príkazu, ktorý ju spôsobil.
 */
public class TngSqlException extends SQLException {

  private static final long serialVersionUID = 1L;

  /** Oracle ORA-00001: porušenie jedinečného kľúča. */
  public static final int ORA_UNIQUE_VIOLATION = 1;

  public TngSqlException(SQLException e, String sql) {
    super(sql == null ? e.getMessage() : e.getMessage() + "\n" + sql, e.getSQLState(), e.getErrorCode(), e);
  }

  public TngSqlException(String message) {
    super(message);
  }

  public boolean isUniqueViolation() {
    return getErrorCode() == ORA_UNIQUE_VIOLATION;
  }
}
