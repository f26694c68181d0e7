/*
 * Static helpers for reading values from an XmlElement tree, plus a holder for a root element and
 * empty start and end tag hooks. Lookups accept a null element and return null or zero, and
 * getChildText and findChild test the element itself before searching its descendants.
 */
import java.io.Serializable;

public class XmlUtils implements Serializable {
	public XmlElement root;

	public XmlUtils() {
		this.root = null;
	}

	public void setRoot(XmlElement root) {
		this.root = root;
	}

	public XmlElement getRoot() {
		return this.root;
	}

	public static XmlElement[] getChildren(XmlElement element, String name) {
		if (element == null) {
			return null;
		} else {
			XmlElement[] children = element.getChildren(name);
			return children == null ? null : children;
		}
	}

	public static int getChildInt(XmlElement element, String name) {
		String text = getChildText(element, name);
		// Missing, empty or unparseable text all yield 0, so a stored 0 cannot be told apart from
		// absence.
		if (StringUtils.isNullOrEmpty(text)) {
			return 0;
		} else {
			try {
				return Integer.parseInt(text);
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}

	public static double getChildDouble(XmlElement element, String name) {
		String text = getChildText(element, name);
		if (StringUtils.isNullOrEmpty(text)) {
			return 0.0;
		} else {
			try {
				return (new Double(text)).doubleValue();
			} catch (NumberFormatException e) {
				return 0.0;
			}
		}
	}

	public static String getChildText(XmlElement element, String name) {
		if (element == null) {
			return null;
		} else {
			String elementName = element.getName();
			// An element carrying the requested name returns its own text, so getChildText(e,
			// e.getName()) reads e itself.
			if (elementName != null && elementName.equals(name)) {
				return element.getText();
			} else {
				XmlElement child = element.findDescendant(name);
				return child == null ? null : child.getText();
			}
		}
	}

	public void onStartTag(String tag) {
	}

	public void onEndTag(String tag) {
	}

	/**
	 * Returns the first match at any depth, not only a direct child, and returns the element
	 * itself when its own name matches.
	 */
	public static XmlElement findChild(XmlElement element, String name) {
		if (element == null) {
			return null;
		} else {
			String elementName = element.getName();
			if (elementName != null && elementName.equals(name)) {
				return element;
			} else {
				XmlElement child = element.findDescendant(name);
				return child == null ? null : child;
			}
		}
	}
}
