// Stand-in for the platform's base of the product's operation plug-ins.
package kd.swc.hsbp.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public abstract class SWCDataBaseOp extends AbstractOperationServicePlugIn {
}
