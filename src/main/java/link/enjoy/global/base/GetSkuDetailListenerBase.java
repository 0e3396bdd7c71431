/*
 * Receives the queried product details, or a failure message.
 */
package link.enjoy.global.base;

import java.util.List;

public interface GetSkuDetailListenerBase {
    void onGetSkuSuccess(List<SkuDetails> skuDetailsList);

    void onGetSkuFailed(String errorMsg);
}
