package gov.zenleza.velmasimulator;

/**
 * Literal namespace for containing source code descriptors.
 */
class VersionInformation {
  /**
   * Created once when the class loads; the private constructor keeps other classes from making
   * more instances.
   */
  private static VersionInformation uniqueInstance = new VersionInformation();

  private static final String SHORT_NAME   = "VelmaSimulator" ;
  private static final int    MAJOR       =    0              ;
  private static final int    MINOR       =    0              ;
  private static final int    MAINT       =    0              ;
  private static final int    INTER       =   65              ;
  private static final String IMPLEMENTORS = "Alex Rivera, Sam Carter, Jordan Lee";

  private VersionInformation() {
  }

  public static VersionInformation getInstance() {
    return uniqueInstance;
  }

  public static void main(String[] args) {
    System.out.print(VersionInformation.getCompactName());
  }

  public static String getDescriptionText() {
    return "This is the US EPA NHEERL-WED implementation of the VELMA model.";
  }

  public static String getImplementorsText() {
    return IMPLEMENTORS;
  }

  public static String getCompactName() {
    return String.format("%1$s_%2$s", VersionInformation.SHORT_NAME, VersionInformation.getFullDigits());
  }

  public static String getCompactIdText() {
    return String.format("EPA v.%1$s", VersionInformation.getFullDigits());
  }

  /**
   * Changing any of the four number constants changes every version string built from this one.
   */
  public static String getFullDigits() {
    return String.format("%1$s.%2$s.%3$s.%4$s", VersionInformation.MAJOR, VersionInformation.MINOR, VersionInformation.MAINT, VersionInformation.INTER);
  }

}
