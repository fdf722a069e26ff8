// Stand-in for the app's backend, which can't be had: the calls of the home shell and settings: blacklist and banned accounts.
// Every answer is computed from what users sent before.
package standin;

final class Home {

    private final Backend backend;

    Home(StandInServer server, Backend backend) {
        this.backend = backend;
    }
}
