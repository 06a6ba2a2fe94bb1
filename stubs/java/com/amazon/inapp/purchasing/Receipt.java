// Stand-in for Amazon In-App Purchasing's Receipt: a purchased sku with its type and token.
package com.amazon.inapp.purchasing;

public class Receipt {

	private final String sku, purchaseToken;
	private final Item.ItemType itemType;

	Receipt(String sku, Item.ItemType itemType, String purchaseToken) {
		this.sku = sku;
		this.itemType = itemType;
		this.purchaseToken = purchaseToken;
	}

	public String getSku() { return sku; }
	public Item.ItemType getItemType() { return itemType; }
	public String getPurchaseToken() { return purchaseToken; }
}
