// Stand-in for the app's backend, which can't be had: the calls of questions and shows: questions, answers, comments and likes.
// Every answer is computed from what users sent before.
package standin;

final class Questions {

    private final Backend backend;

    Questions(StandInServer server, Backend backend) {
        this.backend = backend;
    }
}
