/*
 * Serializable holder for a label with a code and a count.
 */
package app.analytics;

import java.io.Serializable;

public class PayloadItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public String label;
	public int code;
	public int count;
}
