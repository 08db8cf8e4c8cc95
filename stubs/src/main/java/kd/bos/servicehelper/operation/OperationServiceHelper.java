// Stand-in for the platform's operation service: creates the op plug-ins that the metadata's
// "operations" names for the entity and key, lets them name their fields and validators, runs the
// validators (a row with an error leaves the batch), then calls beginOperationTransaction inside a
// transaction that a throw rolls back.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ExtendedDataEntity;
import kd.bos.stub.DataStore;
import kd.bos.stub.Metadata;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityName, Object[] ids, OperateOption option) {
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        for (JsonNode className : Metadata.root().path("operations").path(entityName).path(operationKey)) {
            try {
                AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) Class.forName(className.asText())
                        .getDeclaredConstructor().newInstance();
                plugIn.setOption(option == null ? OperateOption.create() : option);
                plugIns.add(plugIn);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create op plug-in " + className.asText(), e);
            }
        }
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        plugIns.forEach(plugIn -> plugIn.onPreparePropertys(prepareArgs));
        prepareArgs.getFieldKeys().forEach(EntityMetadataCache.getDataEntityType(entityName)::getPathProperty);

        OperationResult result = new OperationResult();
        result.setBillCount(ids.length);
        List<ExtendedDataEntity> rows = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject row = DataStore.find(entityName, ((Number) id).longValue());
            if (row != null) {
                rows.add(new ExtendedDataEntity(row));
            }
        }
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        plugIns.forEach(plugIn -> plugIn.onAddValidators(validatorArgs));
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validator.setDataEntities(rows.toArray(new ExtendedDataEntity[0]));
            validator.validate();
            validator.getErrors().forEach((row, messages) -> {
                rows.remove(row);
                result.getAllErrorInfo().addAll(messages);
            });
        }
        if (rows.isEmpty()) {
            return result;
        }
        DynamicObject[] dataEntities = rows.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        TXHandle txHandle = TX.requiresNew();
        try {
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, dataEntities));
            }
            for (DynamicObject row : dataEntities) {
                result.getSuccessPkIds().add(row.getLong("id"));
            }
        } catch (RuntimeException e) {
            txHandle.markRollback();
            result.getAllErrorInfo().add(e.getMessage());
        } finally {
            txHandle.close();
        }
        return result;
    }
}
