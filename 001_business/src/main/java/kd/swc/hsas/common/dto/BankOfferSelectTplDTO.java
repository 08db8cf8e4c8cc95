/*
 * Immutable pair of a bank offer template ID and its name; BankOfferExportService reads only the
 * ID, creating one record per template.
 */
package kd.swc.hsas.common.dto;

/**
 * 报盘选择界面选中的报盘模板
 */
public class BankOfferSelectTplDTO {
    private final Long bankOfferTplId;

    private final String bankOfferTplName;

    public BankOfferSelectTplDTO(Long bankOfferTplId, String bankOfferTplName) {
        this.bankOfferTplId = bankOfferTplId;
        this.bankOfferTplName = bankOfferTplName;
    }

    public Long getBankOfferTplId() {
        return bankOfferTplId;
    }

    public String getBankOfferTplName() {
        return bankOfferTplName;
    }
}
