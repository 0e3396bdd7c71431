/*
 * Adapts a Play Billing ProductDetails to the app's own SkuDetails interface, for both one-time
 * and subscription products. Every price getter goes through pickPrice, which takes the one-time
 * offer if one exists. Otherwise it takes the first pricing phase of the first subscription offer,
 * and failing both it returns a given default. The original-price getters select exactly the same
 * values as the current-price ones.
 */
package link.enjoy.global.google;

import android.util.Log;

import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * A wrapper around {@link com.android.billingclient.api.ProductDetails} so we can give out instances
 * of this class.
 *
 */
public class SkuDetails implements link.enjoy.global.base.SkuDetails {
    private final ProductDetails productDetails;

    public SkuDetails(ProductDetails productDetail) {
        productDetails = productDetail;
    }

    /**
     * Wraps each element in order, so the result has the same size and order as the input. The
     * list must not be null.
     */
    public static List<link.enjoy.global.base.SkuDetails> forList(List<ProductDetails> list) throws JSONException {
        List<link.enjoy.global.base.SkuDetails> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            result.add(new SkuDetails(list.get(i)));
        }
        return result;
    }

    @Override
    public String getSku() {
        return productDetails.getProductId();
    }

    @Override
    public String getType() {
        return productDetails.getProductType();
    }

    @Override
    public String getPrice() {
        return pickPrice(ProductDetails.OneTimePurchaseOfferDetails::getFormattedPrice, ProductDetails.PricingPhase::getFormattedPrice, "");
    }

    @Override
    public long getPriceAmountMicros() {
        return pickPrice(ProductDetails.OneTimePurchaseOfferDetails::getPriceAmountMicros, ProductDetails.PricingPhase::getPriceAmountMicros, 0L);
    }

    @Override
    public String getPriceCurrencyCode() {
       // Gives the currency of the chosen offer or phase, and "USD" when the product has neither.
       return pickPrice(ProductDetails.OneTimePurchaseOfferDetails::getPriceCurrencyCode, ProductDetails.PricingPhase::getPriceCurrencyCode, "USD");
    }

    @Override
    public String getTitle() {
        return productDetails.getTitle();
    }

    @Override
    public String getDescription() {
        return productDetails.getDescription();
    }

    @Override
    public String getOriginalPrice() {

        // Same selection as getPrice, so the original price always equals the current price.
        return pickPrice(ProductDetails.OneTimePurchaseOfferDetails::getFormattedPrice, ProductDetails.PricingPhase::getFormattedPrice, "");
    }

    @Override
    public long getOriginalPriceAmountMicros() {
        return pickPrice(ProductDetails.OneTimePurchaseOfferDetails::getPriceAmountMicros, ProductDetails.PricingPhase::getPriceAmountMicros, 0L);
    }

    /**
     * BillingManager.purchase reads the wrapped details from here to build the billing flow
     * parameters and to pick a subscription offer token.
     */
    public ProductDetails getProductDetails(){
        return productDetails;
    }
    interface PriceSelector<T, R> {
        R select(T details);
    }

    /**
     * For example, a subscription whose first offer has phases [p1, p2] yields p1's value. A
     * product with no one-time offer and no subscription offers yields defaultValue, such as 0
     * micros or an empty price string.
     */
    private <T> T pickPrice(PriceSelector<ProductDetails.OneTimePurchaseOfferDetails, T> detailSelector, PriceSelector<ProductDetails.PricingPhase, T> phaseSelector, T defaultValue) {
        ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
        if (oneTimePurchaseOfferDetails != null) {
            Log.i("SkuDetails", "use details");
            return detailSelector.select(oneTimePurchaseOfferDetails);
        }
        List<ProductDetails.SubscriptionOfferDetails> subsList = productDetails.getSubscriptionOfferDetails();

        if (subsList != null && subsList.size()>0) {
            List<ProductDetails.PricingPhase> phases = subsList.get(0).getPricingPhases().getPricingPhaseList();
            if (phases.size()>0) {
                Log.i("SkuDetails", "use pricingPhase");
                return phaseSelector.select(phases.get(0));
            }
        }
        return defaultValue;
    }
}
