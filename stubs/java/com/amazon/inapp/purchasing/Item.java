// Stand-in for Amazon In-App Purchasing's Item: only its item types.
package com.amazon.inapp.purchasing;

public class Item {

	public enum ItemType { CONSUMABLE, ENTITLED, SUBSCRIPTION }
}
