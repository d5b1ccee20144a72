package romexis_client_dr.enums;

/** Kinds of patient attachments, each stored under its tag. */
public class AttributeType {

	public static final int CUSTOM = 0;

	private static final String[] TAGS = { "CUSTOM" };

	public static String getTag(int type) {
		return type >= 0 && type < TAGS.length ? TAGS[type] : TAGS[CUSTOM];
	}
}
