// Stand-in for the app's backend, which can't be had: the calls of domains: create, follow, manage and search domains.
// Every answer is computed from what users sent before.
package standin;

final class Domains {

    private final Backend backend;

    Domains(StandInServer server, Backend backend) {
        this.backend = backend;
    }
}
