package core;

/**
 * Passed to VPNCore.setEventListener and UpdaterService.setEventListener. Receives events as type
 * and payload strings.
 */
public interface EventListener {
    void onEvent(String type, String payload);
}
