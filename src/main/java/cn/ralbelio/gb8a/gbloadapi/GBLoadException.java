/*
 * Checked exception carrying a message for load client failures.
 */
package cn.ralbelio.gb8a.gbloadapi;

public class GBLoadException extends Exception {

	private static final long serialVersionUID = 7601627405169505576L;

	public GBLoadException() {
	}

	public GBLoadException(String message) {
		super(message);
	}

}
