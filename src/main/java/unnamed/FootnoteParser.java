/*
 * Pulls footnotes out of an HTML string and keeps them for lookup by id. The caller sets rawHtml
 * and calls parseFootnotes, which copies it to processedHtml and collects every aside block or,
 * only when there are none, each element that extractFootnoteTags finds with a footnote class.
 * Each block goes through an XmlPullParser that reads its id attribute and joins its text nodes
 * into a Footnote. That Footnote is added to the footnotes list and the block's exact source text
 * is deleted from processedHtml. findFootnote later answers lookups against that list.
 */
package unnamed;

import com.belroto.meb.GlobalVariables;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class FootnoteParser {
    // Footnotes
    public String rawHtml = null;
    /**
     * The input with every accepted footnote block cut out; it stays null until parseFootnotes
     * runs on a non-null rawHtml.
     */
    public String processedHtml = null;
    /**
     * Entries are only ever added, so parsing twice stores each footnote twice and findFootnote
     * returns the earlier one.
     */
    private ArrayList footnotes = null;

    public FootnoteParser() {
        rawHtml = null;
        processedHtml = null;
        footnotes = new ArrayList();
    }

    /**
     * Finds each case-insensitive occurrence of the word footnote that is used as a class value,
     * and returns the full source text of each such element in document order. An occurrence
     * passes when both of its neighbours are spaces or quotes and it lies in a quoted value. That
     * value must belong to the last class attribute before it in the tag. The element then runs
     * from the tag's '<' to the end of the first matching closing tag, and the search resumes
     * after it; a rejected occurrence resumes just past the word.
     */
    private static ArrayList extractFootnoteTags(String htmlRawData) {
        // find html tag with class="footnote"
        GlobalVariables.logVerbose();
        ArrayList footnoteTagList = new ArrayList();
        // startIndex is the absolute offset the next search begins at, while footnoteStringIndex
        // is relative to it; a match 15 characters after startIndex 120 has footnoteIndex 135.
        int startIndex = 0;
        int footnoteStringIndex = htmlRawData.substring(0).toLowerCase().indexOf("footnote");
        int count = 0;
        // count grows with every occurrence examined, accepted or not, so at most 30 occurrences
        // are ever checked.
        while (footnoteStringIndex >= 0 && count < 30) {
            count++;
            int footnoteIndex = footnoteStringIndex + startIndex;
            String tmpLogString = "";
            tmpLogString = "footnoteStringIndex = " + footnoteIndex;
            GlobalVariables.logVerbose();
            tmpLogString = "CheckFootnote" + count;
            tmpLogString = "111 " + htmlRawData.toLowerCase().charAt(footnoteIndex - 1);
            GlobalVariables.logDebug();
            // Both neighbours of the word must be a space or quote, so myfootnote and
            // class="footnotes" are passed over.
            if (htmlRawData.toLowerCase().charAt(footnoteIndex-1) == ' ' || 
            		htmlRawData.toLowerCase().charAt(footnoteIndex-1) == '\'' || 
            		htmlRawData.toLowerCase().charAt(footnoteIndex-1) == '\"' ) {
                tmpLogString = "CheckFootnote" + count;
                tmpLogString = "222 " + htmlRawData.toLowerCase().charAt(footnoteIndex + "footnote".length());
                GlobalVariables.logDebug();
                if (htmlRawData.toLowerCase().charAt(footnoteIndex + "footnote".length()) == ' ' || 
                		htmlRawData.toLowerCase().charAt(footnoteIndex + "footnote".length()) == '\'' || 
                		htmlRawData.toLowerCase().charAt(footnoteIndex + "footnote".length()) == '\"' ) {
                    // No angle bracket may lie between the last quote and the match, so the
                    // word sits inside a quoted attribute of this tag.
                    int startAttribute = Math.max(htmlRawData.substring(startIndex, footnoteIndex).lastIndexOf("\""), htmlRawData.substring(startIndex, footnoteIndex).lastIndexOf('\'')) + startIndex;
                    // tmpString runs from the last quote before the word up to it, which for
                    // class="footnote" is just the opening quote.
                    String tmpString = htmlRawData.substring(startAttribute, footnoteIndex).toLowerCase();
                    tmpLogString = "CheckFootnote" + count;
                    tmpLogString = "333 tmpString: '"+tmpString+"'";
                    GlobalVariables.logVerbose();
                    if (!tmpString.contains("<") && !tmpString.contains(">")) {
                    	//check if it has a class
						int startTagIndex = htmlRawData.substring(startIndex, footnoteIndex).lastIndexOf('<') + startIndex;
						// footnoteTag is the tag text from its last '<' up to the word, for
						// example <div id="n1" class=" when the tag is <div id="n1"
						// class="footnote">.
						String footnoteTag = htmlRawData.substring(startTagIndex, footnoteIndex).toLowerCase();
						tmpLogString = "CheckFootnote" + count;
						tmpLogString = "555 tmpString: '"+footnoteTag+"'";
						GlobalVariables.logVerbose();
                    	if (footnoteTag.contains("class") && footnoteTag.contains("=")) {
                    		if (footnoteTag.charAt(footnoteTag.lastIndexOf("class") - 1) == ' ') {
                    			if (footnoteTag.lastIndexOf("class") <= footnoteTag.lastIndexOf("=")) {
		                    		// Only spaces may sit between class and the last '=', so the
		                    		// word must be in the class value itself; in <span class="a"
		                    		// title="footnote"> the gap holds ="a" title and the
		                    		// occurrence is rejected.
		                    		String betweenClassAndEquals = footnoteTag.substring(footnoteTag.lastIndexOf("class") + "class".length(), footnoteTag.lastIndexOf("=")).toLowerCase();
		                    		tmpLogString = "CheckFootnote" + count;
		                    		tmpLogString = "666 tmpString: '"+betweenClassAndEquals+"'";
		                    		GlobalVariables.logVerbose();
		                    		if (betweenClassAndEquals.replaceAll(" ", "").length() != 0) {
		                    			tmpLogString = "CheckFootnote" + count;
		                        		GlobalVariables.logDebug();
		                        		// A rejected occurrence moves the search just past the
		                        		// word; each rejection branch below does the same.
		                        		startIndex = footnoteIndex + "footnote".length();
		                        		footnoteStringIndex = htmlRawData.substring(startIndex).toLowerCase().indexOf("footnote");
		                        		continue;
		                    		} else {
		                    			//found!
                                        // find this tag name, also find </tagName> after it and take the whole element as one footnoteTag
										footnoteTag = htmlRawData.substring(startTagIndex, footnoteIndex).toLowerCase();
										// The tag name runs from after '<' to the first space, so
										// <div id=... gives div; a space is always present because
										// class had to follow one.
										String tagName = footnoteTag.substring(1, footnoteTag.indexOf(" ")).toString();
										tmpLogString = "CheckFootnote" + count;
										tmpLogString = "found class footnote in tag '"+tagName+"'";
				                		GlobalVariables.logDebug();
										
										// The element ends at the first </ plus the tag name after
										// the word; nesting is not counted, so the first inner
										// closing tag of the same name is taken as the end.
										int endTagIndex = footnoteIndex + htmlRawData.substring(footnoteIndex).toLowerCase().indexOf("</" + tagName);
										// startIndex moves one past the '>' that closes that end
										// tag, so the next search starts after the whole element
										// and occurrences inside it are skipped.
										startIndex = endTagIndex + htmlRawData.substring(endTagIndex).toLowerCase().indexOf(">")+ 1;
										// The element is cut from htmlRawData in its original
										// case, so parseFootnotes can later find and remove the
										// exact same text in processedHtml.
										footnoteTag = htmlRawData.substring(startTagIndex, startIndex);
										tmpLogString = "CheckFootnote" + count;
										tmpLogString = "tmpFootnoteTag: '" + footnoteTag + "'";
										GlobalVariables.logDebug();
										footnoteTagList.add(footnoteTag);
		                        		footnoteStringIndex = htmlRawData.substring(startIndex).toLowerCase().indexOf("footnote");
		                        		continue;
		                    		}
                    			} else {
        		                    tmpLogString = "CheckFootnote" + count;
        		                    GlobalVariables.logDebug();
           			                startIndex = footnoteIndex + "footnote".length();
        		                    footnoteStringIndex = htmlRawData.substring(startIndex).toLowerCase().indexOf("footnote");
        		                    continue;
        		                }
                    		} else {
		                        tmpLogString = "CheckFootnote" + count;
		                        GlobalVariables.logDebug();
		                        startIndex = footnoteIndex + "footnote".length();
		                        footnoteStringIndex = htmlRawData.substring(startIndex).toLowerCase().indexOf("footnote");
		                        continue;
		                    }
                        } else {
	                        tmpLogString = "CheckFootnote" + count;
		                    GlobalVariables.logDebug();
		                    startIndex = footnoteIndex + "footnote".length();
		                    footnoteStringIndex = htmlRawData.substring(startIndex).toLowerCase().indexOf("footnote");
		                    continue;
	                    }
		            } else {
			      		tmpLogString = "CheckFootnote" + count;
			      		GlobalVariables.logDebug();
		                startIndex = footnoteIndex + "footnote".length();
		                footnoteStringIndex = htmlRawData.substring(startIndex).toLowerCase().indexOf("footnote");
		                continue;
		            }
	            } else {
		      		tmpLogString = "CheckFootnote" + count;
		      		GlobalVariables.logDebug();
	                startIndex = footnoteIndex + "footnote".length();
	                footnoteStringIndex = htmlRawData.substring(startIndex).toLowerCase().indexOf("footnote");
	            }
            } else {
		        tmpLogString = "CheckFootnote" + count;
		        GlobalVariables.logDebug();
                startIndex = footnoteIndex + "footnote".length();
                footnoteStringIndex = htmlRawData.substring(startIndex).toLowerCase().indexOf("footnote");
            }
        }
        String tmpLogString = "footnoteTagList result size = " + footnoteTagList.size();
        GlobalVariables.logWarning();
        return footnoteTagList;
    }

	/**
	 * Scans the list in order and returns the detail of the first footnote whose id equals the
	 * argument ignoring case, which is null if that footnote had no text; a null argument or no
	 * match returns the fixed text footnote not found, and a footnote with no id is never matched.
	 */
	public final String findFootnote(String tmpFileWithAnchorName) {
        if (tmpFileWithAnchorName != null) {
        	Footnote footNote;
        	for (Iterator iterator = footnotes.iterator(); iterator.hasNext();) {
        		footNote = (Footnote)iterator.next();
        		if (tmpFileWithAnchorName.equalsIgnoreCase(footNote.footnoteId))
        			return footNote.detail;
        	}
        }
        return "footnote not found.";
	}

	/**
	 * Gathers and parses every aside block first, and uses the class-based scan of
	 * extractFootnoteTags only if there is none.
	 */
	public final void parseFootnotes() {
        if (rawHtml != null) {
            processedHtml = rawHtml;
            // find html tag with <aside
            String tmpLogString = "";
            GlobalVariables.logVerbose();
            ArrayList asideTag = new ArrayList();
            int asideStringIndex;
            int startIndex;
            int endIndex;
            startIndex = 0;
            asideStringIndex = rawHtml.substring(0).toLowerCase().indexOf("<aside");
            while (asideStringIndex >= 0) {
                // Each pass looks for the next <aside and the next </aside independently from
                // startIndex; for <aside id='a'>x</aside><p>y</p> the first pass finds 0 and 15
                // and takes the block up to offset 23, then the second pass finds no <aside and
                // stops.
                int curStartTagIndex = rawHtml.substring(startIndex).toLowerCase().indexOf("<aside");
                asideStringIndex = curStartTagIndex;
                int curEndTagIndex = rawHtml.substring(startIndex).toLowerCase().indexOf("</aside");
                if (curStartTagIndex != -1 && curEndTagIndex != -1) {
                    curStartTagIndex += startIndex;
                    curEndTagIndex += startIndex;
                    tmpLogString = "\tcurStartTagIndex " + curStartTagIndex + ", curEndTagIndex " + curEndTagIndex;
                    GlobalVariables.logVerbose();
                    // endIndex is one past the first character with code 62 at or after the start
                    // of the closing tag.
                    endIndex = curEndTagIndex + rawHtml.substring(curEndTagIndex).indexOf(62) + 1;
                    String aSideTag = rawHtml.substring(curStartTagIndex, endIndex);
                    startIndex = endIndex;
                    GlobalVariables.logVerbose();
                    asideTag.add(aSideTag);
                } else {
                    // an "<aside" with no "</aside" after it ends the search
                    break;
                }
            }
            tmpLogString = "getAsideTag result size = " + asideTag.size();
            GlobalVariables.logWarning();
            Iterator aSideIterator;
            String footnoteText;
            // Any aside block at all means the class-based scan is skipped for the whole document.
            if (asideTag.size() > 0) {
                //find all asideTag
                for (aSideIterator = asideTag.iterator(); aSideIterator.hasNext();) {
                    String aSideTag = (String)aSideIterator.next();
                    // footnote parsing
                    Footnote aFootnote = new Footnote();
                    try {
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        XmlPullParser xpp = factory.newPullParser();
                        // Each block is parsed alone with a fresh namespace-aware parser;
                        // stripping epub: lets attributes such as epub:type reach it without a
                        // prefix.
                        xpp.setInput(new StringReader(aSideTag.replace("epub:", "")));
                        int eventType = xpp.getEventType();
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_DOCUMENT) {
                            } else if (eventType == XmlPullParser.START_TAG) {
                                // The id comes only from an aside start tag, using its first id
                                // attribute.
                                if (("aside".equals(xpp.getName().toLowerCase()))) {
                                    for (int i = 0; i < xpp.getAttributeCount(); i++) {
                                        if ("id".equals(xpp.getAttributeName(i).toLowerCase())) {
                                            aFootnote.footnoteId = xpp.getAttributeValue(i).trim();
                                            break;
                                        }
                                    }
                                }
                            } else if (eventType == XmlPullParser.END_TAG) {
                            } else if (eventType == XmlPullParser.TEXT) {
                                // Whitespace-only text nodes are appended too, so <p>Hi</p>
                                // <p>There</p> gives Hi, an empty piece, then There, that is Hi,
                                // four newlines and There.
                                aFootnote.appendDetail(xpp.getText().trim());
                            }
                            eventType = xpp.next();
                        }
                    } catch (XmlPullParserException e) {
                        // After a parse error the footnote is still stored with whatever id and
                        // text were read, and its block is still removed.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    footnoteText = aFootnote + "";
                    GlobalVariables.logDebug();
                    footnotes.add(aFootnote);
                    //remove it from the main html
                    processedHtml = processedHtml.replace(aSideTag, "");
                }
            } else {
                // No aside blocks, so fall back to elements carrying a footnote class.
                ArrayList footnoteTagList = extractFootnoteTags(rawHtml);
                if (footnoteTagList.size() > 0) {
                    for (Iterator footnoteTagIterator = footnoteTagList.iterator(); footnoteTagIterator.hasNext();) {
                        String aFootnoteTag = (String)footnoteTagIterator.next();
                        tmpLogString = "find footnote from tag '" + aFootnoteTag + "'";
                        GlobalVariables.logDebug();
                        Footnote aFootnote = new Footnote();
                        // A block is kept unless a class check clears this flag or the parser
                        // fails.
                        boolean isFootnote = true;
                        try {
                            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                            factory.setNamespaceAware(true);
                            XmlPullParser xpp = factory.newPullParser();
                            xpp.setInput(new StringReader(aFootnoteTag));
                            int eventType = xpp.getEventType();
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                if (eventType == XmlPullParser.START_DOCUMENT) {
                                } else if (eventType == XmlPullParser.START_TAG) {
                                	//start_tag parsing
                                	//check id & class. it has to contain class="footnote". otherwise, that's not a footnote
                                    for (int i = 0; i < xpp.getAttributeCount(); i++) {
                                        // Every start tag in the block is checked, not just the
                                        // outer one, so a nested id replaces the outer id and a
                                        // nested class without footnote rejects the whole block.
                                        if ("id".equals(xpp.getAttributeName(i).toLowerCase())) {
                                            aFootnote.footnoteId = xpp.getAttributeValue(i).trim();
                                        } else if ("class".equals(xpp.getAttributeName(i).toLowerCase())) {
                                        	// A class value with spaces is split on single spaces
                                        	// and accepted if any part is footnote ignoring case,
                                        	// so note footnote passes and note footer fails.
                                        	if (xpp.getAttributeValue(i).trim().contains(" ")) {//to check if there are many class attribute.
                                        		tmpLogString = "this tag contain many class '" + xpp.getAttributeValue(i).trim() + "'";
                                        		GlobalVariables.logDebug();
                                        		String[] manyClass = xpp.getAttributeValue(i).trim().split(" ");
                                        		isFootnote = false;
                                        		for (int j=0; j<manyClass.length; j++) {
                                        			if ("footnote".equalsIgnoreCase(manyClass[j])) {
                                        				GlobalVariables.logDebug();
                                        				isFootnote = true;
                                        				break;
                                        			}
                                        		}
                                        		if(!isFootnote) {
                                        			break;
                                        		}
                                        	} else if (!xpp.getAttributeValue(i).trim().equalsIgnoreCase("footnote")) {
                                        		GlobalVariables.logDebug();
                                        		isFootnote = false;
                                        		break;
                                        	}
                                        }
                                    }
                                    // A rejected block stops parsing at once and its partly filled
                                    // Footnote is discarded.
                                    if (!isFootnote)
                                    	break;

                                } else if (eventType == XmlPullParser.END_TAG) {
                                } else if (eventType == XmlPullParser.TEXT) {
                                    aFootnote.appendDetail(xpp.getText().trim());
                                }
                                eventType = xpp.next();
                            }
                        } catch (XmlPullParserException e) {
                            e.printStackTrace();
                            // A malformed block counts as not a footnote, so it is neither stored
                            // nor removed; an IOException leaves the flag as it was.
                            isFootnote = false;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (isFootnote) {
	                        footnoteText = aFootnote + "";
	                        GlobalVariables.logDebug();
	                        footnotes.add(aFootnote);
	                        //remove it from the main html
	                        tmpLogString = "remove '" + aFootnoteTag + "' from htmlRawData";
	                        GlobalVariables.logDebug();
	                        // replace removes every occurrence of this exact source text from
	                        // processedHtml.
	                        processedHtml = processedHtml.replace(aFootnoteTag, "");
                        }
                    }
                } else {
                    // Neither asides nor footnote-class elements were found, so processedHtml
                    // stays identical to rawHtml.
                    GlobalVariables.logInfo();
                }
            }
        } else {
        	GlobalVariables.logInfo();
        }
	}
}
