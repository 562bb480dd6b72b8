// Stand-in for the billing/subscription wrapper's product description, which no registry serves.
package com.buongiorno.wrapper.billing;

public class SkuDetail {

	public String productId;
	public String type;
	public String title;

	@Override
	public String toString() {
		return title;
	}
}
