// Stand-in for Google's User Messaging Platform (not served here): consent request parameters.
package com.google.android.ump

class ConsentRequestParameters private constructor(val tagForUnderAgeOfConsent: Boolean) {
    class Builder {
        private var underAge = false
        fun setTagForUnderAgeOfConsent(underAge: Boolean): Builder = apply { this.underAge = underAge }
        fun build(): ConsentRequestParameters = ConsentRequestParameters(underAge)
    }
}
