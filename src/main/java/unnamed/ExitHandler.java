package unnamed;

/**
 * What a licence session does with the activity when the licence server's answer is not a grant.
 */
public interface ExitHandler {
    /**
     * The server refused the licence.
     */
    void exitIfRunning();

    /**
     * The answer could not be used (an unknown code).
     */
    void exit();
}
