/*
 * Default bank offer filter extension whose hook does nothing, leaving the event's filter
 * unchanged.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import kd.sdk.swc.hsas.common.events.paydetail.BankOfferFilterEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.paydetail.IBankOfferExtPlugin;

/**
 * 银行报盘过滤扩展点的默认实现：不改动过滤条件
 */
public class BankOfferExtPlugin implements IBankOfferExtPlugin {

    @Override
    public void beforeBankOfferFilter(BankOfferFilterEvent event) {
    }
}
