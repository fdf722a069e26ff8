// Stand-in for the app's backend, which can't be had: the calls of profiles and people: user info, nearby users, evaluations, reports, approval.
// Every answer is computed from what users sent before.
package standin;

final class Profiles {

    private final Backend backend;

    Profiles(StandInServer server, Backend backend) {
        this.backend = backend;
    }
}
