/**
 * Holds a list of authors as six parallel string columns indexed by author: first name, last name,
 * organization, address lines joined by newlines, email and URL. parseElement fills the columns
 * from an element named "authors" and sizes them through setCount. toString renders the columns as
 * text: a full contact block for a single author, or one name line per author when there are
 * several. reset clears the count and every column. clone copies the columns deeply. maxCount,
 * when positive, caps how many authors setCount keeps.
 */
public final class AuthorList extends PsObject {
	/**
	 * Upper bound that setCount applies to count; zero or a negative value means no cap.
	 */
	public int maxCount;
	public int count;
	public String[][] authorData;
	public String tagName;

	public AuthorList() {
		this.authorData = new String[6][];
		this.tagName = "Author";
		this.reset();
	}

	public void reset() {
		super.reset();
		this.maxCount = 0;
		this.count = 0;

		for (int k = 0; k < 6; this.authorData[k++] = null) {
		}

	}

	/**
	 * A request above a positive maxCount is clamped, e.g. maxCount 3 and newCount 5 give count 3.
	 */
	public void setCount(int newCount) {
		if (this.maxCount > 0 && newCount > this.maxCount) {
			newCount = this.maxCount;
		}

		// Resizing happens only when the size changes, so repeating the same count leaves the
		// columns untouched.
		if (this.count != newCount) {
			this.count = newCount;
			int k = 0;

			// All six columns are resized together, so each column keeps one slot per author and
			// index k means the same author in every column.
			do {
				this.authorData[k] = ArrayUtils.resize(this.authorData[k], newCount);
				++k;
			} while (k < 6);

		}
	}

	public Object clone() {
		AuthorList copy = (AuthorList) super.clone();
		if (copy == null) {
			return null;
		} else {
			if (this.authorData != null) {
				copy.authorData = StringUtils.deepCopy(this.authorData);
			}

			return copy;
		}
	}

	public void parseElement(XmlElement element) {
		if (element != null) {
			String elementName = element.getName();
			if (elementName != null && elementName.equals("authors")) {
				// Author children are matched by the lower-cased tagName, "author" by default; if
				// none is found, count drops to zero.
				XmlElement[] authors = XmlUtils.getChildren(element, this.tagName.toLowerCase());
				if (authors != null) {
					this.setCount(authors.length);

					// The loop runs to count, not authors.length, so authors beyond a positive
					// maxCount are skipped.
					for (int k = 0; k < this.count; ++k) {
						this.authorData[0][k] = XmlUtils.getChildText(authors[k], "firstname");
						this.authorData[1][k] = XmlUtils.getChildText(authors[k], "lastname");
						this.authorData[2][k] = XmlUtils.getChildText(authors[k], "organization");
						// Without an address, findChild returns null, getChildren(null) returns
						// null and the address stays "". Children named "line" win over the "l"
						// fallback.
						XmlElement address = XmlUtils.findChild(authors[k], "address");
						XmlElement[] lines = XmlUtils.getChildren(address, "line");
						if (lines == null) {
							lines = XmlUtils.getChildren(address, "l");
						}

						this.authorData[3][k] = "";
						if (lines != null && lines.length > 0) {
							for (int n = 0; n < lines.length; ++n) {
								if (lines[n].getText() != null) {
									// A newline is put between non-null lines, so lines "A" and
									// "B" become "A\nB". Lines with null text are skipped.
									if (!StringUtils.isNullOrEmpty(this.authorData[3][k])) {
										this.authorData[3][k] = this.authorData[3][k] + "\n";
									}

									this.authorData[3][k] = this.authorData[3][k] + lines[n].getText();
								}
							}
						}

						this.authorData[4][k] = XmlUtils.getChildText(authors[k], "email");
						this.authorData[5][k] = XmlUtils.getChildText(authors[k], "url");
					}

				} else {
					this.setCount(0);
				}
			}
		}
	}

	public String toString() {
		String result = null;
		if (this.count == 0) {
			result = null;
		} else if (this.count == 1) {
			for (int k = 0; k < this.count; ++k) {
				result = this.authorData[0][k] + " " + this.authorData[1][k] + "\n";
				if (!StringUtils.isNullOrEmpty(this.authorData[2][k])) {
					result += this.authorData[2][k] + "\n";
				}

				if (!StringUtils.isNullOrEmpty(this.authorData[3][k])) {
					// The stored address is split back on newlines so that each line becomes its
					// own output line.
					String[] lines = StringUtils.split(this.authorData[3][k], '\n');
					if (lines != null && lines.length > 0) {
						for (int n = 0; n < lines.length; ++n) {
							result += lines[n] + "\n";
						}
					}
				}

				if (this.authorData[4][k] != null) {
					result += this.authorData[4][k] + "\n";
				}

				if (this.authorData[5][k] != null) {
					result += this.authorData[5][k] + "\n";
				}
			}
		} else if (this.count > 1) {
			result = "";

			for (int k = 0; k < this.count; ++k) {
				result = result + this.authorData[0][k] + " " + this.authorData[1][k] + "\n";
			}
		}

		// Only the single newline added after the last field is removed.
		if (result != null && result.endsWith("\n")) {
			result = result.substring(0, result.length() - 1);
		}

		return result;
	}
}
