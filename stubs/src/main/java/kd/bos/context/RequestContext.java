// Stand-in for the platform's request context: the signed-in user that the data file names.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext INSTANCE = new RequestContext();
    private long currUserId;

    public static RequestContext get() {
        return INSTANCE;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
