package library.dm;

/**
 * The label of a database schema: project and version.
 */
public class SchemaInfo {

  public String project;
  public Version version;

  public SchemaInfo(String project, Version version) {
    this.project = project;
    this.version = version;
  }
}
