/*
 * Receives the push server's response body, or null when registration failed.
 */
package bible.louissegond.leursfait;

interface RegistrationCallback {

    public void onResult(String result);
}
