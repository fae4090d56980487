// Stand-in for the platform API (kd.bos): badge shown on a toolbar item.
package kd.bos.entity;

public class BadgeInfo {

    private int overflowCount;
    private String[] offset;
    private boolean dot;
    private int count;

    public int getOverflowCount() {
        return overflowCount;
    }

    public void setOverflowCount(int overflowCount) {
        this.overflowCount = overflowCount;
    }

    public String[] getOffset() {
        return offset;
    }

    public void setOffset(String[] offset) {
        this.offset = offset;
    }

    public boolean isDot() {
        return dot;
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
