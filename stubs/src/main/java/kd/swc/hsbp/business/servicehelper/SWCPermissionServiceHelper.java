// Stand-in for the platform's permission service: answers from the data file's "permission" part,
// per user id: {"forms": [forms the user may view], "orgs": {entity: [orgs whose data the user may see]}}.
package kd.swc.hsbp.business.servicehelper;

import java.util.HashSet;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.context.RequestContext;
import kd.bos.stub.DataStore;

public class SWCPermissionServiceHelper {
    public static boolean hasViewPermission(String appId, String formId) {
        for (JsonNode form : user().path("forms")) {
            if (form.asText().equals(formId)) {
                return true;
            }
        }
        return false;
    }

    public static Set<Long> getPermOrgIds(String entityName) {
        Set<Long> orgIds = new HashSet<>();
        user().path("orgs").path(entityName).forEach(org -> orgIds.add(org.asLong()));
        return orgIds;
    }

    private static JsonNode user() {
        return DataStore.dataFile().path("permission").path(String.valueOf(RequestContext.get().getCurrUserId()));
    }
}
