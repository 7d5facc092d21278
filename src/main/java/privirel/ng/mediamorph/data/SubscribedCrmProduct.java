/*
 * A CrmProduct that the user has subscribed to, adding the contract id and close time, the next
 * possible edit time, payment type, validity period, devices, price and an optional discount.
 * Times stay as unparsed strings, and the boxed fields stay null when no value was supplied.
 */
package privirel.ng.mediamorph.data;

import java.util.List;

public class SubscribedCrmProduct
	extends CrmProduct
{

	public enum PaymentType {
		MONTHLY,
		SINGLE_CHARGE
	}

	private Integer contractId;
	private String contractClosedTime;
	private String nextPossibleEdit;
	private PaymentType paymentType;
	private String validityPeriod;
	private List<Device> devices;
	/**
	 * Stored as Long here, while ServiceContract keeps its price as a Double.
	 */
	private Long price;
	/**
	 * SubscriptionDiscount parses its own end time when asked.
	 */
	private SubscriptionDiscount discount;

	public String getContractClosedTime() {

		return contractClosedTime;
	}

	public Integer getContractId() {

		return contractId;
	}

	public List<Device> getDevices() {

		return devices;
	}

	public SubscriptionDiscount getDiscount() {

		return discount;
	}

	public String getNextPossibleEdit() {

		return nextPossibleEdit;
	}

	public PaymentType getPaymentType() {

		return paymentType;
	}

	public Long getPrice() {

		return price;
	}


	public String getValidityPeriod() {

		return validityPeriod;
	}


}
