// Stand-in for the SDK's bank offer filter event: the replaceable filters by field, changed in place
// by an extension.
package kd.sdk.swc.hsas.common.events.paydetail;

import java.util.Map;

import kd.bos.orm.query.QFilter;

public class BankOfferFilterEvent {
    private final Map<String, QFilter> fieldFilterMap;

    public BankOfferFilterEvent(Map<String, QFilter> fieldFilterMap) {
        this.fieldFilterMap = fieldFilterMap;
    }

    public Map<String, QFilter> getFieldFilterMap() {
        return fieldFilterMap;
    }
}
