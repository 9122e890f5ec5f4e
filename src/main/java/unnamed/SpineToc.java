/*
 * Reads an OPF package file with a pull parser and builds its reading order. Each item element
 * becomes a TocItem stored by id, the spine's toc attribute names the table-of-contents item, and
 * each itemref's idref is collected in document order. tocItem and spineItems are resolved from
 * the map only after the whole file is read, so an itemref may come before or after the item it
 * names. Any other file type leaves an empty spine and a null tocItem.
 */
package unnamed;

import com.belroto.meb.GlobalVariables;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class SpineToc {
	/**
	 * TocItems in spine order; an idref with no matching item adds null.
	 */
	public ArrayList spineItems = null;
	public TocItem tocItem = null;
	
	public SpineToc() {
		this.spineItems = new ArrayList();
	}
	
	public SpineToc(String path) {
		this.spineItems = new ArrayList();
		// The last four characters, lowercased, decide the format, so "Book.OPF" is parsed too. A
		// path shorter than four characters makes substring throw.
		String extension = path.substring(path.length() - 4, path.length()).toLowerCase();
		if (".opf".equals(extension)) {
			GlobalVariables.logTrace();
			FileReader filereader = null;
			// On a parse or read error the loop stops before spineItems is filled, so the spine
			// stays empty and tocItem stays null. The reader is closed either way.
			try {
				XmlPullParserFactory xmlpullparserfactory = XmlPullParserFactory.newInstance();
				// With namespace awareness getName returns local names, so prefixed tags still
				// match "item", "spine" and "itemref".
				xmlpullparserfactory.setNamespaceAware(true);
				XmlPullParser xmlpullparser = xmlpullparserfactory.newPullParser();
				filereader = new FileReader(new File(path));
				xmlpullparser.setInput(filereader);
				int eventType = xmlpullparser.getEventType();
				ArrayList arraylist = new ArrayList();
				HashMap hashmap = new HashMap();
				String tocId = null;
				// The event codes are the XmlPullParser constants: 1 is END_DOCUMENT, which ends
				// the loop, 0 START_DOCUMENT, 2 START_TAG, 4 TEXT and 3 END_TAG. Only start tags
				// change the result; the other branches just trace.
				while (eventType != 1) {
					if (eventType == 0) {
						GlobalVariables.logTrace();
					} else if (eventType == 2) {
						String tagName = xmlpullparser.getName().toLowerCase();
						String startTag = "Start tag " + tagName;
						GlobalVariables.logTrace();
						if ("item".equals(tagName)) {
							TocItem tocitem = new TocItem();
							for (int k = 0; k < xmlpullparser.getAttributeCount(); k++) {
								if ("id".equals(xmlpullparser.getAttributeName(k).toLowerCase())) {
									tocitem.setItemId(xmlpullparser.getAttributeValue(k));
								} else if ("href".equals(xmlpullparser.getAttributeName(k).toLowerCase())) {
									tocitem.setItemRef(xmlpullparser.getAttributeValue(k));
								} else if ("media-type".equals(xmlpullparser.getAttributeName(k).toLowerCase())) {
									tocitem.setMediaType(xmlpullparser.getAttributeValue(k));
								}
							}
							// A later item with the same id replaces the earlier one. An item
							// without an id is stored under the null key.
							hashmap.put(tocitem.getItemId(), tocitem);
						} else if ("spine".equals(tagName)) {
							for (int k = 0; k < xmlpullparser.getAttributeCount(); k++) {
								if ("toc".equals(xmlpullparser.getAttributeName(k).toLowerCase())) {
									tocId = xmlpullparser.getAttributeValue(k);
									break;
								}
							}
						} else if ("itemref".equals(tagName)) {
							int k = 0;
							while (k < xmlpullparser.getAttributeCount()) {
								if ("idref".equals(xmlpullparser.getAttributeName(k).toLowerCase())) {
									arraylist.add(xmlpullparser.getAttributeValue(k));
									break;
								}
								k++;
							}
						}
						GlobalVariables.logTrace();
						String openTag = "<" + xmlpullparser.getName();
						GlobalVariables.logTrace();
						int l = 0;
						while (l < xmlpullparser.getAttributeCount()) {
							String attribute = " " + xmlpullparser.getAttributeName(l) + "=" + xmlpullparser.getAttributeValue(l);
							GlobalVariables.logTrace();
							l++;
						}
						GlobalVariables.logTrace();
					} else if (eventType == 4) {
						GlobalVariables.logTrace();
						String text = "Text " + new StringBuilder(xmlpullparser.getText());
						GlobalVariables.logTrace();
					} else if (eventType == 3) {
						GlobalVariables.logTrace();
						String closeTag = "</" + xmlpullparser.getName() + ">";
						GlobalVariables.logTrace();
					}
					eventType = xmlpullparser.next();
				}
				// Null when the spine has no toc attribute or no item has that id.
				tocItem = (TocItem) hashmap.get(tocId);
				String tocDescription = new StringBuilder().append(tocItem).toString();
				GlobalVariables.logDebug();
				Iterator iterator = arraylist.iterator();
				do {
					if (!iterator.hasNext()) {
						break;
					}
					String idRef = (String) iterator.next();
					spineItems.add((TocItem) hashmap.get(idRef));
				} while(true);
			} catch (XmlPullParserException xmlpullparserexception) {
				xmlpullparserexception.printStackTrace();
			} catch (IOException ioexception) {
				ioexception.printStackTrace();
			} finally {
				if (filereader != null) {
					try {
						filereader.close();
					} catch (IOException closeexception) {
						closeexception.printStackTrace();
					}
				}
			}
		}
	}
	
	public final String toString() {
		String result = new String();
		TocItem tocitem;
		// Appends ", " after every item, so two items give "SpineTOC [toc=A, B, ]", where A and B
		// are the items' own strings, and an empty spine gives "SpineTOC [toc=]".
		for (Iterator iterator = spineItems.iterator(); iterator.hasNext(); result = result + tocitem + ", ") {
			tocitem = (TocItem) iterator.next();
		}
		return "SpineTOC [toc=" + result + "]";
	}
}
