// Stand-in for the platform's item data utilities: the rounding mode that a rounding row
// (hsbs_dataround.roundingmode, the name of a java.math.RoundingMode) holds.
package kd.swc.hsbp.business.item.utils;

import java.math.RoundingMode;

import kd.bos.stub.DataStore;

public class ItemDataUtils {
    public static RoundingMode getRoundingMode(long dataRoundId) {
        return RoundingMode.valueOf(DataStore.find("hsbs_dataround", dataRoundId).getString("roundingmode"));
    }
}
