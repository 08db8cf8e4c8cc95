/*
 * Shows the result of generating agency payment bills from selected pay details, using counts that
 * the opening view passes in its custom parameters. beforeBindData reads those counts, puts the
 * summary from buildMsg into the msg label, and then either fills the fcontent HTML with
 * per-reason failure counts via buildDetailMsg or hides the flexpanelap3 panel. Clicking the
 * confirm button returns showBill=true to the parent view and closes this one.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 代发生成结果界面插件
 */
public class AgencyCreateResultPlugin extends AbstractFormPlugin {

	/**
	 * The same key is used to register the click listener and to match the button in click, so the
	 * two always stay in step.
	 */
	private static final String BTN_OK = "btnyes";

	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		this.addClickListeners(BTN_OK);
	}

	@Override
	public void beforeBindData(EventObject eventObject) {
		FormShowParameter formParam = this.getView().getFormShowParameter();
		Map<String, Object> params = formParam.getCustomParams();
		// The casts assume the caller stored Integer values, so a Long or a String here would
		// throw ClassCastException.
		Integer totalCount = (Integer) params.get("totalCount");
		Integer successCount = (Integer) params.get("successCount");
		Integer failCount = (Integer) params.get("failCount");
		Integer billCount = (Integer) params.get("billCount");

		String msg = buildMsg(totalCount, successCount, failCount, billCount);
		Label label = this.getControl("msg");
		label.setText(msg);

		// A null failCount counts as no failures, so the detail panel is hidden rather than left
		// empty.
		if (failCount != null && failCount > 0) {
			buildDetailMsg(params);
		} else {
			this.getView().setVisible(Boolean.FALSE, "flexpanelap3");
		}
	}

	private void buildDetailMsg(Map<String, Object> params) {
		StringBuilder detailMsg = new StringBuilder();
		// A missing reason count becomes 0, so its line is simply left out of the breakdown.
		Integer generateBillNum = params.get("generateBillNum") == null ? 0 : (Integer) params.get("generateBillNum");
		Integer notUnPayNum = params.get("notUnPayNum") == null ? 0 : (Integer) params.get("notUnPayNum");
		Integer noCashintergrationNum = params.get("noCashintergrationNum") == null ? 0
				: (Integer) params.get("noCashintergrationNum");
		Integer stopPayNum = params.get("stopPayNum") == null ? 0 : (Integer) params.get("stopPayNum");
		Integer abandonNum = params.get("abandonNum") == null ? 0 : (Integer) params.get("abandonNum");
		Integer acctModifyNum = params.get("acctModifyNum") == null ? 0 : (Integer) params.get("acctModifyNum");
		Integer notBankCardNum = params.get("notBankCardNum") == null ? 0 : (Integer) params.get("notBankCardNum");
		if (generateBillNum > 0) {
			detailMsg.append(String.format(Locale.ROOT,
					ResManager.loadKDString("%s条已生成代发单。", "AgencyCreateResultPlugin_2", "swc-hsas-formplugin",
					new Object[0]), generateBillNum.toString()));
		}

		if (notUnPayNum > 0) {
			// Every reason after the first is preceded by a line break, which may leave a leading
			// break when earlier counts are zero.
			detailMsg.append("<br/>");
			detailMsg.append(String.format(Locale.ROOT,
					ResManager.loadKDString("%s条付款状态不为待付款。", "AgencyCreateResultPlugin_3", "swc-hsas-formplugin",
					new Object[0]), notUnPayNum.toString()));
		}
		if (noCashintergrationNum > 0) {
			detailMsg.append("<br/>");
			detailMsg
					.append(String.format(
							Locale.ROOT, ResManager
									.loadKDString("%s条所属支付主体版本未设置对接出纳系统。",
											"AgencyCreateResultPlugin_4", "swc-hsas-formplugin", new Object[0]),
							noCashintergrationNum.toString()));
		}
		if (stopPayNum > 0) {
			detailMsg.append("<br/>");
			detailMsg.append(String.format(Locale.ROOT,
					ResManager.loadKDString("%s条停缓发状态为停缓发/终止发放。", "AgencyCreateResultPlugin_5", "swc-hsas-formplugin",
					new Object[0]), stopPayNum.toString()));
		}
		if (abandonNum > 0) {
			detailMsg.append("<br/>");
			detailMsg.append(String.format(Locale.ROOT,
					ResManager.loadKDString("%s条数据状态为废弃。", "AgencyCreateResultPlugin_6", "swc-hsas-formplugin",
					new Object[0]), abandonNum.toString()));
		}
		if (acctModifyNum > 0) {
			detailMsg.append("<br/>");
			detailMsg.append(String.format(Locale.ROOT,
					ResManager.loadKDString("%s条正在进行银行卡信息变更。", "AgencyCreateResultPlugin_8", "swc-hsas-formplugin",
					new Object[0]), acctModifyNum.toString()));
		}
		if (notBankCardNum > 0) {
			detailMsg.append("<br/>");
			detailMsg.append(String.format(Locale.ROOT,
					ResManager.loadKDString("%s条需要但未维护银行卡。", "AgencyCreateResultPlugin_9", "swc-hsas-formplugin",
					new Object[0]), notBankCardNum.toString()));
		}

		// When every reason count is zero, fcontent is left untouched even though failCount was
		// positive.
		if (detailMsg.length() > 0) {
			String detail = detailMsg.toString();
			// For example, with generateBillNum=0 and notUnPayNum=2 the text begins with
			// "<br/>2条…", and the prefix is stripped so the HTML does not open with a blank line.
			if (detailMsg.toString().startsWith("<br/>")) {
				detail = detailMsg.toString().substring("<br/>".length());
			}
			Html content = this.getControl("fcontent");
			content.setConent(detail);
		}
	}

	private String buildMsg(Integer totalCount, Integer successCount, Integer failCount, Integer billCount) {
		StringBuilder sb = new StringBuilder();
		String main = ResManager.loadKDString("共选择{0}条发放明细，{1}条符合条件，成功生成{2}张代发单。", "AgencyCreateResultPlugin_0",
				"swc-hsas-formplugin", new Object[0]);
		String err = ResManager.loadKDString("{3}条失败。", "AgencyCreateResultPlugin_1", "swc-hsas-formplugin",
				new Object[0]);
		String format = null;
		// Appending the failure sentence adds placeholder {3}. MessageFormat arguments are
		// positional: total, success, bill, fail. With 10, 7, 2, 3 this reads "10 selected, 7
		// eligible, 2 bills generated, 3 failed".
		if (failCount != null && failCount > 0) {
			format = sb.append(main).append(err).toString();
			return MessageFormat.format(format, totalCount, successCount, billCount, failCount);
		}
		format = sb.append(main).toString();
		// Without failures only three arguments are passed, matching placeholders {0} to {2}.
		return MessageFormat.format(format, totalCount, successCount, billCount);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctrl = (Control) evt.getSource();
		String key = ctrl.getKey();
		switch (key) {
		case BTN_OK:
			// The parent reads the showBill flag from this map to decide whether to show the
			// generated bills.
			Map<String, Boolean> returnData = Maps.newHashMapWithExpectedSize(16);
			returnData.put("showBill", true);
			// Data must be returned before close, while the view still links to its parent.
			this.getView().returnDataToParent(returnData);
			this.getView().close();
			break;
		default:
			break;
		}
	}

}
