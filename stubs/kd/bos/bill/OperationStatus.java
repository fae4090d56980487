// Stand-in for the platform API (kd.bos): the state a bill form opens in.
package kd.bos.bill;

public enum OperationStatus {
    VIEW
}
