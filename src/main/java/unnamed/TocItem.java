/*
 * Describes one manifest item by its id, href and media type, which SpineToc sets while parsing,
 * with a readable toString.
 */
package unnamed;

import java.io.Serializable;

public final class TocItem implements Serializable {
	private String itemId;
	private String itemRef;
	private String mediaType;
	
	public TocItem() {
		this.itemId = null;
		this.itemRef = null;
		this.mediaType = null;
	}
	
	public final String getItemId() {
		return itemId;
	}
	
	public final void setItemId(String s) {
		itemId = s;
	}
	
	public final String getItemRef() {
		return itemRef;
	}
	
	public final void setItemRef(String s) {
		// Only the %20 escape becomes a space, so "Part%201.xhtml" becomes "Part 1.xhtml"; other
		// escapes stay, and null throws.
		itemRef = s.replaceAll("%20", " ");
	}
	
	public final void setMediaType(String s) {
		mediaType = s;
	}
	
	public final String toString() {
		return "TOCItem [itemId=" + itemId + ", itemRef=" + itemRef + ", mediaType=" + mediaType + "]";
	}
}
