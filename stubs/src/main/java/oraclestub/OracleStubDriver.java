/*
 * Registers itself with DriverManager, maps each oraclestub URL to an H2 URL, creates the KASA and
 * CENTRALA schemas once per database and returns the H2 connection behind a proxy. One Handler
 * class serves the connection, statement and result-set proxies: it rewrites SQL through
 * OracleSql, converts values to the types Oracle's driver returns, maps unique violations and
 * passes every other call on to the H2 object.
 */
package oraclestub;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import oracle.jdbc.OraclePreparedStatement;

/**
 * Stand-in for the Oracle database server of the till (its local and its central database).
 * A JDBC driver for URLs jdbc:oraclestub:&lt;name&gt; (an H2 file &lt;name&gt; in the folder given by
 * the system property oraclestub.dir, default "data") or jdbc:oraclestub:mem:&lt;name&gt; (in memory).
 * It hands every statement on to H2 in MODE=Oracle and adds what H2 lacks: 'DD.MM.YYYY' strings
 * as dates, (+) joins, KEEP (DENSE_RANK FIRST ...), INSERT ... RETURNING ... INTO ? through
 * oracle.jdbc.OraclePreparedStatement, NUMBER and COUNT(*) as BigDecimal and DATE as Timestamp, both
 * stored and read as Oracle keeps them (numbers without trailing zeros, dates to the whole second),
 * unique violations as ORA-00001 (error code 1), and schema.table@link.
 * A new database gets the users (schemas) KASA/kasa (the till's local schema) and
 * CENTRALA/centrala (the central server's schema, with the central content of
 * oraclestub/centrala-data.sql), both reachable at once; a user works in its own schema.
 */
public class OracleStubDriver implements Driver
{
  public static final String PREFIX = "jdbc:oraclestub:";
  public static final String LOCAL = "KASA";
  public static final String CENTRAL = "CENTRALA";

  private static final Set<String> provisioned = new HashSet<>();

  static
  {
    try
    {
      DriverManager.registerDriver(new OracleStubDriver());
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  @Override
  public boolean acceptsURL(String url)
  {
    return url != null && url.startsWith(PREFIX);
  }

  static String h2Url(String url)
  {
    String part = url.substring(PREFIX.length());
    if (part.startsWith("mem:"))
      return "jdbc:h2:" + part + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1";
    if (!part.contains(":"))
      part = "file:" + System.getProperty("oraclestub.dir", "data").replace('\\', '/') + "/" + part;
    return "jdbc:h2:" + part + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;AUTO_SERVER=TRUE";
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url)) return null;
    String h2 = h2Url(url);
    provision(h2);
    String user = info.getProperty("user", "").toUpperCase();
    Connection c;
    try
    {
      c = DriverManager.getConnection(h2, user, info.getProperty("password", ""));
    }
    catch (SQLException e)
    {
      // Every failure to connect to H2 is reported as ORA-01017, not only a wrong user name or
      // password.
      throw new SQLException("ORA-01017: invalid username/password; logon denied", "28000", 1017, e);
    }
    try (Statement s = c.createStatement())
    {
      s.execute("SET SCHEMA \"" + user.replace("\"", "") + "\"");
    }
    // New connections start with auto-commit off, unlike Oracle's driver, which follows JDBC and
    // starts with it on.
    c.setAutoCommit(false);
    return (Connection) Proxy.newProxyInstance(OracleStubDriver.class.getClassLoader(),
      new Class<?>[] { Connection.class }, new Handler(c, null));
  }

  /** Creates the schemas KASA and CENTRALA (and TNGSYS) in a new database. */
  private static synchronized void provision(String h2) throws SQLException
  {
    if (provisioned.contains(h2)) return;
    try (Connection c = DriverManager.getConnection(h2, "STUB", "stub"); Statement s = c.createStatement())
    {
      ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME='" + CENTRAL + "'");
      rs.next();
      if (rs.getInt(1) == 0)
      {
        s.execute("CREATE USER IF NOT EXISTS " + LOCAL + " PASSWORD 'kasa' ADMIN");
        s.execute("CREATE USER IF NOT EXISTS " + CENTRAL + " PASSWORD 'centrala' ADMIN");
        s.execute("CREATE SCHEMA IF NOT EXISTS TNGSYS");
        s.execute("CREATE SCHEMA " + LOCAL + " AUTHORIZATION " + LOCAL);
        s.execute("SET SCHEMA " + LOCAL);
        runScript(c, "sql/local.sql");
        s.execute("CREATE SCHEMA " + CENTRAL + " AUTHORIZATION " + CENTRAL);
        s.execute("SET SCHEMA " + CENTRAL);
        runScript(c, "sql/local.sql");
        runScript(c, "sql/central.sql");
        runScript(c, "oraclestub/centrala-data.sql");
      }
    }
    provisioned.add(h2);
  }

