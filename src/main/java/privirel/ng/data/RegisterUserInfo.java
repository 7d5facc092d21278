/*
 * Keeps the five registration values in final fields that the constructor sets once; with no
 * getters, only code that reads fields directly, such as a JSON serializer, sees them.
 */
package privirel.ng.data;

/**
 * Request body for registering a new user.
 */
public class RegisterUserInfo {
    private final String email;
    private final String firstName;
    private final String lastName;
    private final String password;
    private final String username;

    public RegisterUserInfo(String email, String firstName, String lastName, String password, String username) {
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.password = password;
        this.username = username;
    }
}
