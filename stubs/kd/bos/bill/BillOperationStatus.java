// Stand-in for the platform API (kd.bos): the state a bill page is in.
package kd.bos.bill;

public enum BillOperationStatus {
    EDIT
}
