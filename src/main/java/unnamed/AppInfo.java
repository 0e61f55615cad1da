package unnamed;

/**
 * Class for general application metadata
 */
public final class AppInfo
{
	/**
	 * Returns the version string
	 */
	public static String getVersion()
	{
		// A constant literal, so every call returns the same version text.
		return "JMUnit 1.0";
	}
}
