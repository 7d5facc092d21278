/*
 * Result of a strong identification attempt, holding a status, a pin and an error description.
 */
package privirel.ng.mediamorph.data;

public class StrongIdentificationResult {

	/**
	 * Five outcomes; only OK names success, and the other four name ways the attempt can end
	 * without it.
	 */
	public enum Status {

		OK,
		CANCELLED,
		EXPIRED,
		CREDIT_CHECK_NOT_PASSED,
		FAIL;
	}

	private Status status;
	private String pin;
	private String errorDescription;

	public String getErrorDescription() {

		return errorDescription;
	}

	public String getPin() {

		return pin;
	}

	public Status getStatus() {

		return status;
	}
}
