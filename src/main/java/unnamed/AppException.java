/*
 * Checked exception type that carries an optional description message.
 */
package unnamed;

public final class AppException extends Exception
{
	public AppException()
	{
		// no parametres
	}
	
	public AppException(String description)
	{
		super(description);
	}
}
