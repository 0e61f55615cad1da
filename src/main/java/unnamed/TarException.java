/*
 * Checked exception that TarReader throws for bad headers, checksums or sizes.
 */
package unnamed;

public final class TarException extends Exception
{
	public TarException()
	{
		// no parametres
	}
	
	public TarException(String description)
	{
		super(description);
	}
}
