/*
 * Callback pair reporting whether a connection succeeded or failed.
 */
package org.pelviria.roastingintelligence.model;

public interface ConnectionListener {

	public void connectionSuccessful();

	public void connectionError();

}
