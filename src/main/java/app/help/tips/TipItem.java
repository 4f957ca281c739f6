/*
 * Holds one row of the collapsible tips list. Id, depth and parentId place the row in the tree,
 * header and expanded drive collapsing, and link with linkType choose the settings page a tap
 * opens.
 */
package app.help.tips;

public class TipItem {
	public String title;
	public int id;
	public int depth;
	public int parentId;
	public boolean header;
	public boolean expanded;

	public boolean link = false;
	/**
	 * Stays -1 when the no-argument constructor is used and nothing assigns it.
	 */
	public int linkType = -1;

	public String getTitle() {
		return title;
	}

	public int getDepth() {
		return depth;
	}

	public int getId() {
		return id;
	}

	public int getParentId() {
		return parentId;
	}

	public int getLinkType() {
		return linkType;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public boolean isLink() {
		return link;
	}

	public boolean isHeader() {
		return header;
	}

	public void setExpanded(boolean e) {
		expanded = e;
	}

	public TipItem() {

	}

	public TipItem(String title, int id, int depth, int parentId,
			boolean header, boolean isExpanded, Boolean link, int linkType) {
		this.title = title;
		this.id = id;
		this.depth = depth;
		this.parentId = parentId;
		this.header = header;
		this.expanded = isExpanded;
		// The parameter is a boxed Boolean, so passing null throws a NullPointerException when it
		// is unboxed here.
		this.link = link;
		this.linkType = linkType;
	}

}
