/*
 * Holds one footnote's id and text; appendDetail joins each new text piece after a blank line.
 */
package unnamed;

public final class Footnote {
	String footnoteId;
	String detail;

	public final void appendDetail(String text) {
		if (detail==null)
			detail = text;
		else
			detail += "\n\n" + text;
	}

	@Override
	public final String toString() {
		return "footnote id: '" + footnoteId + "'\ndetail: '" + detail + "'";
	}
}
