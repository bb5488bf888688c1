/*
 * Callback interface notified once XML parsing has completed.
 */
package code.magic.streamlive.libs;

public interface XmlparseListener {
	public void onParseComplete();
}
