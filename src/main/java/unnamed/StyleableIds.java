/*
 * Holds a static one-element int array containing a single resource id.
 */
package unnamed;

public abstract class StyleableIds {
	public static final int[] ids =
		{
			2130903484
		};
}
