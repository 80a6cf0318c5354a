/*
 * Wraps a message payload for read access by index.
 */
package cn.rongcloud.rtc.engine;

/**
 * Read access to a message payload: a single object, an Object[] of arguments, a Map or null.
 */
public class MsgObjectWraper {
    private final Object obj;

    public MsgObjectWraper(Object obj) {
        this.obj = obj;
    }

    public Object getData() {
        return obj;
    }

    /**
     * For an Object[] payload, the element at index, or null when out of range. Any other payload
     * is its own element 0.
     */
    public Object getData(int index) {
        if (obj instanceof Object[]) {
            Object[] objs = (Object[]) obj;
            // Example: for {a, b}, getData(1) gives b, while getData(2) or getData(-1) gives null.
            return index >= 0 && index < objs.length ? objs[index] : null;
        }
        // A null payload gives null for every index.
        return index == 0 ? obj : null;
    }
}
