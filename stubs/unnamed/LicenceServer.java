// STAND-IN (stubs/): the licence server that SessionManager asks cannot be had here. This
// replacement always refuses; it is not the real service.
package unnamed;

final class LicenceServer {
    static final int LICENSED = 0;
    static final int NOT_LICENSED = 1;

    static int check(String packageName, String storeKey, String serverKey) {
        return NOT_LICENSED;
    }
}
