// Stand-in for the app's backend, which can't be had: the calls of events: topics, events, members and their comments.
// Every answer is computed from what users sent before.
package standin;

final class Events {

    private final Backend backend;

    Events(StandInServer server, Backend backend) {
        this.backend = backend;
    }
}
