// Stand-in for the platform API (kd.bos): badge shown on a toolbar item.
package kd.bos.entity;

public class BadgeInfo {

    private int overflowCount;
    private String[] offset;
    private boolean dot;
    private int count;

    public void setOverflowCount(int overflowCount) {
        this.overflowCount = overflowCount;
    }

    public void setOffset(String[] offset) {
        this.offset = offset;
    }

    public void setDot(boolean dot) {
        this.dot = dot;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
