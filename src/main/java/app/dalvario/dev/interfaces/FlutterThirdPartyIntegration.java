/*
 * The setup, loaded check, logout, pause and resume calls that an integration answers to.
 */
package app.dalvario.dev.interfaces;

public interface FlutterThirdPartyIntegration {
    void init();

    Boolean integrationIsLoaded();

    void runLogoutProcess();

    void onPause();

    void onResume();
}
