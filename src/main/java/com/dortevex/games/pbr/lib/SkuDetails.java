/*
 * Holds one product's id, type, price and currency code, read from a JSON object once and only
 * returned afterwards.
 */
package com.dortevex.games.pbr.lib;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails
{
    private final String sku;
    private final String type;
    private final String price;
    private final String priceCurrencyCode;

    /**
     * A missing key makes getString throw JSONException, so no partly filled object is built.
     */
    public SkuDetails(JSONObject json) throws JSONException
    {
        sku = json.getString("productId");
        type = json.getString("type");
        price = json.getString("price");
        priceCurrencyCode = json.getString("price_currency_code");
    }

    public String getSku() { return sku; }

    public String getType() { return type; }

    public String getPrice() { return price; }

    public String getPriceCurrencyCode() { return priceCurrencyCode; }
}
