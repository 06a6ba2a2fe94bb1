package com.sollario.subscriptionsdk.models;

/**
 * A single-edition purchase as the subscription API lists it.
 */
public class PS_EditionPurchase {

    /**
     * These are public fields with no checks, and any of them may be null.
     */
    public String emailAddress;
    public String token;
    public String productId;
    public String editionGuid;

}
