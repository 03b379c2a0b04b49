package core;

/**
 * Passed to UpdaterService.setEventListener. Receives events as type and payload strings.
 */
public interface EventListener {
    void onEvent(String type, String payload);
}
