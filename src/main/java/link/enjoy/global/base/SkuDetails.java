package link.enjoy.global.base;

/** A product's details as the SDK gives them out; prices in micros are millionths of a unit. */
public interface SkuDetails {
    String getSku();

    String getType();

    String getPrice();

    long getPriceAmountMicros();

    String getPriceCurrencyCode();

    String getTitle();

    String getDescription();

    String getOriginalPrice();

    long getOriginalPriceAmountMicros();
}
