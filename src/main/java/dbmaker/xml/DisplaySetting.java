package dbmaker.xml;

/**
 * How a node prints its text, tags and values. The env holds the defaults; a node that is given
 * a display option on its template element gets a copy of its own.
 */
public class DisplaySetting implements Cloneable {
	public enum DisplayModeOption { REGULAR, CDATA }

	public enum AbbreviationOption { SHOW_BOTH, REDUCE_END, REDUCE_BOTH }

	public enum LineBreakOption { LNBK_NONE, LNBK_END, LNBK_BOTH }

	public enum NullHandlingOption { EMPTY_STRING, NULL_STRING, SKIP_NULL }

	public enum LoModeOption { INLINE, CREATE_EXTERNAL }

	public DisplayModeOption display_mode = DisplayModeOption.REGULAR;

	public AbbreviationOption abbreviation = AbbreviationOption.SHOW_BOTH;

	public LineBreakOption linebreak = LineBreakOption.LNBK_BOTH;

	public String linebreakchar = "\n";

	public int indent = 2; /* spaces added for each nesting level */

	/*
	 * spaces before the element being printed. It is shared by every setting so that the depth
	 * carries over from a parent to a child that has a setting of its own.
	 */
	public static int accum_indent = 0;

	public NullHandlingOption null_handling = NullHandlingOption.EMPTY_STRING;

	public LoModeOption lo_mode = LoModeOption.INLINE;

	public DisplaySetting copy() {
		try {
			return (DisplaySetting) clone();
		}
		catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
}
