/*
 * Wraps the boolean status of a registration response, read through isRegistered.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

@SuppressWarnings("unused")
public class RegistrationStatus implements Serializable
{
	private boolean status;

	public boolean isRegistered()
	{
		return status;
	}
}
