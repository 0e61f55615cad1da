package unnamed;

/**
 * Special kind of exception that among throwing records
 * the unsuccessful operation to the statistics module.
 */
public final class StatsException extends Exception
{
	public StatsException()
	{
		// The failure is counted when the exception is created, even if it is never thrown, and
		// running becomes false.
		Stats.recordFailure();
	}

}
