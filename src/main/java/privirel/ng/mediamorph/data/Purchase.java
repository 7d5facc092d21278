/*
 * Records a purchase returned by the API: its service and offer, a HAL link to the order, the
 * purchase date and the validity window. Values come only from deserialization.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;
import java.util.Date;

import privirel.ng.hal.HalResource;
import privirel.ng.hal.Link;

@HalResource
public class Purchase implements Serializable
{

	private String entertainmentService;
	private String id;
	private String offerId;
	private Link order;
	private Date purchaseDate;
	private Date validFromDate;
	private Date validToDate;

	public String getEntertainmentService()
	{
		return entertainmentService;
	}

	public String getId()
	{
		return id;
	}

	public String getOfferId()
	{
		return offerId;
	}

	public Link getOrder()
	{
		return order;
	}

	public Date getPurchaseDate()
	{
		return purchaseDate;
	}

	public Date getValidFromDate()
	{
		return validFromDate;
	}

	public Date getValidToDate()
	{
		return validToDate;
	}

}
