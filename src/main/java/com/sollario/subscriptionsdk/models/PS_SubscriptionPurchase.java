/*
 * Plain record for one stored purchase, used for both subscription rows and single-edition rows,
 * each filling only the fields its table holds.
 */
package com.sollario.subscriptionsdk.models;

public class PS_SubscriptionPurchase {

    public long id;
    public long purchase_time;
    public String publication_guid;
    public String publication_name;
    public String purchase_token;
    public String expiry;
    public String edition_guid;
    public String product_id;
    public String user_id;
    public String order_id;
    public String package_name;

    public PS_SubscriptionPurchase(){}

    /**
     * Fills only these two fields.
     */
    public PS_SubscriptionPurchase(String pubGuid, String expiryVal){
        publication_guid = pubGuid;
        expiry = expiryVal;
    }

}
