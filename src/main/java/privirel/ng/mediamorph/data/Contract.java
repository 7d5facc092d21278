/*
 * Holds a username and two service contracts. hasAnyContract is true if either contract is
 * present, while isEmpty also needs the username to be null.
 */
package privirel.ng.mediamorph.data;

public class Contract {
    private String username;
    private ServiceContract privirelApplication;
    private ServiceContract privirelContract;

    public String getUsername() {
        return username;
    }

    public ServiceContract getPrivirelApplication() {
        return privirelApplication;
    }

    public ServiceContract getPrivirelContract() {
        return privirelContract;
    }

    public boolean hasAnyContract() {
        return privirelContract != null || privirelApplication != null;
    }

    /**
     * For example, if the username is set and both contracts are null, hasAnyContract gives false
     * and isEmpty also gives false.
     */
    public boolean isEmpty() {
        return username == null && privirelContract == null && privirelApplication == null;
    }
}
