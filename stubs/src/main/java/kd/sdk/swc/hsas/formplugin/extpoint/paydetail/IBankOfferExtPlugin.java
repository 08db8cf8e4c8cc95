// Stand-in for the SDK's bank offer extension point.
package kd.sdk.swc.hsas.formplugin.extpoint.paydetail;

import kd.sdk.swc.hsas.common.events.paydetail.BankOfferFilterEvent;

public interface IBankOfferExtPlugin {
    void beforeBankOfferFilter(BankOfferFilterEvent event);
}
