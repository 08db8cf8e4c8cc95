/*
 * Runs the abandon, reject and effective-date operations on hsas_bizdatarecord and
 * hsas_nonrecurbizdata through OperationServiceHelper, against bizdata.json reloaded before each
 * test. The run helper reproduces the list's setup: cached ids, then options, then the operation
 * on ids 1, 3 and 4 for records or 11 and 13 for non-recurring rows. Fields are read back with
 * show, and the change log with modifyRecords.
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.DataStore;
import kd.swc.hsbp.common.cache.SWCAppCache;

/** The four operations run through the operation service with the metadata as shipped. */
class BizDataOperationsTest {
    private static final String RECORD = "hsas_bizdatarecord";
    private static final String NONRECUR = "hsas_nonrecurbizdata";

    @BeforeEach
    void load() {
        DataStore.load(getClass().getResource("/bizdata.json").getPath());
    }

    /** What the list does: the chosen ids into the app cache, the options, then the operation. */
    private static OperationResult run(String entity, String opKey, String cacheKey, String... options) {
        // The cache always holds 1, 2 and 3, whatever entity runs. Abandon acts only on ids that
        // are both cached and selected, as detail 2 and detail 4 show.
        SWCAppCache.get("hsas_bizdatarecord_cache_key").put(cacheKey, Arrays.asList(1L, 2L, 3L));
        OperateOption option = OperateOption.create();
        for (int i = 0; i < options.length; i += 2) {
            // Options arrive as name and value pairs, all text, so the date 2024-03-01 and group 9
            // reach the operation as strings.
            option.setVariableValue(options[i], options[i + 1]);
        }
        Object[] ids = NONRECUR.equals(entity) ? new Object[] {11L, 13L} : new Object[] {1L, 3L, 4L};
        return OperationServiceHelper.executeOperate(opKey, entity, ids, option);
    }

    private static String show(String entity, long id, String fields) {
        DynamicObject row = DataStore.find(entity, id);
        // Dates print as yyyy-MM-dd and every other value through String.valueOf, so an unset
        // field reads null.
        return Arrays.stream(fields.split(",")).map(row::get)
                .map(v -> v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(v) : String.valueOf(v))
                .collect(Collectors.joining(" "));
    }

    private static List<String> modifyRecords() {
        return DataStore.rows("hsas_bizdatamodifyrecord").stream()
                .map(r -> r.get("dataid") + " " + r.get("bizdatanum") + " " + r.get("beforeupdate") + ">" + r.get("afterupdate")
                        + " modeltype " + r.get("modeltype") + " group " + r.getLong("bizitemgroup.id"))
                .collect(Collectors.toList());
    }

    @Test
    void abandonSetsChosenRecordsAndTheirNonRecurringRowsToF() {
        // Abandon writes F, the reason and modifier 7 to record 1 and its non-recurring row 11.
        // Record 3, used by a calculation, is still abandoned, so abandon skips the usage check
        // that reject applies.
        OperationResult result = run(RECORD, "donothing_abandon", "abandonIdList", "opreason", "twice");
        assertEquals(Arrays.asList(1L, 3L, 4L), result.getSuccessPkIds());
        assertEquals("F twice 7", show(RECORD, 1, "auditstatus,opreason,modifier.id"));
        assertEquals("F twice 7", show(NONRECUR, 11, "auditstatus,opreason,modifier.id"));
        assertEquals("F twice", show(RECORD, 3, "auditstatus,opreason"));
        // selected but not chosen in the cache: passes, untouched
        assertEquals("F null", show(RECORD, 4, "auditstatus,opreason"));
        // chosen in the cache but not selected: its record and non-recurring row stay
        assertEquals("C C", show(RECORD, 2, "auditstatus") + " " + show(NONRECUR, 12, "auditstatus"));
    }

