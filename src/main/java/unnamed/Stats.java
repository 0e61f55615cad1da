package unnamed;

/**
 * Global statistics of the current TAR operation.
 */
public final class Stats
{
	//  -------------------------------------------------------------------------
	/**
	 * Whether an operation is currently running
	 */
    private static boolean running;
    
    
    /**
     * Current total size (in bytes) of entire TAR operation. The value increases
     * each time bytes are added
     */
	private static int byteCount;
	
	/**
	 * Number of files handled
	 */
	private static int filesDone;
	
	
	/**
     * The directory counter is incremented once when handling another folder.
	 */
	private static int foldersDone;
	
	// --- Incremental record statistics -------------------------------------------
	/** Amount of exceptions thrown during the operation process*/
	private static int failureCount;
	
	/** Cancelled jobs manually by the user*/
	private static int abortCount;
	
	/** Time elapsed since the operation was started */
	private static long elapsedMillis;
	
	/** When did the operation begin? */
	private static long startMillis;
	
	// Inline methods ------------------------------------------------------------

	public static boolean isRunning() {
		return running;
	}
	
	public static int getFilesDone() {
		return filesDone;
	}
	
	public static int getByteCount() {
		return byteCount;
	}
	
	public static int getFoldersDone() {
		return foldersDone;
	}
	
	public static int getFailureCount() {
		return failureCount;
	}
	
	public static int getAbortCount() {
		return abortCount;
	}

	public static long getElapsedMillis() {
		return elapsedMillis;
	}

	/**
	 * Ends the running state as well as counting the abort.
	 */
	public static void recordAbort() {
		// This counter register all operations manually cancelled by the user
    	abortCount++;
    	running = false;
	}
	
	/**
	 * start() does not reset this, so it accumulates across operations. Being an int, a total
	 * above Integer.MAX_VALUE wraps to negative.
	 */
	public static void addBytes(int fileSize) {
		byteCount += fileSize;
	}
	
	public static void recordFailure() {
		failureCount++;
    	running = false;
	}
	
	public static void recordFile() {
		filesDone++;
	}
	
	public static void recordFolder() {
		foldersDone++;
	}
	
	public static void updateElapsed() {
		// Changes only when called. Before any start(), startMillis is 0, so this gives the
		// current clock value.
		elapsedMillis = System.currentTimeMillis() - startMillis;
	}
	
	/**
	 * Starts an operation and resets the folder, file, failure
	 * and abort counters to 0
	 */
	public static void start()
	{
		// All state is static and shared by every operation.
		running = true;
		startMillis = System.currentTimeMillis();
		foldersDone = 0;
		filesDone = 0;
		failureCount = 0;
		abortCount = 0;
	}
	
}
