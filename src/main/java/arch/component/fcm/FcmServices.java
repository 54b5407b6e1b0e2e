/*
 * Hands out the single shared token domain, created lazily on first use, and a fresh token loader
 * on each call.
 */
package arch.component.fcm;

class FcmServices {

    static FcmTokenLoader getFcmTokenLoader() {
        return new FcmTokenLoaderImpl();
    }

    static FcmTokenDomain getTokenDomain() {
        return DomainHolder.instance;
    }

    private interface DomainHolder {
        FcmTokenDomain instance = new FcmTokenDomain();
    }
}
