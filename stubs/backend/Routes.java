/*
 * Part of the stand-in backend (see Backend): registers every area's paths.
 */
package backend;

final class Routes {

    private Routes() {
    }

    static void installAll(Backend b) {
        UserRoutes.install(b);
        HomeRoutes.install(b);
        BbsRoutes.install(b);
        CareRoutes.install(b);
        HelpRoutes.install(b);
        GatewayRoutes.install(b);
        UploadRoutes.install(b);
    }
}
