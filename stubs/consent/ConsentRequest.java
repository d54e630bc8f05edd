// Stand-in for the consent service's request parameters and their builder: the stand-in applies no
// age rules, so they carry nothing.
package consent;

public final class ConsentRequest {

    private ConsentRequest() {
    }

    public static class Builder {

        public Builder setUnderAgeOfConsent(boolean underAgeOfConsent) {
            return this;
        }

        public ConsentRequest build() {
            return new ConsentRequest();
        }
    }
}
