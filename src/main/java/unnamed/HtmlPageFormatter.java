package unnamed;

/**
 * Turns one EPUB chapter into the page the reader's WebView shows: the chapter laid out in CSS
 * columns that scroll sideways one screen at a time, and the JavaScript functions the reader calls
 * by name (gotoPage, gotoLastPage, gotoAnchor, gotoAnchorVer3, setFontSize, getScrollXY).
 */
public final class HtmlPageFormatter {

	private static final String SCRIPT = "<script type=\"text/javascript\">\n"
			+ "function getScrollXY() { return [window.pageXOffset, window.pageYOffset]; }\n"
			+ "function gotoPage(index, width, scale, offset) { window.scrollTo(offset, 0); }\n"
			+ "function gotoLastPage(width) {\n"
			+ "  var last = Math.floor((document.body.scrollWidth - 1) / width);\n"
			+ "  window.scrollTo(last * width, 0);\n"
			+ "}\n"
			+ "function gotoAnchor(id, width, height) {\n"
			+ "  var e = document.getElementById(id);\n"
			+ "  if (e == null) return;\n"
			+ "  var x = 0;\n"
			+ "  for (var n = e; n != null; n = n.offsetParent) x += n.offsetLeft;\n"
			+ "  window.scrollTo(Math.floor(x / width) * width, 0);\n"
			+ "}\n"
			+ "function gotoAnchorVer3(id, width, height) {\n"
			+ "  var e = document.getElementById(id);\n"
			+ "  if (e == null) return;\n"
			+ "  var x = e.getBoundingClientRect().left + window.pageXOffset;\n"
			+ "  window.scrollTo(Math.floor(x / width) * width, 0);\n"
			+ "}\n"
			+ "function setFontSize(em) { document.body.style.fontSize = em + 'em'; }\n"
			+ "</script>\n";

	/**
	 * Makes sure the chapter has a head and a body (the reader inserts before </head> and
	 * </body>), and adds the viewport, the image limits of one page and the page script.
	 */
	public static String prepareHtml(String html, String htmlLocation, int width, int height, double dpiScale) {
		StringBuilder page = new StringBuilder(html);
		String lower = html.toLowerCase();
		if (lower.indexOf("</head>") < 0) {
			int htmlTag = lower.indexOf("<html");
			int at = htmlTag < 0 ? 0 : lower.indexOf('>', htmlTag) + 1;
			page.insert(at, "<head></head>");
		} else if (html.indexOf("</head>") < 0) {
			page.replace(lower.indexOf("</head>"), lower.indexOf("</head>") + 7, "</head>");
		}
		lower = page.toString().toLowerCase();
		if (lower.indexOf("</body>") < 0) {
			int end = lower.lastIndexOf("</html>");
			page.insert(end < 0 ? page.length() : end, "</body>");
		} else if (page.indexOf("</body>") < 0) {
			page.replace(lower.lastIndexOf("</body>"), lower.lastIndexOf("</body>") + 7, "</body>");
		}
		int pageWidth = (int) (width / dpiScale);
		int pageHeight = (int) (height / dpiScale);
		String head = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=no\"/>\n"
				+ "<style type=\"text/css\">img, svg { max-width: " + pageWidth + "px; max-height: " + pageHeight
				+ "px; }</style>\n" + SCRIPT;
		page.insert(page.indexOf("</head>"), head);
		return page.toString();
	}

	/**
	 * The page style: the body is one screen high and as wide as the text area; its content flows
	 * into columnCount columns per screen, with a gap of two margins, so that one screen of
	 * columns is exactly one screen wide. fontStyle 0 keeps the book's font, 1 serif, 2 sans-serif,
	 * 3 monospace.
	 */
	public static StringBuilder buildHeadStyle(int marginLeft, int height, int marginTop, int columnWidth,
			int bottomPad, int columnCount, boolean jellyBeanOrAbove, float fontEm, int fontStyle) {
		int gap = 2 * marginLeft;
		int bodyHeight = height - marginTop - bottomPad;
		String[] families = { null, "serif", "sans-serif", "monospace" };
		String family = fontStyle > 0 && fontStyle < families.length ? families[fontStyle] : null;
		String columns = "column-count: " + columnCount + "; column-gap: " + gap + "px; ";
		StringBuilder style = new StringBuilder("<style type=\"text/css\">\n");
		style.append("html { height: ").append(height).append("px; margin: 0; padding: 0; }\n");
		style.append("body { margin: 0; padding: ").append(marginTop).append("px ").append(marginLeft)
				.append("px ").append(bottomPad).append("px ").append(marginLeft).append("px; ");
		style.append("width: ").append(columnWidth).append("px; height: ").append(bodyHeight).append("px; ");
		style.append("font-size: ").append(fontEm).append("em; ");
		if (family != null) {
			style.append("font-family: ").append(family).append("; ");
		}
		style.append("-webkit-column-count: ").append(columnCount).append("; -webkit-column-gap: ").append(gap)
				.append("px; ");
		if (jellyBeanOrAbove) {
			style.append(columns);
		}
		style.append("}\n");
		style.append("</style>\n");
		return style;
	}
}
