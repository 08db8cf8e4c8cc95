/*
 * Tests CalRollBackService against the stub DataStore loaded from payroll-data.json, with task 200
 * locked as "cancelcal" before each test. On success, the record, request and person statuses must
 * be saved and the lock released. When one person is unknown, an exception must name it and every
 * change must be undone.
 */
package kd.swc.hsas.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.stub.DataStore;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

class CalRollBackServiceTest {
    /**
     * Lock cache shared with the service under test; the entry for task 200 is the state the
     * rollback is expected to clear.
     */
    private final ISWCAppCache locks = SWCAppCache.get("swc_task_lock");

    @BeforeEach
    void load() {
        DataStore.load("../example/payroll-data.json");
        // Each test starts with task 200 locked.
        locks.put("hsas_calpayrolltask_200", "cancelcal");
    }

    @Test
    void rollsBackPersonsAndKeepsRecordAndRequest() {
        // "B1" reappears below as the batch number stored on the calculation request.
        long recordId = new CalRollBackService(200L, Arrays.asList(300L, 301L)).calRollBack("1", "B1");

        DynamicObject record = DataStore.find("hsas_calrecord", recordId);
        assertEquals("2", record.getString("optype"));
        assertEquals(3, record.getInt("salaryitemcount"));
        assertEquals(2, record.getInt("totalcount"));
        DynamicObject request = DataStore.rows("hsas_calrequest").get(0);
        assertEquals(recordId, request.getLong("calrecord.id"));
        assertEquals("B1", request.getString("batchnum"));
        assertEquals("0", DataStore.find("hsas_calperson", 300L).getString("calstatus"));
        assertEquals("0", DataStore.find("hsas_calperson", 301L).getString("calstatus"));
        // Null shows that a successful rollback removes the task lock.
        assertNull(locks.get("hsas_calpayrolltask_200", String.class));
    }

    @Test
    void engineErrorRollsBackAndDeletesTheRecord() {
        KDBizException error = assertThrows(KDBizException.class,
                () -> new CalRollBackService(200L, Arrays.asList(300L, 999L)).calRollBack("1", "B1"));

        assertTrue(error.getMessage().contains("999"));
        assertTrue(DataStore.rows("hsas_calrecord").isEmpty());
        assertTrue(DataStore.rows("hsas_calrequest").isEmpty());
        // Person 300, valid on its own, keeps status "1", which shows its reset was rolled back
        // together with the record.
        assertEquals("1", DataStore.find("hsas_calperson", 300L).getString("calstatus"));
    }
}