    @Test
    void rejectRefusesARowUsedByACalculationAndLeavesIt() {
        OperationResult result = run(RECORD, "donothing_reject", "rejectIdList", "opreason", "wrong");
        // The validator refuses 3 as used and 4 as abandoned, so only 1 succeeds. Record 3 and its
        // non-recurring row 13 stay C with no reason.
        assertEquals(Arrays.asList("业务数据“BD-3”已被薪资核算使用，不能操作。", "业务数据“BD-4”已作废，不能操作。"), result.getAllErrorInfo());
        assertEquals(Arrays.asList(1L), result.getSuccessPkIds());
        assertEquals("R wrong 7", show(RECORD, 1, "auditstatus,opreason,modifier.id"));
        assertEquals("R wrong", show(NONRECUR, 11, "auditstatus,opreason"));
        assertEquals("C null", show(RECORD, 3, "auditstatus,opreason"));
        assertEquals("C null", show(NONRECUR, 13, "auditstatus,opreason"));
        assertEquals("C", show(NONRECUR, 12, "auditstatus"));
    }

    @Test
    void recordUpdateBsedMovesLinkedRowsAndKeepsTheOldDate() {
        // The date update reads only its options, not the cache. Record 1 moves to 2024-03-01, its
        // updatetimes goes from 2 to 3, and row 11 follows. Records 3 and 4 give the two errors.
        // One modify record holds the old and new date, modeltype 2 and group 9.
        OperationResult result = run(RECORD, "donothing_updatebsed", "unused",
                "updatebsed", "2024-03-01", "description", "moved", "bizitemgroup", "9");
        assertEquals(Arrays.asList(1L), result.getSuccessPkIds());
        assertEquals(2, result.getAllErrorInfo().size());
        assertEquals("2024-03-01 3 7", show(RECORD, 1, "bsed,updatetimes,modifier.id"));
        assertEquals("2024-03-01", show(NONRECUR, 11, "bsed"));
        assertEquals("2024-01-01 2024-01-01", show(RECORD, 3, "bsed") + " " + show(NONRECUR, 13, "bsed"));
        assertEquals(Arrays.asList("1 BD-1 2024-01-01>2024-03-01 modeltype 2 group 9"), modifyRecords());
    }

    @Test
    void updateBsedWithoutAValidDateFailsAndChangesNothing() {
        // A date not in yyyy-MM-dd form, or no date at all, fails every row and leaves bsed,
        // updatetimes and the modify log unchanged.
        assertTrue(run(RECORD, "donothing_updatebsed", "unused", "updatebsed", "March", "bizitemgroup", "9")
                .getSuccessPkIds().isEmpty());
        assertTrue(run(NONRECUR, "donothing_updatebsed", "unused").getSuccessPkIds().isEmpty());
        assertEquals("2024-01-01 2 2024-01-01 null", show(RECORD, 1, "bsed,updatetimes") + " " + show(NONRECUR, 11, "bsed,updatetimes"));
        assertTrue(modifyRecords().isEmpty());
    }

    @Test
    void nonRecurUpdateBsedRefusesAUsedRowAndRecordsTheChange() {
        // Row 13 is used, so it is refused. Row 11 moves, with updatetimes going from null to 1,
        // and record 1 keeps its date. With no bizitemgroup given, the modify record shows
        // modeltype 1 and group 0.
        OperationResult result = run(NONRECUR, "donothing_updatebsed", "unused", "updatebsed", "2024-03-01");
        assertEquals(Arrays.asList("业务数据“NR-13”已被薪资核算使用，不能操作。"), result.getAllErrorInfo());
        assertEquals("2024-03-01 1", show(NONRECUR, 11, "bsed,updatetimes"));
        assertEquals("2024-01-01 null", show(NONRECUR, 13, "bsed,updatetimes"));
        assertEquals("2024-01-01", show(RECORD, 1, "bsed"));
        assertEquals(Arrays.asList("11 NR-11 2024-01-01>2024-03-01 modeltype 1 group 0"), modifyRecords());
    }
}
