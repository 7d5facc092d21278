/*
 * Describes one way to pay, as read from JSON by Gson. The enums map the hyphenated JSON names
 * onto constants. The fields hold the gateway, vendor, URL, stored card and requirements. Two
 * methods turn this data into decisions for the UI: ableToUse says whether the method can be
 * offered, and getPaymentMethodName picks a localized label from the payment type.
 */
package privirel.ng.mediamorph.data;

import android.content.Context;

import com.welvofen.privirel.R;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import privirel.model.Utility;

@SuppressWarnings("unused")
public class PaymentMethod implements Serializable {
	@SuppressWarnings("SpellCheckingInspection")
	public enum PaymentMethodType {
		@SerializedName("pin-code")
		pinCode,
		redirect,
		@SerializedName("one-click")
		oneClick
	}

	@SuppressWarnings("SpellCheckingInspection")
	public enum PaymentType {
		invoice,
		@SerializedName("credit-card")
		creditCard,
		@SerializedName("credit-card-agreement")
		creditCardAgreement,
		free,
		admin
	}

	/**
	 * Of this list, ableToUse looks only at which constant comes first.
	 */
	public enum PaymentRequirement {
		STRONG_IDENTIFICATION, AGE_ADULT, CREDIBILITY_UNPAID_INVOICES, CREDIBILITY_UNDER_SUPERVISION, CREDIBILITY
	};

	private boolean paymentCardStorable;
	private String paymentGatewayId;
	private List<PaymentRequirement> paymentRequirements;
	private CreditCardInfo creditCardInfo;
	private PaymentMethodType paymentMethodType;
	private PaymentType paymentType;
	private String paymentUrl;
	private String paymentVendor;

	/**
	 * Returns true when Utility.isEmpty reports the list empty, or when its first entry is
	 * STRONG_IDENTIFICATION. The short-circuit keeps get(0) from running on an empty list. Only
	 * index 0 is checked, so [STRONG_IDENTIFICATION, AGE_ADULT] passes while [AGE_ADULT,
	 * STRONG_IDENTIFICATION] does not.
	 */
	public boolean ableToUse()
	{
		if(!Utility.isEmpty(paymentRequirements) && paymentRequirements.get(0) != PaymentRequirement.STRONG_IDENTIFICATION)
			return false;
		return true;
	}

	public CreditCardInfo getCreditCardInfo() {
		return creditCardInfo;
	}

	public String getPaymentGatewayId() {
		return paymentGatewayId;
	}

	public PaymentMethodType getPaymentMethodType() {
		return paymentMethodType;
	}

	/**
	 * A null payment type gets the unsupported label before the switch, since switching on a null
	 * enum throws NullPointerException.
	 */
	public static String getPaymentMethodName(PaymentMethod pm, Context context){
		PaymentMethod.PaymentType pt = pm.getPaymentType();
		if (pt == null) return context.getString(R.string.vod_payment_method_unsupported);
		switch(pt) {
			case invoice:
				return context.getString(R.string.vod_payment_method_invoice);
			case creditCard:
				return context.getString(R.string.vod_payment_method_new_credit_card);
			case creditCardAgreement:
				// For an agreement card, the label argument is the issuer and masked PAN joined by
				// a space; issuer "X" and PAN "Y" give "X Y". Without card info the argument stays
				// an empty string.
				CreditCardInfo info = pm.getCreditCardInfo();
				String mask = "";
				if (info != null)
				{
					mask = info.getIssuer() + " " + info.getMaskedPan();
				}
				return context.getString(R.string.vod_payment_method_one_click_credit_card, mask);
			case free:
				return context.getString(R.string.purchase_payment_method_free);
			case admin:
				return context.getString(R.string.vod_payment_method_admin);
		}
		// Every current PaymentType constant returns inside the switch, so this fallback only
		// serves constants without a case.
		return context.getString(R.string.vod_payment_method_unsupported);
	}

	public List<PaymentRequirement> getPaymentRequirements() {
		return paymentRequirements;
	}

	public PaymentType getPaymentType() {
		return paymentType;
	}

	public String getPaymentUrl() {
		return paymentUrl;
	}

	public String getPaymentVendor() {
		return paymentVendor;
	}

	public boolean isPaymentCardStorable() {
		return paymentCardStorable;
	}

	public void setCreditCardInfo(CreditCardInfo creditCardInfo) {
		this.creditCardInfo = creditCardInfo;
	}

	public void setPaymentCardStorable(boolean paymentCardStorable) {
		this.paymentCardStorable = paymentCardStorable;
	}

	public void setPaymentGatewayId(String paymentGatewayId) {
		this.paymentGatewayId = paymentGatewayId;
	}

	public void setPaymentMethodType(PaymentMethodType paymentMethodType) {
		this.paymentMethodType = paymentMethodType;
	}

	public void setPaymentType(PaymentType paymentType) {
		this.paymentType = paymentType;
	}

	public void setPaymentUrl(String paymentUrl) {
		this.paymentUrl = paymentUrl;
	}

	public void setPaymentVendor(String paymentVendor) {
		this.paymentVendor = paymentVendor;
	}


}
