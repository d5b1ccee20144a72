package sellemex.types;

/** Kinds of the attributes of a library sleeve (SleeveLibAttr.getAttribType). */
public class SleeveLibAttributeTypes {

	/** A sleeve offset the sleeve supports. */
	public static final int AT_OFFSET = 1;
	/** A height of a drill key that fits the sleeve. */
	public static final int AT_DRILL_KEY_HEIGHT = 2;
	/** A length of a drill that fits the sleeve. */
	public static final int AT_DRILL_LENGTH = 3;
}
