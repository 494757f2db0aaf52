package library;

import java.sql.SQLException;

/**
 * A database error with the text of the statement that caused it.
 */
public class TngSqlException extends SQLException {

  private static final long serialVersionUID = 1L;

  /** Oracle ORA-00001: unique key violated. */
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
