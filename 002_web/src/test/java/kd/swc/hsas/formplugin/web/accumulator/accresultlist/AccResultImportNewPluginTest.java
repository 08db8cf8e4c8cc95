/*
 * Tests AccResultImportNewPlugin.dataImport with rows given as column-index maps, against the
 * accresult-test.json fixture and a ProgressHandler that counts successes, failures and per-row
 * errors. The cases cover saving, required fields, number format, unknown or forbidden records,
 * duplicates in the file and in the store, start-date rules and rounding.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;

class AccResultImportNewPluginTest {
    /**
     * Each test method gets a new handler, so counts start at zero.
     */
    private final ProgressHandler progress = new ProgressHandler();

    @BeforeEach
    void load() {
        DataStore.load(getClass().getResource("/accresult-test.json").getPath());
    }

    /** A parsed row: employee, file, accumulator, start date, currency and value at columns 0, 1, 3, 6, 8, 9. */
    private static Map<Integer, String> row(String emp, String file, String acc, String start, String currency, String value) {
        Map<Integer, String> row = new HashMap<>();
        // Columns 2, 4, 5 and 7 are left null.
        String[] cells = {emp, file, null, acc, null, null, start, null, currency, value};
        for (int i = 0; i < cells.length; i++) {
            row.put(i, cells[i]);
        }
        return row;
    }

    @SafeVarargs
    private final void importRows(Map<Integer, String>... rows) {
        new AccResultImportNewPlugin().dataImport(Arrays.asList(rows), progress);
    }

    /** Rows 0, 1, ... have an error that holds the expected text (null: no error). */
    private void assertErrors(String... expected) {
        for (int i = 0; i < expected.length; i++) {
            // Errors are keyed by 0-based row index; null means the row passed.
            List<String> errors = progress.getRowErrors().get(i);
            assertTrue(expected[i] == null ? errors == null : errors.toString().contains(expected[i]), i + " " + errors);
        }
    }

    /** The imported results: accumulator, employee, file, start, end, value, adjust amounts. */
    private static List<String> imported() {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Row 50 is left out so only rows added by the import are listed.
        return DataStore.rows("hsas_accresult").stream().filter(r -> r.getLong("id") != 50L)
                .map(r -> r.getLong("acc") + " " + r.getLong("employee") + " " + r.getLong("salaryfile") + " "
                        + day.format(r.getDate("startdate")) + " " + day.format(r.getDate("enddate")) + " "
                        + r.getBigDecimal("resultvalue") + " " + r.getDynamicObjectCollection("adjustentry").stream()
                        .map(e -> e.getBigDecimal("adjustamount")).collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

    @Test
    void savesGoodRowsWithOneInitialAdjustEntryAndReportsBadRows() {
        importRows(row("E1", "F1", "Y", "2024-01-01", "CNY", "1234.567"), row("E1", "F1", "NONE", "2024-01-01", "", "1"));
        assertErrors(null, "第6行数据，不存在该累加器");
        assertEquals(Arrays.asList(1, 1), Arrays.asList(progress.getSuccessCount(), progress.getFailCount()));
        // 1234.567 is saved as 1234.57, and start 2024-01-01 with accumulator Y gives end date
        // 2024-12-31.
        assertEquals(Arrays.asList("1 1 1 2024-01-01 2024-12-31 1234.57 [1234.57]"), imported());
        // Index 1 is the newly imported row, after fixture row 50.
        DynamicObject saved = DataStore.rows("hsas_accresult").get(1);
        assertEquals(Arrays.asList(91L, 1L, 1, "1"), Arrays.asList(saved.getLong("personindexid"),
                saved.getLong("currency"), saved.getInt("instancenum"), saved.getString("isadjust")));
    }

    @Test
    void requiredFieldsAndNumberFormat() {
        // The first row collects four errors: a null employee, an empty accumulator, a blank start
        // date and a null value; a start date of only a space counts as missing.
        importRows(row(null, "F1", "", " ", "CNY", null), row("E1", "F1", "Y", "2024-01-01", "", "12345678901234"),
                row("E1", "F1", "Y", "2024-01-01", "", "1.12345678901"), row("E1", "F1", "Y", "2024-01-01", "", "1e"));
        // "12345678901234" has 14 integer digits against a 13-digit limit, and "1.12345678901" has
        // 11 decimals against a 10-digit limit.
        assertErrors("累加结果值必填", "13位", "10位", "必须是数值");
        assertEquals(4, progress.getRowErrors().get(0).size());
        assertEquals(4, progress.getFailCount());
    }

    @Test
    void unknownOrForbiddenAccumulatorPersonFileAndCurrency() {
        // The ten rows fail in order on: a missing or a forbidden accumulator, an unknown employee
        // or file, a blank file for Y, a forbidden file or employee, a file not matching the
        // employee, an unknown currency, and accumulator S's sub-dimension.
        importRows(row("E1", "F1", "D", "2024-01-01", "", "1"), row("E1", "F1", "X", "2024-01-01", "", "1"),
                row("E9", "", "M", "2024-01-05", "", "1"), row("E1", "F9", "Y", "2024-01-01", "", "1"),
                row("E1", "", "Y", "2024-01-01", "", "1"), row("E1", "F3", "Y", "2024-01-01", "", "1"),
                row("E3", "", "M", "2024-01-05", "", "1"), row("E2", "F1", "Y", "2024-01-01", "", "1"),
                row("E1", "F1", "Y", "2024-01-01", "USD", "1"), row("E1", "", "S", "2024-01-01", "", "1"));
        assertErrors("不存在该累加器", "该累加器不在用户权限内", "不存在该计薪人员", "不存在该薪资档案", "档案编号字段必填",
                "该薪资档案不在用户权限内", "该计薪人员不在用户权限内", "不匹配", "不存在该币别", "累加子维度");
        assertEquals(Arrays.asList(0, 10), Arrays.asList(progress.getSuccessCount(), progress.getFailCount()));
    }

    @Test
    void duplicatesInTheFileAndInTheStoreAreRefused() {
        // The first two rows share employee, file, accumulator and start date, so both are refused
        // even though their values differ; the third matches a result already in the store.
        importRows(row("E1", "F1", "Y", "2024-01-01", "", "1"), row("E1", "F1", "Y", "2024-01-01", "", "2"),
                row("E2", "F2", "Y", "2024-01-01", "", "3"), row("E1", "", "M", "2024-01-05", "", "4"));
        assertErrors("2条重复", "2条重复", "系统中已存在相同实例", null);
        // A blank file number is stored as 0, and M's start 2024-01-05 ends 2024-02-04.
        assertEquals(Arrays.asList("4 1 0 2024-01-05 2024-02-04 4.00 [4.00]"), imported());
    }

    @Test
    void startDateFollowsThePeriodTypeAndValuesTheAccumulatorsRounding() {
        // Y on 2024-02-01, C on 2024-03-16 and M on 2024-01-06 break each accumulator's start
        // month or day; a slashed date is not read as a date.
        importRows(row("E1", "F1", "Y", "2024-02-01", "", "1"), row("E1", "", "C", "2024-03-16", "", "1"),
                row("E1", "", "M", "2024-01-06", "", "1"), row("E1", "", "K", "2024/07/09", "", "1"),
                row("E1", "", "K", "2024-07-09", "", "1"), row("E2", "", "M", "2024-02-05", "", "1"),
                row("E2", "", "C", "2024-03-15", "", "12.349"));
        assertErrors("开始月/开始日", "开始月/开始日", "开始月/开始日", "不是日期类型", null, null, null);
        // 12.349 is stored as 12.34, following C's rounding setting; K's rows run to 2199-12-31,
        // and M's 2024-02-05 ends 2024-03-04.
        assertEquals(Arrays.asList("3 1 0 2024-07-09 2199-12-31 1.00 [1.00]", "4 2 0 2024-02-05 2024-03-04 1.00 [1.00]",
                "2 2 0 2024-03-15 2199-12-31 12.34 [12.34]"), imported());
    }
}
