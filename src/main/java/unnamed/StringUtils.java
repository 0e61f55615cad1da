package unnamed;

import java.util.Vector;

/**
 * Utility class for different mathematics and data 
 * processing purposes
 */
public abstract class StringUtils
{
	/**
	 * This utility method sorts the elements in the specified vector.
	 * Elements are sorted using the standard <i>compareTo</i> method.
	 * <p>
	 * It's reasonably efficient, but isn't going to win any speed competitions.
	 *
	 * @param	list			the <code>Vector</code> whose elements are to be
	 *							sorted alphabetically
	 */
	public static void sortStrings(Vector list)
	{
		// Exchange sort: pass i swaps in any later smaller element, so index i ends up holding the
		// minimum of the rest. This takes O(n^2) comparisons. Example: [c, a, b] becomes [a, c,
		// b], then [a, b, c].
		for (int i = 0; i < list.size(); i++)
		{
			for (int j = i + 1; j < list.size(); j++)
			{
				String o1;
				String o2;
				try
				{
					o1 = (String) list.elementAt(j);
					o2 = (String) list.elementAt(i);
				}
				catch (ClassCastException cce)
				{
					// A non-String element stops the sort part way, leaving the vector partly
					// reordered.
					throw new IllegalArgumentException(
									"Vector contains non-String elements");
				}
				// compareTo is case sensitive and compares UTF-16 code units, so "B" sorts before
				// "a". A null element throws NullPointerException.
				int cmp = o1.compareTo(o2);
				if (cmp < 0)
				{
					list.setElementAt(o1, i);
					list.setElementAt(o2, j);
				}
			}
		}
	}

	/**
	 * Checks if array contains a given symbols squence (case-insensitive match)
	 * 
	 * @param word text value to search
	 * @param vector values where to search
	 * @return <code>true</code> in case the word has been found within values, 
	 * else returns <code>false</code>
	 */
	public static boolean containsIgnoreCase(String word, String[] vector)
	{
		// An empty array gives false.
		for (int i = 0; i < vector.length; i++)
		{
			if (vector[i].equalsIgnoreCase(word))
			{
				return true;
			}
		}
		return false;
	}
}
