// Stand-in for the platform API (kd.bos): user service handed to filter builders (marker).
package kd.bos.servicehelper.user;

public class UserService {

    public UserService() {
    }
}
