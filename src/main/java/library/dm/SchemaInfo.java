package library.dm;

/**
 * Označenie databázovej schémy: projekt a verzia.
 */
public class SchemaInfo {

  public String project;
  public Version version;

  public SchemaInfo(String project, Version version) {
    this.project = project;
    this.version = version;
  }
}
