// Stand-in for the platform API (kd.bos): time service handed to filter builders (marker).
package kd.bos.service;

public class TimeService {

    public TimeService() {
    }
}
