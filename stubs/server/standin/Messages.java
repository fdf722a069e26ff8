// Stand-in for the app's backend, which can't be had: the calls of messages and push: the MQTT broker, notices and letters.
// Every answer is computed from what users sent before.
package standin;

final class Messages {

    private final Backend backend;

    Messages(StandInServer server, Backend backend) {
        this.backend = backend;
    }
}