  /** Runs a script of statements ended by ';' at the end of a line; lines starting "--" are skipped. */
  static void runScript(Connection c, String resource) throws SQLException
  {
    String text;
    try (InputStream in = OracleStubDriver.class.getClassLoader().getResourceAsStream(resource))
    {
      if (in == null) throw new SQLException("Missing resource " + resource);
      text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    catch (IOException e)
    {
      throw new SQLException(e);
    }
    StringBuilder b = new StringBuilder();
    try (Statement s = c.createStatement())
    {
      for (String line : text.split("\r?\n"))
      {
        if (line.trim().startsWith("--")) continue;
        b.append(line).append('\n');
        if (line.trim().endsWith(";"))
        {
          String sql = b.toString().trim();
          s.execute(OracleSql.rewrite(sql.substring(0, sql.length() - 1)));
          b.setLength(0);
        }
      }
    }
    c.commit();
  }

  static SQLException translate(SQLException e)
  {
    // Only H2's unique-constraint violation becomes an Oracle error; every other error keeps H2's
    // own error code and SQL state instead of an ORA number.
    if (e.getErrorCode() == 23505 || "23505".equals(e.getSQLState()))
      return new SQLIntegrityConstraintViolationException("ORA-00001: unique constraint violated\n" + e.getMessage(), "23000", 1, e);
    return e;
  }

  /** Oracle's driver gives every NUMBER as BigDecimal (no trailing zeros, no negative scale) and DATE as Timestamp. */
  static Object oracleValue(Object o)
  {
    if (o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte)
      o = BigDecimal.valueOf(((Number) o).longValue());
    if (o instanceof BigInteger) o = new BigDecimal((BigInteger) o);
    if (o instanceof Double || o instanceof Float) o = new BigDecimal(o.toString());
    if (o instanceof BigDecimal)
    {
      BigDecimal d = ((BigDecimal) o).stripTrailingZeros();
      return d.scale() < 0 ? d.setScale(0) : d;
    }
    if (o instanceof java.sql.Date) return new Timestamp(((java.sql.Date) o).getTime());
    return o;
  }

  /** One handler for the connection, its statements and their result sets. */
  private static final class Handler implements InvocationHandler
  {
    private final Object target;
    private final Object parent;
    private String[] returning;

    Handler(Object target, Object parent)
    {
      this.target = target;
      this.parent = parent;
    }

    private Object wrap(Object o, Class<?> type, Object parentProxy)
    {
      return Proxy.newProxyInstance(OracleStubDriver.class.getClassLoader(), new Class<?>[] { type }, new Handler(o, parentProxy));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
      String name = method.getName();
      try
      {
        if (name.equals("equals")) return proxy == args[0];
        if (name.equals("hashCode")) return System.identityHashCode(proxy);
        if (name.equals("toString")) return "oraclestub:" + target;
        if (target instanceof Connection)
        {
          if (name.equals("prepareStatement"))
          {
            String sql = (String) args[0];
            String[] cols = OracleSql.returningColumns(sql);
            sql = OracleSql.rewrite(OracleSql.withoutReturning(sql));
            PreparedStatement ps = cols != null ? ((Connection) target).prepareStatement(sql, cols) : ((Connection) target).prepareStatement(sql);
            Object p = wrap(ps, OraclePreparedStatement.class, proxy);
            ((Handler) Proxy.getInvocationHandler(p)).returning = cols;
            return p;
          }
          if (name.equals("createStatement"))
            return wrap(method.invoke(target, args), Statement.class, proxy);
          if (name.equals("prepareCall") || name.equals("nativeSQL"))
            args[0] = OracleSql.rewrite((String) args[0]);
          if (name.equals("setClientInfo")) return null;
        }
        else if (target instanceof Statement)
        {
          if (name.equals("getConnection")) return parent;
          // Return parameters are not registered; the returned values come from H2's generated
          // keys for the columns named in the RETURNING clause.
          if (name.equals("registerReturnParameter")) return null;
          if (name.equals("getReturnResultSet"))
            return wrap(((Statement) target).getGeneratedKeys(), ResultSet.class, proxy);
          // Every timestamp parameter loses its fraction of a second, even for a column that
          // Oracle would declare as TIMESTAMP and store with the fraction.
          if (name.startsWith("set") && args != null && args.length > 1 && args[1] instanceof Timestamp)
            args[1] = new Timestamp(Math.floorDiv(((Timestamp) args[1]).getTime(), 1000) * 1000);
          if (name.startsWith("set") && args != null && args.length > 1 && args[1] instanceof BigDecimal)
            args[1] = oracleValue(args[1]);
          if (args != null && args.length > 0 && args[0] instanceof String && name.startsWith("execute") || name.equals("addBatch") && args != null && args.length == 1)
            args[0] = OracleSql.rewrite((String) args[0]);
        }
        else if (target instanceof ResultSet)
        {
          if (name.equals("getStatement")) return parent;
          if ((name.equals("getObject") || name.equals("getBigDecimal")) && args.length == 1)
            return oracleValue(method.invoke(target, args));
          if (name.equals("getString")
            && oracleValue(ResultSet.class.getMethod("getObject", method.getParameterTypes()).invoke(target, args)) instanceof BigDecimal d)
            return d.toPlainString();
        }
        Method m = method;
        if (!m.getDeclaringClass().isInstance(target))
        {
          try
          {
            m = target.getClass().getMethod(name, method.getParameterTypes());
          }
          catch (NoSuchMethodException e)
          {
            // Oracle-only methods that the H2 object lacks, such as those declared only by
            // OraclePreparedStatement, fail here instead of working.
            throw new SQLFeatureNotSupportedException(name + " is not supported by the Oracle stand-in");
          }
        }
        Object r = m.invoke(target, args);
        if (r instanceof ResultSet && !(target instanceof ResultSet))
          return wrap(r, ResultSet.class, target instanceof Statement ? proxy : null);
        return r;
      }
      catch (InvocationTargetException e)
      {
        Throwable t = e.getCause();
        if (t instanceof SQLException) throw translate((SQLException) t);
        throw t;
      }
      catch (SQLException e)
      {
        throw translate(e);
      }
    }
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion()
  {
    return 1;
  }

  @Override
  public int getMinorVersion()
  {
    return 0;
  }

  @Override
  public boolean jdbcCompliant()
  {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
