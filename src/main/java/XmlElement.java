/*
 * Represents one node of an XML tree with a name, string attributes, text and children. Children
 * form a singly linked list through firstChild, lastChild and nextSibling. Text arrives in chunks
 * through appendText, which concatenates into a String while it is short and switches to a
 * StringBuffer at 100 characters; getText folds the buffer back into text. Name lookups check
 * direct children, and findDescendant checks a node's direct children before descending into each
 * child in turn.
 */
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public class XmlElement implements Serializable {
	public String name;
	public Hashtable attributes;
	public String text;
	/**
	 * Most recent chunk or set text; endsWithChar looks only at this.
	 */
	public String lastText;
	/**
	 * Set only once text has grown to 100 characters, and while it is set, text is null.
	 */
	public StringBuffer textBuffer;
	public Vector userData;
	public XmlElement parent;
	public XmlElement nextSibling;
	public XmlElement firstChild;
	public XmlElement lastChild;
	public boolean enabled;
	public boolean dirty;

	public XmlElement(String name) {
		this.name = name;
		this.enabled = true;
		this.dirty = false;
	}

	public String getName() {
		return this.name;
	}

	public String getAttribute(String key) {
		if (key != null && this.attributes != null) {
			// Absent keys and a null key both yield null.
			return (String) this.attributes.get(key);
		} else {
			return null;
		}
	}

	public void setAttribute(String key, String value) {
		if (key != null && value != null) {
			if (this.attributes == null) {
				this.attributes = new Hashtable();
			}

			this.attributes.put(key, value);
		}
	}

	/**
	 * Appends at the tail in constant time through lastChild, so children keep insertion order.
	 */
	public XmlElement addChild(XmlElement child) {
		if (child == null) {
			return null;
		} else {
			child.setParent(this);
			if (this.firstChild == null) {
				this.firstChild = child;
				this.lastChild = child;
			} else {
				this.lastChild.nextSibling = child;
				this.lastChild = child;
			}

			return child;
		}
	}

	public void addUserData(Object data) {
		if (this.userData == null) {
			this.userData = new Vector();
		}

		this.userData.addElement(data);
	}

	public void setParent(XmlElement parent) {
		this.parent = parent;
	}

	public XmlElement getParent() {
		return this.parent;
	}

	public void setNextSibling(XmlElement sibling) {
		if (sibling == null) {
			this.nextSibling = null;
		} else {
			this.nextSibling = sibling;
			// The new sibling adopts this node's parent.
			sibling.setParent(this.parent);
		}

	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void appendText(String chunk) {
		if (chunk != null) {
			if (this.textBuffer == null) {
				if (this.text == null) {
					this.text = chunk;
				} else if (this.text.length() < 100) {
					this.text = this.text.concat(chunk);
				} else {
					this.textBuffer = new StringBuffer(this.text + chunk);
					this.text = null;
				}
			} else {
				this.textBuffer.append(chunk);
			}

			this.lastText = chunk;
		}
	}

	/**
	 * Only the last chunk is examined, so the result is false after an empty chunk even if earlier
	 * text ended in c.
	 */
	public boolean endsWithChar(char c) {
		if (this.lastText == null || this.lastText.length() == 0) {
			return false;
		} else if (this.lastText.charAt(this.lastText.length() - 1) == c) {
			return true;
		} else {
			return false;
		}
	}

	public void setText(String text) {
		if (this.textBuffer != null) {
			this.textBuffer = null;
		}

		this.text = text;
		this.lastText = text;
	}

	public boolean hasContent() {
		// True even for empty text, as long as some text was set or appended.
		return this.text == null && this.textBuffer == null ? false : true;
	}

	public String getText() {
		// Reading has a side effect: the buffer is merged into text and dropped, and later chunks
		// restart the String path.
		if (this.textBuffer != null) {
			this.text = this.textBuffer.toString();
			this.textBuffer = null;
		}

		return this.text;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public XmlElement getFirstChild() {
		return this.firstChild;
	}

	public boolean hasChild(String childName) {
		for (XmlElement child = this.firstChild; child != null; child = child.nextSibling) {
			String currentName = child.name;
			if (currentName != null && currentName.equals(childName)) {
				return true;
			}
		}

		return false;
	}

	public XmlElement findDescendant(String childName) {
		XmlElement child;
		for (child = this.firstChild; child != null; child = child.nextSibling) {
			String currentName = child.name;
			if (currentName != null && currentName.equals(childName)) {
				return child;
			}
		}

		// Direct children are all checked first, so a direct child wins over a deeper element with
		// the same name.
		for (child = this.firstChild; child != null; child = child.nextSibling) {
			XmlElement found = child.findDescendant(childName);
			if (found != null) {
				return found;
			}
		}

		return null;
	}

	public XmlElement[] getChildren(String childName) {
		Vector matches = null;

		for (XmlElement child = this.firstChild; child != null; child = child.nextSibling) {
			if (child.name.equals(childName)) {
				if (matches == null) {
					matches = new Vector();
				}

				matches.addElement(child);
			}
		}

		// Returns null rather than an empty array when nothing matches; matches keep document
		// order.
		if (matches != null) {
			XmlElement[] result = new XmlElement[matches.size()];
			matches.copyInto(result);
			return result;
		} else {
			return null;
		}
	}

	public boolean isDirty() {
		return this.dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
}
